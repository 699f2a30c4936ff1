/*
 * Adapter for a family's relatives: each row shows a relative's head image and name, with a switch
 * for that relative's monitor flag. Turning the switch writes the new state straight to the
 * RelativeCache and logs it. The listener is set again for each row, so recycled rows always write
 * to the relative they currently show.
 */
package cn.galmeria.antilost;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import cn.galmeria.cache.RelativeCache;
import cn.galmeria.log.LogWarpper;

import java.util.List;

public class FamilyListAdapter extends BaseAdapter{
	
	private LayoutInflater inflator;
	private Context context;
	public FamilyListAdapter(Context context, List<RelativeCache> list,
			int resourceId) {
		super();
		this.context = context;
		this.list = list;
		this.resource = resourceId;
	}

	private List<RelativeCache> list;
	private int resource;
	
	@Override
	public int getCount() {
		// Expects a non-null list supplied by the caller.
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
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		if (view == null) {
			holder = new ViewHolder();
			inflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflator
					.inflate(resource,
							null);
			holder.img = (ImageView) view
					.findViewById(R.id.begin_activity_device_img);
			holder.name = (TextView) view
					.findViewById(R.id.begin_activity_device_text);
			// The same switch view stays in the holder across reuse, so its listener has to be
			// replaced on each bind.
			holder.bind = (Switch) view.findViewById(R.id.begin_activity_device_monitor);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		final RelativeCache cache = (RelativeCache) getItem(position);
		holder.img.setImageDrawable(cache.getHeadDrawable());
		holder.name.setText(cache.getName());
		// The old listener is dropped first, so showing this relative's flag does not write it to
		// the relative the recycled row showed before.
		holder.bind.setOnCheckedChangeListener(null);
		holder.bind.setChecked(cache.isMonitor());
		// The listener captures this row's cache, so a tap changes only the relative shown in this
		// row.
		holder.bind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				cache.setMonitor(isChecked);
				LogWarpper.LogI(cache.getName() + "选择了" + isChecked);
			}
			
		});
		return view;
	}

	private class ViewHolder {
		public ImageView img;
		public TextView name;
		public Switch bind;
	}
}
