/*
 * Lets the user choose which alert sound one device uses, where the device's address comes in as
 * the "data" extra. The sound list and the device's current alert both come from SoundUtil. The
 * adaptor marks the current alert, and each tap writes the new choice back to SoundUtil and moves
 * the mark. The right navigation button opens SoundSettingActivity, and onResume reloads the list
 * and the current alert so that changes made there show on return.
 */
package cn.galmeria.antilost;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.galmeria.util.BaseActivity;
import cn.galmeria.util.SoundUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceSelectAlertSoundActivity extends BaseActivity {

	private ListView listView;
	private AlertSoundListAdaptor adaptor;
	private List<SoundModel> list = new ArrayList();
	private String mac;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_select_alert_sound);
		setNavigation(R.id.device_select_alert_navigation);
		setRightButtonText(R.string.add_alert_sound);
		
		Intent intent = getIntent();
		mac = intent.getStringExtra("data");
		// Without a device address there is nothing to edit, so the screen finishes at once and
		// the views are not set up.
		if (mac == null){
			finish();
		} else {
			list.addAll(SoundUtil.getInstance().getAlerts());
			listView = (ListView) findViewById(R.id.device_select_alert_list);
			adaptor = new AlertSoundListAdaptor(this, list);
			// The check is keyed by sound name, not by row position, so it still marks the right
			// row after the list is reloaded in a different order.
			adaptor.setCheck(SoundUtil.getInstance().getCurrentAlert(mac));
			listView.setAdapter(adaptor);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					// pos indexes the same list object that was handed to the adaptor, so the
					// tapped row and the model read here match.
					SoundModel soundModel = list.get(pos);
					// Clicking the checked sound clears the device's alert
					if (soundModel.getName().equals(adaptor.getCheck())){
						adaptor.setCheck(null);
						SoundUtil.getInstance().setCurrentAlertForDevice(mac, null);
					} else {
						adaptor.setCheck(soundModel.getName());
						SoundUtil.getInstance().setCurrentAlertForDevice(mac, soundModel.getName());
					}
					
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_device_select_alert_sound, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is cleared and refilled in place rather than reassigned, so the object the
		// adaptor and the click listener use is the one that gets updated.
		list.clear();
		list.addAll(SoundUtil.getInstance().getAlerts());
		adaptor.setCheck(SoundUtil.getInstance().getCurrentAlert(mac));
		adaptor.notifyDataSetChanged();
	}
	
	@Override
	public void rightClick(){
		// No data is passed. Sounds added on the next screen are picked up by onResume when the
		// user comes back.
		push(SoundSettingActivity.class, null);
	}
}
