/*
 * Screen for location sharing: a master switch for sharing the child's location and a list of
 * relatives, each with its own share switch. The relative list starts empty, and the adapter is
 * given that same list object. getAllRelative's result is added to the list on the main thread,
 * while a failure shows a toast built from getShowReason.
 */
package cn.galmeria.antilost;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import cn.galmeria.cache.RelativeCache;
import cn.galmeria.manager.ChildrenManager;
import cn.galmeria.manager.CommonCallback;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.ToastUtil;
import cn.galmeria.util.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ShareSettingActivity extends BaseActivity {
    private Switch shareLoc;
    private ListView shareFamily;

    private List<RelativeCache> list = new ArrayList<RelativeCache>();
    private ShareFamilyListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_setting);
        shareLoc = (Switch)findViewById(R.id.share_location_switch);
        shareFamily = (ListView)findViewById(R.id.share_family_list);

        // The checked state is set before the listener exists. Reversing these two steps would
        // send the stored value back through shareChildLocation on every launch.
        shareLoc.setChecked(ChildrenManager.getInstance().getShareChildLocation());
        shareLoc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ChildrenManager.getInstance().shareChildLocation(b);
            }
        });

        // The adapter keeps this list object itself, which is why adding to list below is enough
        // for the rows to appear.
        adapter = new ShareFamilyListAdapter(this, list, R.layout.share_family_item);

        shareFamily.setAdapter(adapter);
        ChildrenManager.getInstance().getAllRelative(new CommonCallback() {
            @Override
            public void callback(boolean result, final Object data) {
                if (result) {
                    ThreadDispatch.asyncMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Results are appended on the main thread, where the adapter reads
                            // the list, not replacing anything already in it.
                            list.addAll((List<RelativeCache>)data);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    ToastUtil.show(getShowReason());
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share_setting, menu);
        // Returning true makes the inflated menu display.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action; every other item goes to the base
            // class.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Public and takes a View, so a layout can name it as an onClick handler; it only finishes the
     * screen.
     */
    public void return_activity (View view) {
        this.finish();
    }
}
