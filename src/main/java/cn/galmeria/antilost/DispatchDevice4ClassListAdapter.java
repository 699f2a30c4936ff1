/*
 * Shows one row per student (name and head image) with an icon that tells whether a device has
 * been dispatched to them. Each row view is bound to its DispatchDeviceModel's "hasDispatched" and
 * "isActive" keypaths. Changes to those values then update the icon, or flash the row, on the main
 * thread. The row view is passed as the binding's user object, so the callbacks find the row's
 * ViewHolder through the view tag instead of capturing the holder.
 */
package cn.galmeria.antilost;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galmeria.cache.CacheValueChangedInterface;
import cn.galmeria.thread.ThreadDispatch;

import java.util.List;

public class DispatchDevice4ClassListAdapter extends BaseAdapter{

	private LayoutInflater inflator;
	private List<DispatchDeviceModel> list;
	private Context context;
	private int layout;

	public DispatchDevice4ClassListAdapter(Context context,
			List<DispatchDeviceModel> list,  int layout) {
		super();
		this.context = context;
		this.list = list;
		this.layout = layout;
	}
	@Override
	public int getCount() {
		// A null list is shown as an empty list instead of failing.
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list != null ? list.get(position) : null;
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
			// The inflater is only fetched when a new row has to be built; recycled rows reuse the
			// holder stored in the tag.
			inflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflator
					.inflate(layout,
							null);
			holder.name = (TextView) view
					.findViewById(R.id.dispatch_device_4_class_name);
			holder.head = (ImageView) view
					.findViewById(R.id.dispatch_device_4_class_head);
			holder.active = (ImageView) view
					.findViewById(R.id.dispatch_device_4_class_active);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// The model is read from the list directly, which assumes position is in range for the
		// current list.
		DispatchDeviceModel dispatch = list.get(position);
		holder.name.setText(dispatch.getName());
		holder.head.setImageDrawable(dispatch.getHeadDrawable());
		// The row view may be recycled, so drop its bindings to other models first
		unbind(view);
		// The icon shows the current state; the hasDispatched callback follows later changes.
		holder.active.setImageResource(dispatch.isHasDispatched() ? R.drawable.dispatch : R.drawable.undispatch);
		// The callback can run on a non-UI thread, so it only posts work to the main thread. It
		// uses the view handed back as user, so it updates whichever row is bound at the time.
		dispatch.bind("hasDispatched", view, new CacheValueChangedInterface() {
			
			@Override
			public void valueChanged(final Object user, Object older, final Object newer) {
				ThreadDispatch.asyncMainThread(new Runnable() {
					public void run() {
						View view = (View) user;
						ViewHolder holder = (ViewHolder) view.getTag();
						holder.active.setImageResource((Boolean) newer ? R.drawable.dispatch
								: R.drawable.undispatch);
						
					}
				});
			}
		});
		dispatch.bind("isActive", view, new CacheValueChangedInterface() {
			
			@Override
			public void valueChanged(final Object user, Object older, final Object newer) {
				ThreadDispatch.asyncMainThread(new Runnable() {
					public void run() {
						final View view = (View) user;
						// Only a change to true starts a flash; a change back to false leaves the
						// row as it is.
						if ((Boolean)newer){
							// Flash the row yellow, then fade back to white
							ObjectAnimator colorFade = ObjectAnimator.ofInt(view, "backgroundColor",
									0xffffff00);
							// With 250 ms per run and a repeat count of 5, the animation runs 6
							// times, about 1.5 s, before onAnimationEnd starts the 200 ms fade to
							// white.
							colorFade.setDuration(250);
							colorFade.setRepeatCount(5);
							colorFade.addListener(new Animator.AnimatorListener(){

								@Override
								public void onAnimationCancel(Animator animation) {
									
								}

								@Override
								public void onAnimationEnd(Animator animation) {
									ObjectAnimator colorFade1 = ObjectAnimator.ofInt(view, "backgroundColor",
											0xffffffff);
									colorFade1.setDuration(200);
									colorFade1.start();
									
								}

								@Override
								public void onAnimationRepeat(Animator animation) {
									
								}

								@Override
								public void onAnimationStart(Animator animation) {
									
								}
								
							});
							colorFade.start();
						}
						
						
					}
				});
			}
		});
		return view;
	}

	private class ViewHolder {
		private ImageView head;
		private TextView name;
		private ImageView active;
	}
	/**
	 * The row could have been bound to any model it showed before, so every model in the list is
	 * told to unbind it. This costs one call per list entry on each getView.
	 */
	private void unbind(View view){
		for (DispatchDeviceModel dispatch : list){
			dispatch.unbind(view);
		}
	}
}
