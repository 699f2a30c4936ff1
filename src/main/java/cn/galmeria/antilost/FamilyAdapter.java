/*
 * Adapter that shows each family's name and head image in a list. Each row view is bound to its
 * family's "name" and "img" keypaths in CacheContainer, using the family key and the FAMILY_CACHE
 * type. Cache changes then refresh the row on the main thread. Bindings are keyed by the row view,
 * so a recycled row is unbound before it is rebound.
 */
package cn.galmeria.antilost;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.CacheValueChangedInterface;
import cn.galmeria.cache.FamilyCache;
import cn.galmeria.thread.ThreadDispatch;

import java.util.List;

public class FamilyAdapter extends BaseAdapter{
	
	private LayoutInflater inflator;
	private List<FamilyCache> list;
	private Context context;
	private int resource;
	
	public FamilyAdapter(Context context, List<FamilyCache> list, int resource) {
		super();
		this.context = context;
		this.list = list;
		this.resource = resource;
	}
	@Override
	public int getCount() {
		// Expects a non-null list; the caller keeps ownership and calls notifyDataSetChanged after
		// changing it.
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
			holder.name = (TextView) view
					.findViewById(R.id.family_item_name);
			holder.img = (ImageView) view
					.findViewById(R.id.family_item_img);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// The row view may be recycled, so drop its previous bindings
		CacheContainer.getInstance().unbind(view);
		// final so the callbacks below can capture it. They re-read the name and image from this
		// cache rather than using the newer value.
		final FamilyCache cache = (FamilyCache) getItem(position);
		holder.name.setText(cache.getName());
		holder.img.setImageDrawable(cache.getHeadDrawable());
		// The row view is the user object, so the callback finds its ViewHolder through the view
		// tag.
		CacheContainer.getInstance().bind(cache.getKey(), "name", view, CacheContainer.CacheType.FAMILY_CACHE, new CacheValueChangedInterface(){
			@Override
			public void valueChanged(final Object userInfo, Object older,
					Object newer) {
				ThreadDispatch.asyncMainThread(new Runnable(){
					public void run(){
						View view = (View) userInfo;
						ViewHolder holder = (ViewHolder) view.getTag();
						holder.name.setText(cache.getName());
					}
				});
			}});
		// Same as the name binding, but for the head image.
		CacheContainer.getInstance().bind(cache.getKey(), "img", view, CacheContainer.CacheType.FAMILY_CACHE, new CacheValueChangedInterface(){

			@Override
			public void valueChanged(final Object userInfo, Object older,
					Object newer) {
				ThreadDispatch.asyncMainThread(new Runnable(){
					public void run(){
						View view = (View) userInfo;
						ViewHolder holder = (ViewHolder) view.getTag();
						holder.img.setImageDrawable(cache.getHeadDrawable());
					}
				});
				
			}});
		return view;
	}

	private class ViewHolder {
		public TextView name;
		private ImageView img;
	}
}
