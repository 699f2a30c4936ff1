/*
 * Lists alert sounds by name and shows a check mark beside the one whose name equals the checked
 * field. setCheck changes that name and refreshes the list. Selection is tracked by name, not
 * position, so every entry sharing the checked name shows the mark.
 */
package cn.galmeria.antilost;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AlertSoundListAdaptor extends BaseAdapter{
	/**
	 * The constructor replaces this initial list with the caller's list, so later changes to that
	 * list show up after the adapter is notified.
	 */
	private List<SoundModel> list = new ArrayList<>();
	private LayoutInflater inflator;
	private Context context;
	private String checked = null;
	public AlertSoundListAdaptor(Context context, List<SoundModel> list) {
		this.context = context;
		this.list = list;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflater is fetched on first use from the stored context.
		if(inflator == null){
			inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		ViewHolder viewHolder;
		// Reuse needs no type check because every row uses the same layout.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflator.inflate(R.layout.sound_item, null);
			viewHolder.name = (TextView) convertView.findViewById(R.id.sound_item_name);
			viewHolder.check = (ImageView) convertView.findViewById(R.id.sound_item_check);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();        
	    }
		SoundModel item = list.get(position);
		String name = item.getName();
		
		viewHolder.name.setText(name);
		// With checked null no row is marked. An item whose name is null would throw here.
		if(name.equals(checked)){
			viewHolder.check.setVisibility(View.VISIBLE);
		}else{
			viewHolder.check.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
	
	private class ViewHolder{
        public TextView name;
        public ImageView check;
     }

	public void setCheck(String name){
		this.checked = name;
		// Redraws the visible rows so the mark moves to the new name.
		this.notifyDataSetChanged();
	}

	public String getCheck() {
		return checked;
	}

}
