/*
 * Form for creating a family with a name and an optional head image. The image is picked through
 * BaseActivity's image selection, and the cropped file comes back in cropImageResult, which shows
 * it and keeps its path. The right button sends the name and path to
 * FamilyRelativeManager.addFamily while a loading indicator shows, and closes the screen on
 * success.
 */
package cn.galmeria.antilost;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.galmeria.cache.ResourceCache;
import cn.galmeria.manager.CommonCallback;
import cn.galmeria.manager.FamilyRelativeManager;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.ToastUtil;
import cn.galmeria.util.BaseActivity;

public class CreateFamilyActivity extends BaseActivity {

	private ImageView head;
	private EditText name;
	
//	文件url
	private String img;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_family);
		
		setNavigation(R.id.create_family_navigation);
		setRightButtonText(R.string.finish);
		
		head = (ImageView)findViewById(R.id.create_family_head);
		name = (EditText)findViewById(R.id.create_family_name);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_create_family, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void cropImageResult(String file) {
		// Displays the cropped file and remembers its path for rightClick.
		head.setImageDrawable(ResourceCache.getDrawableByFile(file));
		
		// img stays null until an image has been cropped, and addFamily is then called with null.
		img = file;
	}
	
	@Override
	public void rightClick() {
		String familyName = name.getText().toString();
		// Only an empty name is replaced by the default name; a name of spaces is kept as typed.
		if("".equals(familyName)){
			familyName = "我的家庭";
		}
		
		startLoading();
		
		FamilyRelativeManager.getInstance().addFamily(familyName, img, new CommonCallback() {
			@Override
			public void callback(boolean result, Object data) {
				// Loading is stopped on both success and failure.
				stopLoading();
				
				if(result){
					ThreadDispatch.asyncMainThread(new Runnable() {
						@Override
						public void run() {
							// finish is posted to the main thread rather than called from the
							// callback's thread.
							finish();
						}
					});
					
				}else{
					ToastUtil.show(getShowReason());
				}
			}
		});
	}
	
	public void action_set_family_head(View view){
		openSelectImageWindow();
	}
}
