/*
 * Shows the user's lost-item reports along with platform statistics, and opens MonitoringActivity
 * at a report's coordinates when one is tapped. onCreate binds the list field to a
 * LostHistoryListAdapter, starts loading and requests the history from FamilyRelativeManager. The
 * callback fills that same list and notifies the adapter. An empty result, a non-ArrayList result
 * or a failure shows the no-info view instead. A second request fills the two tip lines with the
 * helper and found counts.
 */
package cn.galmeria.antilost;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galmeria.cache.LostHistoryCache;
import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.CommonCallback;
import cn.galmeria.manager.FamilyRelativeManager;
import cn.galmeria.manager.UmengUtil;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.ToastUtil;
import cn.galmeria.util.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class LostHistoryActivity extends BaseActivity {

	private ListView lost;
	private View noInfo;
	/**
	 * The adapter holds this exact instance, so it is changed in place with clear and addAll,
	 * never replaced.
	 */
	private List<LostHistoryCache> list = new ArrayList<LostHistoryCache>();
	private TextView tip1;
	private TextView tip2;
	private LostHistoryListAdapter adapter;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lost_history);
		setNavigation(R.id.lost_history_navigation);
		tip1 = (TextView) findViewById(R.id.lost_history_tip_1);
		tip2 = (TextView) findViewById(R.id.lost_history_tip_2);
		lost = (ListView) findViewById(R.id.lost_history_list);
		noInfo = this.findViewById(R.id.lost_history_no_info_tip);
		adapter = new LostHistoryListAdapter(this, list, R.layout.lost_history_item);
		lost.setAdapter(adapter);
		startLoading();
		FamilyRelativeManager.getInstance().getLostHistory(new CommonCallback() {
			@Override
			public void callback(final boolean result, final Object data) {
				if (result) {
					ThreadDispatch.asyncMainThread(new Runnable() {
						@Override
						public void run() {
							// Data that is not an ArrayList is handled the same as an empty
							// result.
							if (data instanceof ArrayList) {
								if (((ArrayList) data).isEmpty()) {
									
									lost.setVisibility(View.GONE);
									noInfo.setVisibility(View.VISIBLE);
								} else {
									// Replace the contents in place, then notify, so the adapter
									// sees the new rows.
									list.clear();
									list.addAll((List<LostHistoryCache>) data);
									adapter.notifyDataSetChanged();
									lost.setVisibility(View.VISIBLE);
									noInfo.setVisibility(View.GONE);
								}
							}else{
								lost.setVisibility(View.GONE);
								noInfo.setVisibility(View.VISIBLE);
							}
							stopLoading();
						}
					});
				} else {
					// On failure, stopLoading and the toast run on the callback's thread; only the
					// view swap is posted.
					stopLoading();
					ToastUtil.show(getShowReason());
					ThreadDispatch.asyncMainThread(new Runnable() {

						@Override
						public void run() {
							lost.setVisibility(View.GONE);
							noInfo.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		});
		lost.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				LogWarpper.LogI("点击丢失历史");
				UmengUtil.event("view_device_alert_location");

				// position indexes the same list the adapter reads, so it maps to the tapped row.
				LostHistoryCache cache = list.get(position);
				Intent intent = createIntent(MonitoringActivity.class);
				// The flag plus the report's lat and lon go to MonitoringActivity as extras.
				intent.putExtra("lost_history", true);
				intent.putExtra("lat", cache.getLat());
				intent.putExtra("lon", cache.getLon());
				push(intent);
			}
		});
		FamilyRelativeManager.getInstance().getStatistic(new CommonCallback() {
			
			@Override
			public void callback(boolean result, Object data) {
				if(result){
					// Both counts come from getData on the callback's thread and are cast to
					// Integer; only the text update is posted.
					final int helper = (Integer) getData("helper_num");
					final int found = (Integer) getData("found_times");
					ThreadDispatch.asyncMainThread(new Runnable(){
						public void run() {
							tip1.setText("迄今为至，已经有"+helper+"人在云知处平台挂失");
							tip2.setText("我们已经成功为"+found+"人找回丢失的物品");
						}
					});
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_lost_history, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
