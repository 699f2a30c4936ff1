/*
 * Exercises the chat screen's photo sending from the album and from the camera, including a camera
 * result that arrives after the screen is recreated. It also covers how the picture cache treats a
 * file that is empty when first read. Each photo test feeds a result to the screen, then reads the
 * newest list entry through lastShown.
 */
package cn.galmeria.antilost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.galmeria.cache.MessageCache;
import cn.galmeria.cache.ResourceCache;
import cn.galmeria.manager.MessageManager;
import cn.galmeria.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * JUnit creates a new test instance for each test, so each test starts with its own fully
     * set-up chat screen; the recreation test replaces it.
     */
    private ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();

    /** The newest message shown in the chat list. */
    private MessageCache lastShown() {
        // Runs pending main-looper work, so the list adapter includes the message just sent before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.chat_list_view)).getAdapter();
        // The last adapter position holds the newest message, so a list of three messages gives
        // item 2.
        return (MessageCache) adapter.getItem(adapter.getCount() - 1);
    }

    @Test
    public void aPhotoPickedFromTheAlbumIsSentAsAnImage() {
        activity.action_chat_send_photo_from_album(null);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // Answers the exact intent the screen started with a picked file URI.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("/sdcard/DCIM/cat.jpg"))));

        MessageCache shown = lastShown();
        assertTrue(shown.isImage() && shown.isSend());
    }

    @Test
    public void aPhotoTakenWithTheCameraIsSentAsAnImage() {
        // Android's media provider, as AndroidHost registers it for a whole start.
        Robolectric.setupContentProvider(AndroidHost.MediaProvider.class, MediaStore.AUTHORITY);
        activity.action_chat_send_photo_from_camera(null);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());

        // The camera answers with no data Intent, so the sent image cannot come from the result's
        // data.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

        MessageCache shown = lastShown();
        assertTrue(shown.isImage() && shown.isSend());
    }

    @Test
    public void aPhotoTakenWhileTheScreenIsRecreatedIsSentByTheNewScreen() {
        Robolectric.setupContentProvider(AndroidHost.MediaProvider.class, MediaStore.AUTHORITY);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity old = controller.get();
        old.action_chat_send_photo_from_camera(null);
        ShadowActivity.IntentForResult capture = shadowOf(old).getNextStartedActivityForResult();

        // Android recreates the screen (say, on a rotation) while the camera shows.
        activity = controller.recreate().get();
        // Once the screen is recreated, the manager's delegate list must hold no reference to the
        // old screen.
        assertTrue(MessageManager.getInstance().getDelegate().stream().noneMatch(d -> d.get() == old));
        // The result goes to the new screen, although the old one started the capture.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

        MessageCache shown = lastShown();
        assertTrue(shown.isImage() && shown.isSend());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as Android does: an empty file gives no bitmap
    public void aPictureIsShownOnceItsFileIsWrittenThoughItWasAskedForBefore() throws Exception {
        // The picture's file is there but still empty: its download has not written it yet.
        File file = new File(FileUtil.getImageDirectory(), "cat.jpg");
        file.createNewFile();
        // Decoding the still-empty file yields a drawable with no bitmap.
        assertNull(((BitmapDrawable) ResourceCache.getDrawableByFile(file.getPath())).getBitmap());

        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Asking again for the same path after the write must decode the file anew, so the earlier
        // empty result is not kept.
        assertNotNull(((BitmapDrawable) ResourceCache.getDrawableByFile(file.getPath())).getBitmap());
    }
}
