package cn.galmeria.antilost;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.CacheValueChangedInterface;
import cn.galmeria.cache.RelativeCache;
import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.CommonCallback;
import cn.galmeria.manager.FamilyRelativeManager;
import cn.galmeria.manager.Manager;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.EditTextActivity;
import cn.galmeria.ui.ToastUtil;
import cn.galmeria.util.BaseActivity;

import java.util.HashMap;

/**
 * A tag's own page, for the mac passed in the "data" extra (from DeviceListActivity and from the
 * "your lost tag has a new lead" dialog). It shows the tag's picture, name, owner and state, and
 * offers rename, a new picture, sharing with the family, the tag's alert sound and the
 * anti-counterfeit check. While the tag is reported lost it also shows the count of new leads,
 * the lost trace and cancelling the report. The views follow the tag's cache through bindings,
 * which BaseActivity.finish removes.
 */
public class DeviceDetailActivity extends BaseActivity {

    private String mac;
    private BluetoothDataCache device;
    private ImageView head;
    private TextView name;
    private TextView owner;
    private TextView state;
    private View lostLayout;
    private TextView clue;
    private Button share;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);
        setNavigation(R.id.device_detail_navigation);
        // A mac without a cache entry leaves nothing to show: the screen shows a toast and closes.
        mac = getIntent().getStringExtra("data");
        device = (BluetoothDataCache) CacheContainer.getInstance().getCache(mac, CacheContainer.CacheType.BLUETOOTH_CACHE);
        if (device == null) {
            ToastUtil.show("数据错误");
            finish();
        } else {
            LogWarpper.LogI("云豆详情：" + mac);
            head = (ImageView) findViewById(R.id.device_detail_head);
            name = (TextView) findViewById(R.id.device_detail_name);
            owner = (TextView) findViewById(R.id.device_detail_owner);
            state = (TextView) findViewById(R.id.device_detail_state);
            lostLayout = findViewById(R.id.device_detail_lost_layout);
            clue = (TextView) findViewById(R.id.device_detail_clue);
            share = (Button) findViewById(R.id.device_detail_share);

            // Each binding pushes the current value at once where the cache has a getter for it
            // (img, name, owner, status), then every change; views are only touched on the main
            // thread.
            CacheContainer.getInstance().bind(mac, "img", this, CacheContainer.CacheType.BLUETOOTH_CACHE, new CacheValueChangedInterface() {
                @Override
                public void valueChanged(Object user, Object older, Object newer) {
                    ThreadDispatch.asyncMainThread(new Runnable() {
                        @Override
                        public void run() {
                            head.setImageDrawable(device.getHeadDrawable());
                        }
                    });
                }
            });
            CacheContainer.getInstance().bind(mac, "name", this, CacheContainer.CacheType.BLUETOOTH_CACHE, new CacheValueChangedInterface() {
                @Override
                public void valueChanged(Object user, Object older, Object newer) {
                    ThreadDispatch.asyncMainThread(new Runnable() {
                        @Override
                        public void run() {
                            name.setText(device.getName());
                            setNavTitle(device.getName());
                        }
                    });
                }
            });
            CacheContainer.getInstance().bind(mac, "owner", this, CacheContainer.CacheType.BLUETOOTH_CACHE, new CacheValueChangedInterface() {
                @Override
                public void valueChanged(Object user, Object older, Object newer) {
                    ThreadDispatch.asyncMainThread(new Runnable() {
                        @Override
                        public void run() {
                            showOwner();
                            showStateText();
                        }
                    });
                }
            });
            CacheContainer.getInstance().bind(mac, "status", this, CacheContainer.CacheType.BLUETOOTH_CACHE, new CacheValueChangedInterface() {
                @Override
                public void valueChanged(Object user, Object older, Object newer) {
                    ThreadDispatch.asyncMainThread(new Runnable() {
                        @Override
                        public void run() {
                            showState();
                        }
                    });
                }
            });
            // "share" has no getter to push from, so the button is set up once here as well.
            showShare();
            CacheContainer.getInstance().bind(mac, "share", this, CacheContainer.CacheType.BLUETOOTH_CACHE, new CacheValueChangedInterface() {
                @Override
                public void valueChanged(Object user, Object older, Object newer) {
                    ThreadDispatch.asyncMainThread(new Runnable() {
                        @Override
                        public void run() {
                            showShare();
                            showStateText();
                        }
                    });
                }
            });
            // A new lead on a lost tag arrives as a one-off "clue" change.
            CacheContainer.getInstance().bind(mac, "clue", this, CacheContainer.CacheType.BLUETOOTH_CACHE, new CacheValueChangedInterface() {
                @Override
                public void valueChanged(Object user, Object older, Object newer) {
                    if (isLost()) {
                        getNewReportInfo();
                    }
                }
            });
        }
    }

    /**
     * Reported lost, with or without a report from someone who saw it.
     */
    private boolean isLost() {
        return device.isLostDevice() || device.isReport();
    }

    private void showOwner() {
        String ownerName;
        if (device.getOwner() == null) {
            ownerName = getString(R.string.device_detail_owner_none);
        } else if (FamilyRelativeManager.getInstance().isBelongToMe(mac)) {
            ownerName = getString(R.string.device_detail_owner_me);
        } else {
            RelativeCache relativeCache = (RelativeCache) CacheContainer.getInstance().getCache(device.getOwner(), CacheContainer.CacheType.RELATIVE_CACHE);
            ownerName = relativeCache != null ? relativeCache.getName() : getString(R.string.device_detail_owner_family);
        }
        owner.setText(getString(R.string.device_detail_owner, ownerName));
    }

    /**
     * The state text follows DeviceListAdapter's order: lost, reported, unbound, shared, bound.
     */
    private void showStateText() {
        int text;
        if (device.isLostDevice()) {
            text = R.string.report_lost_state;
        } else if (device.isReport()) {
            text = R.string.report_report_state;
        } else if (device.getOwner() == null) {
            text = R.string.unbind;
        } else if (device.isShareToFamily()) {
            text = R.string.has_shared;
        } else {
            text = R.string.has_bind;
        }
        state.setText(getString(R.string.device_detail_state, getString(text)));
    }

    /**
     * The lost part shows only while the tag is lost, and then asks for new leads.
     */
    private void showState() {
        showStateText();
        if (isLost()) {
            lostLayout.setVisibility(View.VISIBLE);
            getNewReportInfo();
        } else {
            lostLayout.setVisibility(View.GONE);
            clue.setVisibility(View.GONE);
        }
    }

    private void showShare() {
        share.setText(device.isShareToFamily() ? R.string.device_detail_unshare : R.string.device_detail_share);
    }

    /**
     * The answer's "num" is the count of leads since the last reset; the note shows only when
     * there are some.
     */
    private void getNewReportInfo() {
        FamilyRelativeManager.getInstance().getNewReportInfo(mac, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    final int num = Manager.getInt((JSONObject) data, "num");
                    ThreadDispatch.asyncMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (num > 0) {
                                clue.setText(getString(R.string.device_detail_new_clue, num));
                                clue.setVisibility(View.VISIBLE);
                            } else {
                                clue.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 8990 is the request code action_set_device_name uses for the name editor, which
            // returns the new name in the "data" extra.
            case 8990:
                if (resultCode == RESULT_OK) {
                    String newName = data.getStringExtra("data");
                    // The name on screen changes through the "name" binding.
                    FamilyRelativeManager.getInstance().setDeviceName(mac, newName, new CommonCallback() {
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

    /**
     * The cropped picture at path becomes the tag's picture; the view changes through the "img"
     * binding.
     */
    @Override
    protected void cropImageResult(String path) {
        startLoading();
        FamilyRelativeManager.getInstance().setDeviceImg(mac, path, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                stopLoading();
                if (!result) {
                    ToastUtil.show(getShowReason());
                }
            }
        });
    }

    public void action_set_device_name(View view) {
        Intent intent = createIntent(EditTextActivity.class);
        intent.putExtra("data", device.getName());
        pushForResult(intent, 8990);
    }

    public void action_set_device_head(View view) {
        openSelectImageWindow();
    }

    /**
     * Turns sharing with the family to the other state than the tag has now.
     */
    public void action_share_device(View view) {
        final boolean toShare = !device.isShareToFamily();
        FamilyRelativeManager.getInstance().shareDevice(mac, toShare, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                if (result) {
                    ToastUtil.show(toShare ? "已共享给家人" : "已取消共享");
                } else {
                    ToastUtil.show(getShowReason());
                }
            }
        });
    }

    /**
     * On success the tag becomes normal again, and the "status" binding hides the lost part.
     */
    public void action_cancel_report_lost(View view) {
        startLoading();
        FamilyRelativeManager.getInstance().cancelReportLost(mac, new CommonCallback() {
            @Override
            public void callback(boolean result, Object data) {
                stopLoading();
                if (result) {
                    ToastUtil.show("已取消挂失");
                } else {
                    ToastUtil.show(getShowReason());
                }
            }
        });
    }

    /**
     * Opening the trace counts the new leads as seen, so they are reset and the note goes away.
     */
    public void action_find_device_location(View view) {
        FamilyRelativeManager.getInstance().resetNewReportInfo(mac);
        clue.setVisibility(View.GONE);
        push(FindDeviceLocationActivity.class, new HashMap<String, String>() {
            {
                put("data", mac);
            }
        });
    }

    public void action_select_alert_sound(View view) {
        push(DeviceSelectAlertSoundActivity.class, new HashMap<String, String>() {
            {
                put("data", mac);
            }
        });
    }

    public void action_verify_device(View view) {
        push(VerifyActivity.class, new HashMap<String, String>() {
            {
                put("mac", mac);
            }
        });
    }
}
