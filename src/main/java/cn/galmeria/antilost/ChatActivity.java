/*
 * Shows one chat conversation and lets the user send voice and image messages. The message list is
 * shared with ChatAdapter: it is filled once from MessageManager.getAllMessage, then grown by
 * msgUpdate, which the manager calls because this screen registers as its delegate between
 * onCreate and onDestroy. Every change to the list is posted through
 * ThreadDispatch.asyncMainThread and followed by notifyDataSetChanged and a scroll to the last
 * row. Holding the speak button records, and releasing it sends or cancels the recording. Album
 * and camera picks come back through onActivityResult and are sent as image messages.
 */
package cn.galmeria.antilost;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import cn.galmeria.cache.MessageCache;
import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.CommonCallback;
import cn.galmeria.manager.MessageManager;
import cn.galmeria.manager.MessageManagerInterface;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.ToastUtil;
import cn.galmeria.util.BaseActivity;
import cn.galmeria.util.FileUtil;
import cn.galmeria.util.SoundUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatActivity extends BaseActivity implements MessageManagerInterface {
	
	private ListView chatListView;
	private Button voiceBtn;
	/**
	 * The same list object is handed to ChatAdapter, so edits here show up once
	 * notifyDataSetChanged is called.
	 */
	private List<MessageCache> list = new ArrayList<MessageCache>();
	private ChatAdapter adapter;
	
	// Static like BaseActivity's cameraFile, so it outlives a screen recreated while the camera
	// shows.
	private static File photoFromCamera;
	
	/**
	 * Y position at ACTION_DOWN, replaced by the first ACTION_MOVE of the press.
	 */
	private float fpos = Float.MIN_VALUE;
	/**
	 * Y position at ACTION_UP, compared with fpos to decide between sending and cancelling.
	 */
	private float epos;
	
	/**
	 * Set by the first ACTION_MOVE of a press so that only that move replaces fpos; reset at
	 * ACTION_UP for the next press.
	 */
	private boolean isMove = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		
		// While registered, the manager can call msgUpdate; the delegate is removed again in
		// onDestroy.
		MessageManager.getInstance().addDelegate(this);
		
		chatListView = (ListView)findViewById(R.id.chat_list_view);
		adapter = new ChatAdapter(list);
		
		chatListView.setAdapter(adapter);
		
		// The list is edited only inside the posted runnable, never directly on the callback's
		// thread; on failure the reason from BaseActivity is shown.
		MessageManager.getInstance().getAllMessage(new CommonCallback() {
			@Override
			public void callback(boolean result, final Object data) {
				if(result){
					ThreadDispatch.asyncMainThread(new Runnable() {
						@Override
						public void run() {
							List<MessageCache> msgs = (List<MessageCache>)data;
							// Clearing first makes this a replacement, so a repeated load does not
							// duplicate messages.
							list.clear();
							list.addAll(msgs);
							
							adapter.notifyDataSetChanged();
							// Scrolls to the newest message, which is the last in the list.
							chatListView.setSelection(list.size() - 1);
						}
					});
				}else{
					ToastUtil.show(getShowReason());
				}
			}
		});
		
		voiceBtn = (Button)findViewById(R.id.chat_speak_button);
		voiceBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					LogWarpper.LogD("按下 录音");
					// A press without a move compares the release with where it began.
					fpos = event.getY();
					SoundUtil.getInstance().startRecord();
					
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					epos = event.getY();
					// Drag distance in pixels decides the outcome: press at 500, first move at
					// 480, release at 330 gives 150 > 120 and cancels; release at 400 gives 80 and
					// sends.
					if(Math.abs(epos - fpos) > 120){
						ToastUtil.show(R.string.cancal_record_voice, 2);
						SoundUtil.getInstance().cancalRecord();
					}else{
						LogWarpper.LogD("结束 录音");
						String file = SoundUtil.getInstance().stopRecord();
						
						// The path returned by stopRecord is what gets sent as the voice message.
						MessageManager.getInstance().sendVoiceMsg(file);
					}
					isMove = false;
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					if(!isMove){
						fpos = event.getY();
						isMove = true;
					}
				}
				// Returning false leaves the event unconsumed, so the button still handles it
				// itself.
				return false;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_chat, menu);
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
	
	/**
	 * The delegate is removed when the screen is destroyed, finished or not.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops msgUpdate calls to a screen that is going away.
		MessageManager.getInstance().removeDelegate(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// openAlbum/openCamera start with BaseActivity's request codes and set its flags, which are
		// cleared here as BaseActivity does.
		openAlbum = openCamera = false;
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == OPEN_ALBUM_REQUEST_CODE){
				Uri originalUri = data.getData();
				String path = FileUtil.getPath(originalUri);
				if(path == null){
					ToastUtil.show("文件选择错误");
				}else{
					MessageManager.getInstance().sendImageMsg(path);
				}
				
			}else if(requestCode == OPEN_CAMERA_REQUEST_CODE){
				// photoFromCamera was set when the camera was opened, and its file is sent as the
				// image.
				MessageManager.getInstance().sendImageMsg(photoFromCamera.getAbsolutePath());
			}
		}
	}
	
	public void return_activity(View view){
		finish();
	}
	
	public void action_chat_send_photo_from_album(View view){
		LogWarpper.LogD("打开相册");
		openAlbum();
	}
	
	public void action_chat_send_photo_from_camera(View view){
		LogWarpper.LogD("打开相机");
		// openCamera returns the file the photo goes to; it is kept for onActivityResult.
		photoFromCamera = openCamera();
	}

	@Override
	public void msgUpdate(final MessageCache message) {
		// The update may come from any thread, so the append and scroll are posted to the main
		// thread.
		ThreadDispatch.asyncMainThread(new Runnable() {
			@Override
			public void run() {
				list.add(message);
				adapter.notifyDataSetChanged();
				
				chatListView.setSelection(list.size() - 1);
			}
		});
	}
}
