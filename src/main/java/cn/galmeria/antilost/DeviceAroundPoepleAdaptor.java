/*
 * Lists relatives, each row showing a head image and a name. An optional time string set with
 * setTime is appended to every name. Rows are inflated once and then reused through a holder kept
 * in the view's tag.
 */
package cn.galmeria.antilost;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galmeria.cache.RelativeCache;
import cn.galmeria.ui.UIApplication;

import java.util.ArrayList;
import java.util.List;

public class DeviceAroundPoepleAdaptor extends BaseAdapter{
	
	private List<RelativeCache> data = new ArrayList<RelativeCache>();
	
	private String time = null;
	
	public DeviceAroundPoepleAdaptor(List<RelativeCache> data){
		// Replaces the default list with the caller's list, by reference.
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		// Only new rows are inflated; recycled rows take their holder from the tag.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = UIApplication.getLayoutInflater().inflate(R.layout.device_around_people_item, null);
			holder.name = (TextView)convertView.findViewById(R.id.device_around_people_name);
			holder.img = (ImageView)convertView.findViewById(R.id.device_around_people_head);
			convertView.setTag(holder);
		
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		RelativeCache relative = data.get(position);
		holder.img.setImageDrawable(relative.getHeadDrawable());
		
		// With no time set the plain name is shown; with name "Li" and time "10:30" the row reads
		// "Li  10:30    ".
		if(time == null){
			holder.name.setText(relative.getName());
		
		}else{
			holder.name.setText(relative.getName() + "  " + time + "    ");
		}
		
		return convertView;
	}
	
	/**
	 * Only rows bound after this call show the new time.
	 */
	public void setTime(String time){
		this.time = time;
	}
	
	private class ViewHolder{
		public TextView name;
		public ImageView img;
	}
}
