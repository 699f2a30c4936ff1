/*
 * Builds the rows of a pinned-header list that mixes Bluetooth device entries and family-relative
 * entries, picking the layout from the runtime type of the inherited currentData. getView first
 * asks the superclass for a view and only builds a row itself when that call returns null. It then
 * drops the recycled view's old cache bindings and any warning animation. Each row is bound by
 * item key to fields in CacheContainer, so later cache changes redraw it through main-thread
 * callbacks that find the holder via the view's tag. not_begin_state picks between a monitor/share
 * display and an activity-safety warning display, and animMap tracks the flashing animators so
 * they can be cancelled.
 */
package cn.galmeria.antilost;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.CacheValueChangedInterface;
import cn.galmeria.cache.RelativeCache;
import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.FamilyRelativeManager;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.CircleImageView;
import cn.galmeria.ui.PinnedHeaderListAdapter;
import cn.galmeria.ui.SwipeMenuLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityListAdapter extends PinnedHeaderListAdapter {
    /**
     * When false (the default), device rows hide the monitor icon and show activity safety through
     * the background color. When true, they show the monitor icon and share/bind text instead.
     */
    private boolean not_begin_state;
    /**
     * Holds a color resource id, not an ARGB value, so it is always applied with
     * setBackgroundResource.
     */
    private int oriItemColor;
    /**
     * Cached child views of a device row, stored as the row's tag. The cache callbacks cast
     * getTag() back to this type, so the tag must stay a DeviceViewHolder for as long as device
     * bindings exist on the view.
     */
    private class DeviceViewHolder{
        public TextView name;
        public ImageView img;
        public ImageView bind;
        public View background;
        public TextView state;
        public ImageView rssi;
    }
    /**
     * Cached child views of a family row, kept as the row's tag the same way as DeviceViewHolder.
     */
    private class FamilyViewHolder{
        public ImageView img;
        public View background;
        public TextView name;
        public ImageView bind;
    }
    /**
     * Maps a row's content view to its running flashing animator. setWarning(true) adds an entry
     * and setWarning(false) cancels and removes it.
     */
    Map<View , ObjectAnimator> animMap = new HashMap<View , ObjectAnimator>();

    public ActivityListAdapter(Context context, List<String> groupName) {
        super(context, groupName);
        oriItemColor = R.color.control_background;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null view from the superclass is returned unchanged; only a null result makes this
        // method build an item row.
        View view = super.getView(position, convertView, parent);
        // Runs before any rebinding so a recycled view stops getting updates for the item it
        // showed before. Otherwise its old callbacks would keep writing that item's data into the
        // reused row.
        CacheContainer.getInstance().unbind(convertView);
        if(view == null){
            if(convertView != null){
                // Stops any flashing left on the recycled view by its previous item and restores
                // the normal background.
                setWarning(convertView , false);
            }
            if(currentData instanceof BluetoothDataCache){
                DeviceViewHolder holder = new DeviceViewHolder();
                // A new layout is inflated when there is no view, no tag, or the tag is a
                // FamilyViewHolder, because a family row cannot be reused for a device.
                if(convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof  DeviceViewHolder)){
                    convertView = inflator.inflate(R.layout.begin_activity_device_item , null);
                    holder.img = (ImageView)convertView.findViewById(R.id.begin_activity_device_img);
                    holder.name = (TextView)convertView.findViewById(R.id.begin_activity_device_text);
                    holder.bind = (ImageView)convertView.findViewById(R.id.begin_activity_device_monitor);
                    holder.background = convertView.findViewById(R.id.begin_activity_device_layout);
                    holder.state = (TextView)convertView.findViewById(R.id.begin_activity_device_state);
                    holder.rssi = (ImageView)convertView.findViewById(R.id.begin_activity_device_rssi);
                    convertView.setTag(holder);
                }else{
                    holder = (DeviceViewHolder) convertView.getTag();
                }
                // Device rows never carry the owner highlight, so it is cleared on every bind.
                if(holder.img instanceof  CircleImageView){
                    CircleImageView circleImg = (CircleImageView)(holder.img);
                    setOwner(circleImg , false);
                }
                // Final so the callbacks below can read current values from this cache object
                // rather than relying on their newer argument.
                final BluetoothDataCache bleCache = (BluetoothDataCache)currentData;


                holder.name.setText(bleCache.getName());
                if(not_begin_state){
                    holder.bind.setVisibility((bleCache.isMonitor())?View.VISIBLE:View.INVISIBLE);
                    convertView.setBackgroundResource(oriItemColor);
                    // The state text follows a fixed order. A device of mine shows shared or
                    // bound. Otherwise, if its owner is a known relative, the text is built around
                    // that relative's name. Otherwise the default share-state string is shown. The
                    // status callback below repeats this exact logic.
                    if(FamilyRelativeManager.getInstance().isBelongToMe(bleCache.getKey())){
                        if(bleCache.isShareToFamily()){
                            holder.state.setText(R.string.has_shared);
                        }else{
                            holder.state.setText(R.string.has_bind);
                        }
                    }else if(CacheContainer.getInstance().contians(bleCache.getOwner() , CacheContainer.CacheType.RELATIVE_CACHE)){
                        RelativeCache tmpRelativeCache = (RelativeCache) CacheContainer.getInstance().getCache(bleCache.getOwner() , CacheContainer.CacheType.RELATIVE_CACHE);
                        holder.state.setText("由 "+tmpRelativeCache.getName() +" 共享");
                    }else{
                        holder.state.setText(R.string.device_share_state);
                    }
                    //begin bind
                    CacheContainer.getInstance().bind(bleCache.getKey() , "monitor" , convertView , CacheContainer.CacheType.BLUETOOTH_CACHE , new CacheValueChangedInterface() {
                        @Override
                        public void valueChanged(Object user, Object older, final Object newer) {
                            // The UI is only touched from the main thread. The row comes from the
                            // user argument, which is the view passed to bind, and its holder is
                            // read from the tag when the runnable runs.
                            ThreadDispatch.asyncMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    View view = (View)user;
                                    DeviceViewHolder tHolder = (DeviceViewHolder)view.getTag();
                                    // newer must be a non-null Boolean, since it is cast and
                                    // unboxed here.
                                    if((Boolean)newer){
                                        tHolder.bind.setVisibility(View.VISIBLE);
                                    }else{
                                        tHolder.bind.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        }
                    });
                    // The newer value is ignored. The signal icon is always rebuilt from
                    // bleCache.getRSSIDrawable().
                    CacheContainer.getInstance().bind(bleCache.getKey() , "rssi" , convertView , CacheContainer.CacheType.BLUETOOTH_CACHE , new CacheValueChangedInterface() {
                        @Override
                        public void valueChanged(Object user, Object older, Object newer) {
                            ThreadDispatch.asyncMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    View view = (View) user;
                                    DeviceViewHolder tHolder = (DeviceViewHolder) view.getTag();
                                    tHolder.rssi.setImageDrawable(bleCache.getRSSIDrawable());
                                }
                            });
                        }
                    });
                    //end bind
                }else{
                    // In the safety mode the monitor icon is always hidden. The background starts
                    // as normal or solid red, depending on whether the device is activity-safe at
                    // bind time.
                    holder.bind.setVisibility(View.INVISIBLE);
                    if(bleCache.isActivitySafe()){
                        convertView.setBackgroundResource(oriItemColor);
                    }else{
                        // The initial unsafe state is a steady red with no animator. Flashing only
                        // starts when the activitySafe value changes later.
                        setWarningState(convertView);
                    }
                    // begin bind
                    CacheContainer.getInstance().bind(bleCache.getKey(), "activitySafe", convertView, CacheContainer.CacheType.BLUETOOTH_CACHE, new CacheValueChangedInterface() {
                        @Override
                        public void valueChanged(Object user, Object older, Object newer) {
                            final View tagUser = (View) user;
                            // A change with no previous value is ignored, so the state set at bind
                            // time stays. Only a real transition starts the flashing (false) or
                            // stops it (true).
                            if (older != null) {
                                if ((Boolean) newer) {
                                    ThreadDispatch.asyncMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setWarning(tagUser, false);
                                        }
                                    });
                                } else {
                                    ThreadDispatch.asyncMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setWarning(tagUser, true);
                                        }
                                    });
                                }
                            }
                        }
                    });
                    // The same signal-icon binding as in the monitor branch, so RSSI updates are
                    // wired up in both modes.
                    CacheContainer.getInstance().bind(bleCache.getKey(), "rssi", convertView, CacheContainer.CacheType.BLUETOOTH_CACHE, new CacheValueChangedInterface() {
                        @Override
                        public void valueChanged(Object user, Object older, Object newer) {
                            ThreadDispatch.asyncMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    View view = (View) user;
                                    DeviceViewHolder tHolder = (DeviceViewHolder) view.getTag();
                                    tHolder.rssi.setImageDrawable(bleCache.getRSSIDrawable());
                                }
                            });
                        }
                    });
                    //end bind
                }
                // The name, share, img and status bindings below are registered in both modes.
                CacheContainer.getInstance().bind(bleCache.getKey(), "name", convertView, CacheContainer.CacheType.BLUETOOTH_CACHE, new CacheValueChangedInterface() {
                    @Override
                    public void valueChanged(Object user, Object older, Object newer) {
                        ThreadDispatch.asyncMainThread(new Runnable() {
                            @Override
                            public void run() {
                                View view = (View)user;
                                DeviceViewHolder tHolder = (DeviceViewHolder)view.getTag();
                                tHolder.name.setText(bleCache.getName());
                            }
                        });
                    }
                });
                //begin bind
                CacheContainer.getInstance().bind(bleCache.getKey(), "share", convertView, CacheContainer.CacheType.BLUETOOTH_CACHE, new CacheValueChangedInterface() {
                    @Override
                    public void valueChanged(Object user, Object older, Object newer) {
                        ThreadDispatch.asyncMainThread(new Runnable() {
                            @Override
                            public void run() {
                                View view = (View) user;
                                DeviceViewHolder tHolder = (DeviceViewHolder) view.getTag();
                                // Share is compared as the string "1". Any other value, null
                                // included, shows the bound state. Only my own devices show it.
                                if (!FamilyRelativeManager.getInstance().isBelongToMe(bleCache.getKey())) {
                                    return;
                                }
                                if ("1".equals(newer)) {
                                    tHolder.state.setText(R.string.has_shared);
                                } else {
                                    tHolder.state.setText(R.string.has_bind);
                                }
                            }
                        });
                    }
                });
                // On an img change the avatar is reloaded from bleCache.getHeadDrawable() rather
                // than from newer.
                CacheContainer.getInstance().bind(bleCache.getKey() , "img" , convertView , CacheContainer.CacheType.BLUETOOTH_CACHE , new CacheValueChangedInterface() {
                    @Override
                    public void valueChanged(Object user, Object older, Object newer) {
                        ThreadDispatch.asyncMainThread(new Runnable() {
                            @Override
                            public void run() {
                                View view = (View)user;
                                DeviceViewHolder tHolder = (DeviceViewHolder)view.getTag();
                                tHolder.img.setImageDrawable(bleCache.getHeadDrawable());
                            }
                        });
                    }
                });
                //end bind
                //begin bind
                CacheContainer.getInstance().bind(bleCache.getKey(), "status", convertView, CacheContainer.CacheType.BLUETOOTH_CACHE, new CacheValueChangedInterface() {
                    @Override
                    public void valueChanged(Object user, Object older, Object newer) {
                        ThreadDispatch.asyncMainThread(new Runnable() {
                            @Override
                            public void run() {
                                View view = (View) user;
                                DeviceViewHolder tHolder = (DeviceViewHolder) view.getTag();
                                // Recomputes the state text with the same three-way rule used at
                                // bind time, so a change of status or ownership updates the label.
                                if(FamilyRelativeManager.getInstance().isBelongToMe(bleCache.getKey())){
                                    if(bleCache.isShareToFamily()){
                                        tHolder.state.setText(R.string.has_shared);
                                    }else{
                                        tHolder.state.setText(R.string.has_bind);
                                    }
                                }else if(CacheContainer.getInstance().contians(bleCache.getOwner() , CacheContainer.CacheType.RELATIVE_CACHE)){
                                    RelativeCache tmpRelativeCache = (RelativeCache) CacheContainer.getInstance().getCache(bleCache.getOwner() , CacheContainer.CacheType.RELATIVE_CACHE);
                                    tHolder.state.setText("由 "+tmpRelativeCache.getName() +" 共享");
                                }else{
                                    tHolder.state.setText(R.string.device_share_state);
                                }
                            }
                        });
                    }
                });
            }else if (currentData instanceof RelativeCache){
                // Family rows follow the same pattern, bound to RELATIVE_CACHE by the relative's
                // key.
                FamilyViewHolder holder = new FamilyViewHolder();
                RelativeCache relativeCache;
                // A new layout is inflated unless the reused view already carries a
                // FamilyViewHolder tag.
                if(convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof FamilyViewHolder)){
                    convertView = inflator.inflate(R.layout.begin_activity_family_item , null);
                    holder.img = (ImageView)convertView.findViewById(R.id.begin_activity_family_img);
                    holder.name = (TextView)convertView.findViewById(R.id.begin_activity_family_text);
                    holder.bind = (ImageView)convertView.findViewById(R.id.begin_activity_family_monitor);
                    convertView.setTag(holder);
                }else{
                    holder = (FamilyViewHolder) convertView.getTag();
                }
                // Family rows never flash; this cancels any tracked animator and restores the
                // normal background.
                setWarning(convertView , false);
                relativeCache = (RelativeCache)currentData;
                if(holder.img instanceof  CircleImageView){
                    CircleImageView circleImg = (CircleImageView)(holder.img);
                    // The avatar border is highlighted only for the relative that isActivityOwner
                    // reports for this key.
                    if(FamilyRelativeManager.getInstance().isActivityOwner(relativeCache.getKey())){
                        setOwner(circleImg , true);
                    }else {
                        setOwner(circleImg , false);
                    }
                }
                holder.name.setText(relativeCache.getName());
                // The monitor icon and its binding exist only in not_begin_state. In the other
                // mode the icon is hidden and no monitor binding is made.
                if(not_begin_state){
                    convertView.setBackgroundResource(oriItemColor);
                    holder.bind.setVisibility((relativeCache.isMonitor()) ? View.VISIBLE : View.INVISIBLE);
                    //begin bind
                    CacheContainer.getInstance().bind(relativeCache.getKey() , "monitor" , convertView , CacheContainer.CacheType.RELATIVE_CACHE , new CacheValueChangedInterface() {
                        @Override
                        public void valueChanged(Object user, Object older, Object newer) {
                            ThreadDispatch.asyncMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    View view = (View)user;
                                    FamilyViewHolder tHolder = (FamilyViewHolder)view.getTag();
                                    if((Boolean)newer){
                                        tHolder.bind.setVisibility(View.VISIBLE);
                                    }else{
                                        tHolder.bind.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        }
                    });
                    //end bind
                }else{
                    holder.bind.setVisibility(View.INVISIBLE);
                }
                //begin bind
                CacheContainer.getInstance().bind(relativeCache.getKey() , "name" , convertView , CacheContainer.CacheType.RELATIVE_CACHE , new CacheValueChangedInterface() {
                    @Override
                    public void valueChanged(Object user, Object older, Object newer) {
                        ThreadDispatch.asyncMainThread(new Runnable() {
                            @Override
                            public void run() {
                                View view = (View)user;
                                FamilyViewHolder tHolder = (FamilyViewHolder)view.getTag();
                                tHolder.name.setText(relativeCache.getName());
                            }
                        });
                    }
                });
                CacheContainer.getInstance().bind(relativeCache.getKey() , "head" , convertView , CacheContainer.CacheType.RELATIVE_CACHE , new CacheValueChangedInterface() {
                    @Override
                    public void valueChanged(Object user, Object older, Object newer) {
                        ThreadDispatch.asyncMainThread(new Runnable() {
                            @Override
                            public void run() {
                                View view = (View) user;
                                FamilyViewHolder tHolder = (FamilyViewHolder) view.getTag();
                                // The head change reloads the avatar from
                                // relativeCache.getHeadDrawable() rather than from newer.
                                tHolder.img.setImageDrawable(relativeCache.getHeadDrawable());
                            }
                        });
                    }
                });
                //end bind
            }else{
                // Any other item type is only logged. convertView is then returned as given, which
                // may be null.
                LogWarpper.LogE("出现第三种情况，" + currentData);
            }
            // The built row becomes the result.
            view = convertView;
        }
        return view;
    }

    /**
     * Rows already on screen keep their mode until getView builds them again.
     */
    public void setNot_begin_state(boolean not_begin_state) {
        this.not_begin_state = not_begin_state;
    }

    /**
     * Starts or stops the flashing warning on a row's background. For example, warn=true animates
     * backgroundColor through four ARGB colors over 1500 ms, repeating forever and reversing each
     * cycle. warn=false cancels the animator if one is tracked, then resets the background to
     * oriItemColor.
     */
    public void setWarning(View view , boolean warn){
        // For swipeable rows the color goes on the content view, which is also the key stored in
        // animMap.
        if(view instanceof SwipeMenuLayout){
            view = ((SwipeMenuLayout)view).getContentView();
        }
        final View tagView = view;
        if(warn){
            ObjectAnimator colorAnim = ObjectAnimator.ofInt(tagView, "backgroundColor", 0xffff0000, 0xff0000ff,0xff888888,0xff00ff00);
            colorAnim.setInterpolator(new DecelerateInterpolator() );
            colorAnim.setDuration(1500);
            colorAnim.setRepeatCount(ValueAnimator.INFINITE);
            colorAnim.setRepeatMode(ValueAnimator.REVERSE);
            // ArgbEvaluator blends each color channel separately. Without it the ints would be
            // interpolated as plain numbers and give meaningless colors.
            colorAnim.setEvaluator(new ArgbEvaluator());
            colorAnim.start();
            animMap.put(tagView , colorAnim);
        }else{
            if(animMap.containsKey(tagView)) {
                ObjectAnimator colorAnim = animMap.get(tagView);
                // Cancelling first matters, because a running animator would keep overwriting the
                // background reset below.
                colorAnim.cancel();
                animMap.remove(tagView);
            }
            tagView.setBackgroundResource(oriItemColor);
        }
    }

    /**
     * Paints a steady red with no animator and no animMap entry. A later setWarning(view, false)
     * still clears it, because that call always resets the background.
     */
    public void setWarningState(View view){
        if(view instanceof SwipeMenuLayout){
            view = ((SwipeMenuLayout)view).getContentView();
        }
        view.setBackgroundColor(0xffff0000);
    }

    /**
     * A null image is ignored. Otherwise the border highlight is turned on or off to match owner.
     */
    public void setOwner(CircleImageView circleImg , boolean owner){
        if(circleImg != null){
            if(owner){
                circleImg.setBorderHighlight();
            }else {
                circleImg.clearBorderHighlight();
            }
        }
    }
}
