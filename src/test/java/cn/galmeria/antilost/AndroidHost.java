package cn.galmeria.antilost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.galmeria.bizservice.TXFLService;
import cn.galmeria.bluetooth.AntiLostBluetoothManager4;
import cn.galmeria.manager.CommonCallback;
import cn.galmeria.ui.EditTextActivity;
import epengine.Server;

import com.alibaba.fastjson.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Android's part around the real app under Robolectric: the manifest's permissions granted, Bluetooth
 * on, a connected network, TXFLService bound as Android binds it, and each activity that the app asks
 * Android to start, started in turn. It prints each screen that it reaches when asked to. Then the
 * user's steps that several tests take.
 */
public class AndroidHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final boolean print;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();
    private boolean serviceUp;

    public AndroidHost(boolean print) throws Exception {
        this.print = print;
        Server.freshInstall();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        idle();
    }

    // ---- Android's part ----

    /**
     * Android's media provider, as far as a camera start takes it: for an app that targets below 30,
     * Android gives the camera's file:// output a content Uri through scan_file, and the camera writes
     * through that Uri into the same file.
     */
    public static class MediaProvider extends ContentProvider {
        private final List<String> files = new ArrayList<>();

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            files.add(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), files.size()));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(files.get((int) ContentUris.parseId(uri) - 1));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The launcher icon tapped: the manifest's MAIN/LAUNCHER activity in a new task. On the first
     * launch the service's process then comes up, after the screen, as it does on a phone.
     */
    public void launch() {
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        startService();
    }

    /**
     * The application's bindService connected before any binder was known; the service comes up
     * and Android hands its binder to every connection bound to it.
     */
    public void startService() {
        if (serviceUp) {
            return;
        }
        serviceUp = true;
        TXFLService service = Robolectric.buildService(TXFLService.class).create().get();
        ComponentName name = new ComponentName(app, TXFLService.class);
        IBinder binder = service.onBind(new Intent(app, TXFLService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(name, binder);
        }
    }

    /** Lets the app run, starting what it asks for, until the screen on top is of that class. */
    public <T extends Activity> T runUntil(Class<T> screen, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                open(next);
            }
            Activity top = current();
            if (top != null && screen.isInstance(top)) {
                return screen.cast(top);
            }
            if (next == null) {
                Thread.sleep(10);
            }
        }
        throw new AssertionError("did not reach " + screen.getSimpleName() + ", on "
                + (current() == null ? "no screen" : current().getClass().getSimpleName()));
    }

    /** Lets the app run until the condition holds. */
    public void await(BooleanSupplier until, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached in time, on " + describe(current()));
            }
            idle();
            Thread.sleep(10);
        }
    }

    /** Lets the app run (up to 10 s) until the top screen shows that text. */
    public void awaitShown(String text) throws InterruptedException {
        await(() -> describe(current()).contains(text), 10000);
    }

    /** Lets the app run (up to 10 s) until the latest toast reads that text. */
    public void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** The screen on top: the newest activity that is not finishing. */
    public Activity current() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    /** Time passes on the main looper: it runs what falls due, screen layouts included. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** As Android does, the screen below pauses (finishing or not) before the new one comes up. */
    private void open(Intent intent) {
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            below.pause();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(controller);
        if (below != null) {
            if (below.get().isFinishing()) {
                below.stop().destroy();
                stack.remove(below);
            } else {
                below.stop();
            }
        }
        idle();
        if (print) {
            System.out.println(describe(controller.get()));
        }
    }

    /**
     * Lets the app run until the top screen, which the app started for a result, finishes; then, as
     * Android does, the screen below comes back with that result (onActivityResult) and the top one goes.
     */
    public <T extends Activity> T backWithResult(Class<T> screen, long millis) throws InterruptedException {
        return back(screen, millis, true);
    }

    /**
     * Lets the app run until the top screen, started without asking for a result, finishes; then, as
     * Android does, the screen below comes back (onRestart, onResume) and the top one goes.
     */
    public <T extends Activity> T backTo(Class<T> screen, long millis) throws InterruptedException {
        return back(screen, millis, false);
    }

    private <T extends Activity> T back(Class<T> screen, long millis, boolean withResult) throws InterruptedException {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        await(() -> top.get().isFinishing(), millis);
        stack.remove(top);
        ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
        top.pause();
        below.restart();
        if (withResult) {
            shadowOf(below.get()).receiveResult(top.get().getIntent(), shadowOf(top.get()).getResultCode(),
                    shadowOf(top.get()).getResultIntent());
        }
        below.resume();
        top.stop().destroy();
        idle();
        if (print) {
            System.out.println(describe(below.get()));
        }
        return screen.cast(below.get());
    }

    /**
     * Another app's screen, which the top screen started for a result with this action: the top screen
     * stops while it works on the intent, then comes back with RESULT_OK, as Android brings it back.
     */
    public void otherAppAnswers(String action, Consumer<Intent> work) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !action.equals(intent.getAction())) {
            throw new AssertionError("no " + action + " started, on " + describe(current()));
        }
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        top.pause().stop();
        work.accept(intent);
        top.restart();
        shadowOf(top.get()).receiveResult(intent, Activity.RESULT_OK, null);
        top.resume();
        idle();
    }

    /**
     * Time passes while Android draws the top screen's frames: in each frame every view computes its
     * scroll, which is how sliding views (a drawer being opened) move on to where they settle.
     */
    public void drawFrames(long millis) {
        for (long t = 0; t < millis; t += 10) {
            idle();
            computeScroll(current().getWindow().getDecorView());
        }
    }

    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                computeScroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * A tag in range: each Bluetooth LE scan running on the phone receives its iBeacon record, the
     * anti-loss UUID at byte 9 and the tag's 8-hex-digit id at byte 25.
     */
    public void tagInRange(String id, int rssi) {
        byte[] record = new byte[29];
        byte[] uuid = new BigInteger(AntiLostBluetoothManager4.UUID_ANTILOST.replace("-", ""), 16).toByteArray();
        System.arraycopy(uuid, uuid.length - 16, record, 9, 16);
        byte[] tag = new BigInteger("1" + id, 16).toByteArray();
        System.arraycopy(tag, tag.length - 4, record, 25, 4);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            scan.onLeScan(device, rssi, record);
        }
    }

    /** The tag stays beside the phone (each running scan sees it) while time passes, until the condition holds. */
    public void inRangeUntil(String id, BooleanSupplier until, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached in time, on " + describe(current()));
            }
            tagInRange(id, -60);
            idle();
            Thread.sleep(50);
        }
    }

    /** The phone's GPS gets a fix at this place: each location request running on the phone receives it. */
    public void gpsFix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(30);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    /** The phone's network goes or comes back, and Android tells the receivers that listen for it. */
    public void network(boolean up) {
        networkUntold(up);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** The phone's network goes or comes back, as ConnectivityManager reports it, before Android's broadcast of it. */
    public void networkUntold(boolean up) {
        shadowOf(connectivity).setActiveNetworkInfo(up ? network : null);
    }

    /** From now on the phone's sound files last a minute each, and every media player the app makes is watched. */
    public void watchPlayers() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Whether a watched media player is playing. */
    public boolean playing() {
        return players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED);
    }

    /** Whether the phone vibrates. */
    public boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /** The "value" of this phone's engine's answer to that call (e.g. BizProxy::getSettings). */
    public JSONObject answer(Consumer<CommonCallback> call) throws InterruptedException {
        JSONObject[] answer = new JSONObject[1];
        call.accept(new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                answer[0] = ((JSONObject) data).getJSONObject("value");
            }
        });
        await(() -> answer[0] != null, 10000);
        return answer[0];
    }

    /** The screen's class and the texts it shows, top to bottom. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==");
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                out.append("\n  ").append(text);
            } else if (hint != null && hint.length() > 0) {
                out.append("\n  [").append(hint).append("]");
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** The name shown in the row of the top screen's sound list (by view id) that shows the check mark. */
    public String checkedSound(int listId) {
        ListView list = (ListView) current().findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.sound_item_check).getVisibility() == View.VISIBLE) {
                return ((TextView) list.getChildAt(i).findViewById(R.id.sound_item_name)).getText().toString();
            }
        }
        return null;
    }

    // ---- The user's steps ----

    /** The user taps through the guide of a first start. */
    public LoginActivity throughGuide() throws InterruptedException {
        runUntil(GuideActivity.class, 20000);
        tap("下一步");
        tap("开始使用");
        return runUntil(LoginActivity.class, 20000);
    }

    /** On the login form, the user enters the mobile and asks for a code; returns the code sent. */
    public String askCode(LoginActivity login, String mobile) throws InterruptedException {
        ((EditText) login.findViewById(R.id.login_phone_num)).setText(mobile);
        tap("获取验证码");
        await(() -> Server.verifyCode(mobile) != null, 10000);
        return Server.verifyCode(mobile);
    }

    /** On the login form, the user enters a code and taps "log in". */
    public void logIn(LoginActivity login, String code) {
        ((EditText) login.findViewById(R.id.login_phone_check)).setText(code);
        tap("登录");
    }

    /** The user launches the app, taps through the guide and signs in with the code sent to that mobile. */
    public MainActivity signIn(String mobile) throws InterruptedException {
        launch();
        LoginActivity login = throughGuide();
        logIn(login, askCode(login, mobile));
        return runUntil(MainActivity.class, 20000);
    }

    /** The user removes the app's task from the recent screens: its activities go, the process stays. */
    public void closeTask() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (!controller.get().isDestroyed()) {
                if (!controller.get().isFinishing()) {
                    controller.get().finish();
                }
                controller.pause().stop().destroy();
            }
        }
        stack.clear();
        idle();
    }

    /**
     * A tap on the shown text of the top screen: as a touch, it reaches the nearest clickable view at or
     * above that text, or else the list row that holds it (the list's item click).
     */
    public void tap(String text) {
        View view = find(current().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + describe(current()));
        }
        for (View at = view; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.isClickable()) {
                at.performClick();
                return;
            }
            if (at.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) at.getParent();
                int position = list.getPositionForView(at);
                list.performItemClick(at, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("nothing takes a tap on \"" + text + "\" on " + describe(current()));
    }

    /** A tap on the row of the top screen's list (by view id) that shows this text: the list's item click. */
    public void tapRow(int listId, String text) {
        ListView list = (ListView) current().findViewById(listId);
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /**
     * The user drags the row of the top screen's list (by view id) that shows this text all the way
     * left, and taps that button of the swipe menu it uncovers.
     */
    public void swipeMenu(int listId, String text, String button) {
        ListView list = (ListView) current().findViewById(listId);
        int position = list.getPositionForView(row(list, text));
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 10;
        long down = SystemClock.uptimeMillis();
        float[][] moves = {{MotionEvent.ACTION_DOWN, x}, {MotionEvent.ACTION_MOVE, x - 40},
                {MotionEvent.ACTION_MOVE, 10}, {MotionEvent.ACTION_UP, 10}};
        for (float[] move : moves) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), (int) move[0], move[1], y, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
        View menu = find(list.getChildAt(position - list.getFirstVisiblePosition()), button);
        if (menu == null) {
            throw new AssertionError("no \"" + button + "\" in the swiped row \"" + text + "\"");
        }
        menu.performClick();
        idle();
    }

    /** On the text editor that the app opens, the user types this text and taps "完成"; the screen below gets it back. */
    public void edit(String text, Class<? extends Activity> below) throws InterruptedException {
        EditTextActivity editor = runUntil(EditTextActivity.class, 10000);
        ((EditText) editor.findViewById(R.id.edit_text_input)).setText(text);
        tap("完成");
        backWithResult(below, 10000);
    }

    /** On the main screen, the user slides the drawer in with the settings icon and taps these entries in turn. */
    public void drawer(String... entries) {
        current().findViewById(R.id.navigation_left_image_btn).performClick();
        drawFrames(500);
        for (String entry : entries) {
            tap(entry);
        }
    }

    /** The user opens the tag list from the drawer's "我的云豆" and waits until it shows that text. */
    public void myTags(String shown) throws InterruptedException {
        drawer("我的云豆");
        runUntil(DeviceListActivity.class, 10000);
        awaitShown(shown);
    }

    /** Once the main screen's tip row over the list reads that tip, the user taps it and waits until the tag list shows that text. */
    public void tagList(String tip, String shown) throws InterruptedException {
        awaitShown(tip);
        tap(tip);
        runUntil(DeviceListActivity.class, 10000);
        awaitShown(shown);
    }

    /** On the tag list, the user taps the row that shows this text and gets the tag's page. */
    public void tagPage(String text) throws InterruptedException {
        tapRow(R.id.device_list, text);
        runUntil(DeviceDetailActivity.class, 10000);
    }

    /** The user opens "我的家庭" from the drawer. */
    public FamilyActivity families() throws InterruptedException {
        drawer("我的家庭");
        return runUntil(FamilyActivity.class, 10000);
    }

    /** The user opens "我的家庭" from the drawer and then the family of his own, shown under that name. */
    public FamilyRelativeListActivity myFamily(String name) throws InterruptedException {
        families();
        tap(name);
        return runUntil(FamilyRelativeListActivity.class, 10000);
    }

    /** The shown row of the list that shows this text. */
    private View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row reads \"" + text + "\" on " + describe(current()));
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
