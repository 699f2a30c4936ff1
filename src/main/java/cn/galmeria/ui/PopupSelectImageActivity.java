/*
 * Shows an image-source choice and returns it to the starting activity as a RESULT_OK Intent whose
 * "data" extra is "album" or "camera". Dismiss and cancel finish without setting a result, so the
 * caller sees RESULT_CANCELED. isOpenAlbum and isOpenCamera decode that returned Intent. The
 * action_ methods take a View, the signature used for click handlers named in layout XML.
 */
package cn.galmeria.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cn.galmeria.antilost.R;

public class PopupSelectImageActivity extends Activity {
	public static int REQUEST_CODE = 39992;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_select_image);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_popup_select_image, menu);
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

	public void action_dismiss(View v){
		finish();
	}
	
	public void action_select_album(View v){
		Intent intent = new Intent();
		intent.putExtra("data", "album");
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void action_select_camera(View v){
		Intent intent = new Intent();
		intent.putExtra("data", "camera");
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void action_select_cancel(View v){
		finish();
	}
	
	/**
	 * Comparing on the literal keeps a missing extra false; the Intent itself must not be null.
	 */
	public static boolean isOpenAlbum(Intent data){
		String str = data.getStringExtra("data");
		if("album".equals(str)){
			return true;
		}
		return false;
	}
	
	public static boolean isOpenCamera(Intent data){
		String str = data.getStringExtra("data");
		if("camera".equals(str)){
			return true;
		}
		return false;
	}
}
