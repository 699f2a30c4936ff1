/*
 * Shows the user's own family, or a prompt to create one when there is none, above a list of other
 * families. Both come from FamilyRelativeManager. The activity registers itself as a delegate of
 * the manager. When the family list changes, it reloads both parts on the main thread and rebinds
 * the own-family name and image to the cache. Tapping the own family or any other family opens
 * FamilyRelativeListActivity with that family's key under "data".
 */
package cn.galmeria.antilost;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.CacheValueChangedInterface;
import cn.galmeria.cache.FamilyCache;
import cn.galmeria.cache.RelativeCache;
import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.FamilyRelativeManager;
import cn.galmeria.manager.FamilyRelativeManagerInterface;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.ToastUtil;
import cn.galmeria.util.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FamilyActivity extends BaseActivity implements FamilyRelativeManagerInterface{

	private ImageView myFamilyHead;
	private TextView myFamily;
	private View myFamilyLayout;
	private View otherFamilyLayout;
	private View createMyFamilyLayout;
	/**
	 * Backing list handed to the adapter, so it is only ever cleared and refilled, never replaced.
	 */
	private List<FamilyCache> familyData = new ArrayList<FamilyCache>();
	private FamilyCache myFamilyCache;
	private FamilyAdapter adapter;
	private ListView otherFamilyList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family);
		setNavigation(R.id.family_list_navigation);
		myFamilyHead = (ImageView) findViewById(R.id.family_list_my_family_img);
		myFamily = (TextView) findViewById(R.id.family_list_my_family_name);
		createMyFamilyLayout = findViewById(R.id.family_list_create_my_family_layout);
		myFamilyLayout = findViewById(R.id.family_list_my_family_layout);
		otherFamilyLayout = findViewById(R.id.family_list_other_family_layout);
		// myFamilyCache has to be loaded before setMyFamilyState, which chooses between the create
		// prompt and the family view based on it.
		myFamilyCache = FamilyRelativeManager.getInstance().getMyFamily();
		setMyFamilyState();
		familyData.addAll(FamilyRelativeManager.getInstance().getOtherFamily());
		otherFamilyList = (ListView) findViewById(R.id.other_family_list);
		adapter = new FamilyAdapter(this, familyData, R.layout.family_item);
		otherFamilyList.setAdapter(adapter);
		// The other-families section is hidden when there are none to show.
		if (familyData == null || familyData.isEmpty()){
			otherFamilyLayout.setVisibility(View.GONE);
		} else {
			otherFamilyLayout.setVisibility(View.VISIBLE);
		}
		
		otherFamilyList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				FamilyCache family = familyData.get(position);
				Map<String, String> data = new HashMap<String,String>();
				data.put("data", family.getKey());
				push(FamilyRelativeListActivity.class, data);
				
			}
			
		});
		// Registered only after every view and the adapter exist, since familyListChanged touches
		// them. It is removed again in onDestroy.
		FamilyRelativeManager.getInstance().addDelegate(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		FamilyRelativeManager.getInstance().removeDelegate(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_family, menu);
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

	/**
	 * Of the delegate callbacks, only familyListChanged does anything here; the others are left
	 * empty.
	 */
	@Override
	public void familyRelativeChanged(List<RelativeCache> relatives) {

	}

	@Override
	public void familyRelativeChanged(String fid, List<RelativeCache> relatives) {

	}

	@Override
	public void familyListChanged(List<FamilyCache> families) {
		// The callback may arrive off the UI thread, so all view and list changes are posted to
		// the main thread.
		ThreadDispatch.asyncMainThread(new Runnable(){
			public void run(){
				myFamilyCache = FamilyRelativeManager.getInstance().getMyFamily();
				setMyFamilyState();
				List<FamilyCache> list = FamilyRelativeManager.getInstance().getOtherFamily();
				// With an empty or null result, the section is hidden and familyData keeps its
				// previous contents.
				if (list != null && !list.isEmpty()){
					familyData.clear();
					familyData.addAll(list);
					otherFamilyLayout.setVisibility(View.VISIBLE);
				} else {
					otherFamilyLayout.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
			}
		});

	}

	@Override
	public void deviceListChanged(List<BluetoothDataCache> devices) {

	}

	@Override
	public void deviceLocationChanged(String mac, double lat, double lon) {

	}

	@Override
	public void deviceLostWarning(String mac) {

	}

	@Override
	public void startActivity() {

	}

	@Override
	public void stopActivity() {

	}

	@Override
	public void leaveActivity(String uid) {

	}

	@Override
	public void shareBlePositionChange(String mac,
			LatLonRadiusModel latLonRadius) {

	}
	
	/**
	 * Does nothing while the user has no family of their own.
	 */
	public void action_open_family(View view){
		if (myFamilyCache != null){
			Map<String, String> data = new HashMap<String,String>();
			data.put("data", myFamilyCache.getKey());
			push(FamilyRelativeListActivity.class, data);
		}
		
	}
	
	/**
	 * A user can own at most one family; with one already present, a toast is shown instead of
	 * opening the create screen.
	 */
	public void action_create_family(View view){
		if (myFamilyCache != null){
			ToastUtil.show(R.string.only_create_one_family_error);
		} else {
			LogWarpper.LogI("添加家庭");
			push(CreateFamilyActivity.class, null);
		}
		
	}
	
	/**
	 * Toggles between the create prompt and the family view. When a family exists, it binds the
	 * cache's "name" and "img" keypaths with this activity as the user object.
	 */
	private void setMyFamilyState(){
		if (myFamilyCache == null){
			createMyFamilyLayout.setVisibility(View.VISIBLE);
			myFamilyLayout.setVisibility(View.GONE);
		} else {
			myFamilyLayout.setVisibility(View.VISIBLE);
			createMyFamilyLayout.setVisibility(View.GONE);
			myFamily.setText(myFamilyCache.getName());
			myFamilyHead.setImageDrawable(myFamilyCache.getHeadDrawable());
			CacheContainer.getInstance().bind(myFamilyCache.getKey(), "name", this, CacheContainer.CacheType.FAMILY_CACHE, new CacheValueChangedInterface(){

				@Override
				public void valueChanged(Object user, Object older, Object newer) {
					ThreadDispatch.asyncMainThread(new Runnable(){
						public void run(){
							// Reads from the myFamilyCache field when it runs, so it shows
							// whichever family the field holds then, not the value passed as
							// newer.
							myFamily.setText(myFamilyCache.getName());
						}
					});
				}});
			CacheContainer.getInstance().bind(myFamilyCache.getKey(), "img", this, CacheContainer.CacheType.FAMILY_CACHE, new CacheValueChangedInterface(){

				@Override
				public void valueChanged(Object user, Object older, Object newer) {
					ThreadDispatch.asyncMainThread(new Runnable(){
						public void run(){
							myFamilyHead.setImageDrawable(myFamilyCache.getHeadDrawable());
						}
					});
					
				}});
		}
	}

}
