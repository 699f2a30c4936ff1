/*
 * Binds a list of MessageCache objects to chat rows. Each row uses the incoming or outgoing
 * layout, chosen by isRecv or isSend, and then shows exactly one of its image, voice block or text
 * according to the message kind. The list is the caller's own object, so rows follow the caller's
 * edits after notifyDataSetChanged.
 */
package cn.galmeria.antilost;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galmeria.cache.MessageCache;
import cn.galmeria.ui.UIApplication;
import cn.galmeria.util.SoundUtil;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends BaseAdapter {
	
	private LayoutInflater inflater = (LayoutInflater) UIApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	/**
	 * Empty default kept only when the constructor receives null.
	 */
	private List<MessageCache> list = new ArrayList<MessageCache>();
	
	public ChatAdapter(List<MessageCache> data){
		if(data != null){
			// Keeps the caller's list by reference, not a copy.
			list = data;
		}
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MessageCache messageCache = list.get(position);
		ViewHolder holder;
		// A recycled row brings its holder in its tag; its fields are repointed below in any case.
		if(convertView == null){
			holder = new ViewHolder();
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// A row is inflated on every call, even a recycled one, because incoming and outgoing
		// messages use different layouts.
		if(messageCache.isRecv()){
			convertView = inflater.inflate(R.layout.chat_to_me, null);
			holder.head = (ImageView)convertView.findViewById(R.id.chat_other_head);
			holder.image = (ImageView)convertView.findViewById(R.id.chat_recv_image);
			holder.text = (TextView)convertView.findViewById(R.id.chat_recv_text);
			holder.voice = (ImageButton)convertView.findViewById(R.id.chat_recv_voice);
			holder.voice_layout = convertView.findViewById(R.id.chat_recv_voice_layout);
			holder.voice_second = (TextView)convertView.findViewById(R.id.chat_recv_voice_second);
			
		}else if(messageCache.isSend()){
			convertView = inflater.inflate(R.layout.chat_from_me, null);
			holder.head = (ImageView)convertView.findViewById(R.id.chat_me_head);
			holder.image = (ImageView)convertView.findViewById(R.id.chat_send_image);
			holder.text = (TextView)convertView.findViewById(R.id.chat_send_text);
			holder.voice = (ImageButton)convertView.findViewById(R.id.chat_send_voice);
			holder.voice_layout = convertView.findViewById(R.id.chat_send_voice_layout);
			holder.voice_second = (TextView)convertView.findViewById(R.id.chat_send_voice_second);
		}
		// Stores the holder so a later getView on this recycled row can fetch it.
		convertView.setTag(holder);
		
		// Each branch sets all three parts, so one kind is visible and the other two are hidden.
		if(messageCache.isImage()){
			holder.voice_layout.setVisibility(View.GONE);
			holder.text.setVisibility(View.GONE);
			holder.image.setVisibility(View.VISIBLE);
			holder.image.setImageDrawable(messageCache.getImageDrawable());
		}else if(messageCache.isVoice()){
			holder.voice_layout.setVisibility(View.VISIBLE);
			holder.text.setVisibility(View.GONE);
			holder.image.setVisibility(View.GONE);
			// A voice length of 3 is shown as "3 s".
			holder.voice_second.setText(messageCache.getVoiceLength() + " s");
			// The listener captures this row's message, so a click plays that message's voice.
			holder.voice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoundUtil.getInstance().play(messageCache.getVoice());
				}
			});
		}else if(messageCache.isText()){
			holder.voice_layout.setVisibility(View.GONE);
			holder.text.setVisibility(View.VISIBLE);
			holder.image.setVisibility(View.GONE);
			holder.text.setText(messageCache.getText());
		}
		return convertView;
	}
	
	/**
	 * View references for one row, filled from whichever layout was inflated.
	 */
	private class ViewHolder{
		ImageView head;
		ImageView image;
		TextView text;
		ImageButton voice;
		
		View voice_layout;
		
		TextView voice_second;
	}

}
