/*
 * Shows the members of one family, found in the cache container by the key in the intent's data
 * extra. From here the user can change the family's head image and name, remove members, add
 * members or leave the family. The header views follow cache bindings, and the member list lives
 * in relativeCaches, which the adapter shares. That list is refreshed after a removal and whenever
 * the manager reports new members for this family. Header edits, and swiping to delete, are open
 * only when the shown family equals the manager's own family.
 */
package cn.galmeria.antilost;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.CacheValueChangedInterface;
import cn.galmeria.cache.FamilyCache;
import cn.galmeria.cache.RelativeCache;
import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.CommonCallback;
import cn.galmeria.manager.FamilyRelativeManager;
import cn.galmeria.manager.FamilyRelativeManagerInterface;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.DensityUtil;
import cn.galmeria.ui.EditTextActivity;
import cn.galmeria.ui.SwipeMenu;
import cn.galmeria.ui.SwipeMenuCreator;
import cn.galmeria.ui.SwipeMenuItem;
import cn.galmeria.ui.SwipeMenuListView;
import cn.galmeria.ui.ToastUtil;
import cn.galmeria.util.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the manager delegate interface to hear member-list changes; familyRelativeChanged
 * with a family key is the only callback here with a body.
 */
public class FamilyRelativeListActivity extends BaseActivity implements FamilyRelativeManagerInterface {

    /**
     * Null only when the lookup in onCreate fails, and in that case the activity finishes at once.
     */
    private FamilyCache myFamilyCache;
    private ImageView familyHead;
    private TextView familyName;
    private SwipeMenuListView listView;
    /**
     * Passed to the adapter by reference, so changing it and calling notifyDataSetChanged
     * refreshes the rows; after onCreate it is changed only from runnables posted to the main
     * thread.
     */
    private List<RelativeCache> relativeCaches = new ArrayList<>();
    private FamilyRelativeListAdapter adapter;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_family_relative_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_relative_list);
        setNavigation(R.id.family_relative_navigation);
        // The right navigation button is the quit action; rightClick below asks for confirmation
        // and leaves the family.
        setRightButtonText(R.string.quit);
        String key = getIntent().getStringExtra("data");
        myFamilyCache = (FamilyCache) CacheContainer.getInstance().getCache(key, CacheContainer.CacheType.FAMILY_CACHE);
        // Without a family cache the screen has nothing to show, so it reports the error and
        // finishes before binding views or registering as a delegate.
        if (myFamilyCache == null) {
            ToastUtil.show("数据错误");
            finish();
        } else {
            familyHead = (ImageView) findViewById(R.id.family_relative_list_family_head);
            familyName = (TextView) findViewById(R.id.family_relative_list_family_name);
            // Redraws the head image when the family's img value changes; the change may come off
            // the main thread, so the update is posted there. It reads the current drawable from
            // myFamilyCache rather than the older or newer values it is handed.
            CacheContainer.getInstance().bind(myFamilyCache.getKey(), "img", this, CacheContainer.CacheType.FAMILY_CACHE, new CacheValueChangedInterface() {
                @Override
                public void valueChanged(Object user, Object older, Object newer) {
                    ThreadDispatch.asyncMainThread(new Runnable() {
                        @Override
                        public void run() {
                            familyHead.setImageDrawable(myFamilyCache.getHeadDrawable());
                        }
                    });
                }
            });
            // The name binding works the same way and updates both the header text and the
            // navigation title.
            CacheContainer.getInstance().bind(myFamilyCache.getKey(), "name", this, CacheContainer.CacheType.FAMILY_CACHE, new CacheValueChangedInterface() {
                @Override
                public void valueChanged(Object user, Object older, Object newer) {
                    ThreadDispatch.asyncMainThread(new Runnable() {
                        @Override
                        public void run() {
                            familyName.setText(myFamilyCache.getName());
                            setNavTitle(myFamilyCache.getName());
                        }
                    });
                }
            });
            // The initial title is set directly; the name binding keeps it current afterwards.
            setNavTitle(myFamilyCache.getName());
            listView = (SwipeMenuListView) findViewById(R.id.family_relative_list);
            // Each row's swipe menu holds one delete item, so the click listener below does not
            // need to check the item index.
            SwipeMenuCreator creator = new SwipeMenuCreator() {
                @Override
                public void create(SwipeMenu swipeMenu) {
                    SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                    deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
                            0x25)));
                    deleteItem.setWidth(DensityUtil.dp2px(100));
                    deleteItem.setTitleSize(18);
                    deleteItem.setTitleColor(Color.WHITE);
                    deleteItem.setTitle(R.string.delete);
                    swipeMenu.addMenuItem(deleteItem);
                }
            };

            listView.setMenuCreator(creator);
            // Seeds the list with the manager's current members of this family; later replacements
            // arrive through familyRelativeChanged.
            relativeCaches.addAll(FamilyRelativeManager.getInstance().getRelative(myFamilyCache.getKey()));
            adapter = new FamilyRelativeListAdapter(this, relativeCaches, R.layout.family_relative_item);
            // The adapter needs the family key for its owner check, so the key is set before the
            // adapter is attached and draws any rows.
            adapter.setFamilyID(myFamilyCache.getKey());
            listView.setAdapter(adapter);
            listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public void onMenuItemClick(int position, SwipeMenu swipeMenu, int index) {
                    LogWarpper.LogI("position:" + position + "\tswipe:" + swipeMenu + "\tindex:" + index);
                    // The position indexes relativeCaches directly, which matches the rows because
                    // the adapter reads the same list.
                    final RelativeCache cache = relativeCaches.get(position);
                    if (!FamilyRelativeManager.getInstance().getMe().equals(cache)) {
                        startLoading();
                        // Other members are removed through the manager; the loading indicator
                        // spans the request and is stopped on both success and failure.
                        FamilyRelativeManager.getInstance().removeRelative(cache.getKey(), new CommonCallback() {
                            @Override
                            public void callback(boolean result, Object data) {
                                stopLoading();
                                if (result) {
                                    ThreadDispatch.asyncMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Removes by object, not by the captured position,
                                            // because familyRelativeChanged may replace the list
                                            // while the request runs.
                                            relativeCaches.remove(cache);
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                } else {
                                    // On failure the list is left as it was and the reason from
                                    // the base activity is shown.
                                    ToastUtil.show(getShowReason());
                                }
                            }
                        });
                    } else {
                        // Removing oneself means leaving the family
                        rightClick();
                    }

                }
            });
            // When the shown family is not the user's own, swiping is turned off, so members
            // cannot be removed from this screen.
            if (!myFamilyCache.equals(FamilyRelativeManager.getInstance().getMyFamily())) {
                listView.setIsSwipe(false);
            }
            // Registered last, after the list and adapter exist, because familyRelativeChanged
            // uses both.
            FamilyRelativeManager.getInstance().addDelegate(this);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Pairs with addDelegate at the end of onCreate. It runs on every finish path, including
        // the early one for a missing family and the one after a successful leave.
        FamilyRelativeManager.getInstance().removeDelegate(this);
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        switch (requestCode) {
            // 8990 is the request code sent by action_change_family_name. A confirmed edit returns
            // the new name in the data extra, which goes to the manager; the screen does not set
            // the name itself, and the name binding redraws it if the cached value changes.
            case 8990:
                if (resultCode == RESULT_OK) {
                    String name = data.getStringExtra("data");
                    FamilyRelativeManager.getInstance().setFamilyName(name, new CommonCallback() {
                        @Override
                        public void callback(boolean result, Object data) {
                            if (!result) {
                                ToastUtil.show(getShowReason());
                            }
                        }
                    });
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void cropImageResult(String path) {
        startLoading();
        FamilyRelativeManager.getInstance().setFamilyImage(path, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                stopLoading();
                if (!result) {
                    ToastUtil.show(getShowReason());
                }
            }
        });
    }

    @Override
    public void startActivity() {

    }

    @Override
    public void stopActivity() {

    }

    @Override
    public void familyListChanged(List<FamilyCache> list) {

    }

    @Override
    public void familyRelativeChanged(List<RelativeCache> list) {

    }

    @Override
    public void familyRelativeChanged(final String fid, final List<RelativeCache> list) {
        // Updates for other families are ignored, and fid is checked for null first so equals is
        // never called on null. The list is replaced whole rather than merged, on the main thread
        // because the adapter reads it.
        if (fid != null && fid.equals(myFamilyCache.getKey())) {
            ThreadDispatch.asyncMainThread(new Runnable() {
                @Override
                public void run() {
                    relativeCaches.clear();
                    relativeCaches.addAll(list);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void leaveActivity(String uid) {

    }

    @Override
    public void deviceListChanged(List<BluetoothDataCache> list) {

    }

    @Override
    public void deviceLocationChanged(String mac, double lat, double lon) {

    }

    @Override
    public void deviceLostWarning(String mac) {

    }

    @Override
    public void shareBlePositionChange(String mac, LatLonRadiusModel model) {

    }

    @Override
    public void rightClick() {
        // Asks for confirmation first; only the positive button calls leaveFamily. The activity
        // finishes on the main thread once the manager reports success.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.are_you_quit);
        builder.setTitle(R.string.tip);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startLoading();
                // On failure the loading indicator stops and the screen stays open with the reason
                // shown.
                FamilyRelativeManager.getInstance().leaveFamily(myFamilyCache.getKey(), new CommonCallback() {
                    @Override
                    public void callback(boolean result, Object data) {
                        stopLoading();
                        if (result) {
                            ThreadDispatch.asyncMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        } else {
                            ToastUtil.show(getShowReason());
                        }
                    }
                });

            }
        });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog.
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    public void action_change_family_head(View view) {
        // Taps on another family's head image do nothing; the same own-family check guards the
        // name edit below.
        if (myFamilyCache.equals(FamilyRelativeManager.getInstance().getMyFamily())) {
            openSelectImageWindow();
        }
    }

    public void action_change_family_name(View view) {
        if (myFamilyCache.equals(FamilyRelativeManager.getInstance().getMyFamily())) {
            Intent intent = createIntent(EditTextActivity.class);
            intent.putExtra("data", myFamilyCache.getName());
            // The current name is passed as the initial text, and the result comes back to
            // onActivityResult under request code 8990.
            pushForResult(intent, 8990);
        }
    }

    public void action_add_relative(View view) {
        // Opens the add-member screen with this family's key in the data extra; unlike the header
        // edits, it is not limited to the user's own family.
        push(AddRelativeActivity.class, new HashMap<String, String>() {
            {
                put("data", myFamilyCache.getKey());
            }

        });
    }
}
