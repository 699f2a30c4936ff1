package cn.galmeria.antilost;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import cn.galmeria.cache.ChildCache;
import cn.galmeria.cache.RelativeCache;
import cn.galmeria.manager.ChildrenManager;
import cn.galmeria.manager.ChildrenManagerInterface;
import cn.galmeria.manager.CommonCallback;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.ToastUtil;
import cn.galmeria.util.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists relatives. The shared list is filled once from getAllRelative and then replaced whenever
 * the manager reports a changed relative list.
 */
public class ShowRelativeActivity extends BaseActivity implements ChildrenManagerInterface {

    private List<RelativeCache> list = new ArrayList<RelativeCache>();
    private ListView relativeList;
    private FamilyListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_relative);

        relativeList = (ListView) findViewById(R.id.show_relative_list);


        adapter = new FamilyListAdapter(this, list, R.layout.mychildren_list_item);

        relativeList.setAdapter(adapter);

        // The delegate is registered before the first fetch, so changes reported while the fetch
        // runs are also received. It is removed again in onDestroy().
        ChildrenManager.getInstance().addDelegate(this);
        ChildrenManager.getInstance().getAllRelative(new CommonCallback() {
            @Override
            public void callback(boolean result, final Object data) {
                if (result){
                    ThreadDispatch.asyncMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The initial result replaces the list, so rows that a change report
                            // put there first are not shown twice.
                            list.clear();
                            list.addAll((List<RelativeCache>)data);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }else {
                    ToastUtil.show(getShowReason());
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_show_relative, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the delegate added in onCreate, so change callbacks stop after this screen
        // is destroyed, finished or not.
        ChildrenManager.getInstance().removeDelegate(this);
    }


    /**
     * Only relative-list changes matter on this screen, so the other callbacks are left empty.
     */
    @Override
    public void childrenListChanged(List<ChildCache> list) {

    }

    @Override
    public void relativeListChanged(final List<RelativeCache> list) {

        // The list is cleared and refilled on the main thread, where the adapter reads it.
        ThreadDispatch.asyncMainThread(new Runnable() {
            @Override
            public void run() {
                ShowRelativeActivity.this.list.clear();
                ShowRelativeActivity.this.list.addAll(list);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void aroundRelativeListChanged(List<RelativeCache> list) {
        
    }

    @Override
    public void childLocationChanged(ChildCache childCache, double lat, double lng) {

    }

    public void action_add(View view){
        Intent intent = createIntent(AddRelativeActivity.class);
        push(intent);
    }

    public void return_activity(View view){
        finish();
    }

}
