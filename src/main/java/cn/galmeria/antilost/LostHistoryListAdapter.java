/*
 * A ListView adapter over the LostHistoryCache list its owner passes in, read live so the owner's
 * in-place changes appear after notifyDataSetChanged. getView reuses row views through a
 * ViewHolder stored as the view's tag and fills the image, name, time and address. It then binds
 * the row view to the entry's "address" field in CacheContainer, so a later address change
 * rewrites that row's text on the main thread.
 */
package cn.galmeria.antilost;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.CacheValueChangedInterface;
import cn.galmeria.cache.LostHistoryCache;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.UIApplication;

import java.util.List;

public class LostHistoryListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The owner's list; the constructor keeps the reference it is given.
	 */
	private List<LostHistoryCache> list;
	private int resource;

	public LostHistoryListAdapter(Context context, List<LostHistoryCache> list, int resource) {
		this.context = context;
		this.list = list;
		this.resource = resource;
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
		// The row id is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Inflate and look up the child views only when no recycled view is offered; the holder is
		// kept in the view's tag for reuse.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = UIApplication.getLayoutInflater().inflate(resource, null);
			viewHolder.name = (TextView) convertView.findViewById(R.id.lost_history_name);
			viewHolder.head = (ImageView) convertView.findViewById(R.id.lost_history_img);
			viewHolder.time = (TextView) convertView.findViewById(R.id.lost_history_time);
			viewHolder.address = (TextView) convertView.findViewById(R.id.lost_history_address);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		LostHistoryCache lostHistory = (LostHistoryCache) getItem(position);
		viewHolder.head.setImageDrawable(lostHistory.getHeadDrawable());
		viewHolder.name.setText(lostHistory.getName());

		viewHolder.time.setText(lostHistory.getTime());
		viewHolder.address.setText(lostHistory.getAddress());
		// A recycled view may still be bound to an earlier entry's key. Unbinding first stops that
		// entry's address updates from rewriting this row.
		CacheContainer.getInstance().unbind(convertView);
		CacheContainer.getInstance().bind(lostHistory.getKey(), "address", convertView, CacheContainer.CacheType.LOST_HISTORY_CACHE, new CacheValueChangedInterface() {
			
			@Override
			public void valueChanged(final Object user, final Object older, final Object newer) {
				ThreadDispatch.asyncMainThread(new Runnable(){

					@Override
					public void run() {
						// user is the row view passed to bind; its tag gives the holder to update.
						View view = (View) user;
						ViewHolder viewHolder = (ViewHolder) view.getTag();
						viewHolder.address.setText((String)newer);
					}
				});
			}
		});
		return convertView;
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public ImageView head;
		public TextView name;
		public TextView time;
		public TextView address;
	}

}
