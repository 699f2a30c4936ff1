/*
 * Fills the rows of a device list from a list that the caller owns. Each row shows a device image,
 * a signal image, a name and a state line chosen from the lost, reported and ownership checks.
 * Rows are recycled: the ViewHolder is kept in the view's tag, and every time getView fills a row
 * it first unbinds the view from CacheContainer. It then binds six keys of the device's bluetooth
 * cache entry, with the view as the user. When one of those values changes later, its callback
 * posts to the main thread and updates that row through the holder in the tag.
 */
package cn.galmeria.antilost;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galmeria.bluetooth.BluetoothDataCache;
import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.CacheValueChangedInterface;
import cn.galmeria.cache.RelativeCache;
import cn.galmeria.manager.FamilyRelativeManager;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.UIApplication;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {


    /**
     * The list is not copied. The caller changes it and then calls notifyDataSetChanged, and
     * getCount and getItem read it directly.
     */
    private List<BluetoothDataCache> list;
    private Context context;
    private int resource;

    /**
     * Set from the context each time a new row view is inflated. It is only used inside getView.
     */
    private LayoutInflater inflator;

    public DeviceListAdapter(Context context,List<BluetoothDataCache> list,int resource){
        this.context = context;
        this.list = list;
        this.resource = resource;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable when the list is refilled.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A null view means no recycled row exists. The layout is inflated, its five children are
        // looked up once and the holder is stored in the tag. Both the recycle branch and every
        // cache callback read the holder back from that tag.
        if(view == null){
            viewHolder = new ViewHolder();
            inflator = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated without being attached to viewGroup. The list attaches the
            // returned view itself.
            view = inflator.inflate(resource, null);
            viewHolder.img = (ImageView)view.findViewById(R.id.device_list_img);
            viewHolder.name = (TextView)view.findViewById(R.id.device_list_text);
            viewHolder.nearby = (ImageView)view.findViewById(R.id.device_list_neayby);
            viewHolder.state = (TextView)view.findViewById(R.id.device_list_state);
            viewHolder.stateImg = (ImageView)view.findViewById(R.id.device_list_state_img);
            view.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // drop bindings left over from the item this recycled view showed before
        CacheContainer.getInstance().unbind(view);

        // The device is fetched after the old bindings are dropped, and it is captured as final so
        // that every callback below refers to this device.
        final BluetoothDataCache cache = (BluetoothDataCache)getItem(i);
        // Every row, recycled or new, shows the signal icon.
        viewHolder.nearby.setVisibility(View.VISIBLE);
        viewHolder.img.setImageDrawable(cache.getHeadDrawable());
        viewHolder.nearby.setImageDrawable(cache.getRSSIDrawable());
        // The owner is looked up in the relative cache by the device's owner id. It can be null,
        // and then the state line falls back to the family-shared text in place of an owner name.
        RelativeCache owner = (RelativeCache)CacheContainer.getInstance().getCache(cache.getOwner(), CacheContainer.CacheType.RELATIVE_CACHE);
        // The branches are checked in priority order: lost, then reported, then owned by another,
        // then mine, then unbound. Every branch sets the name colour, name, state icon visibility,
        // state colour and state text, so nothing from a recycled row's previous device is left
        // behind.
        if(cache.isLostDevice()){
            viewHolder.name.setTextColor(Color.BLACK);
            viewHolder.name.setText(cache.getName());
            viewHolder.stateImg.setVisibility(View.GONE);
            viewHolder.state.setTextColor(Color.BLACK);
            // A lost device that someone else shares gets the owner text added after the lost
            // state. Devices that are not shared by others show only the lost state.
            if(FamilyRelativeManager.getInstance().isBelongToOther(cache.getKey())) {
                String state;
                if (owner != null) {
                    state = "由 "+owner.getName()+" 共享";
                }else{
                    state = "由家庭共享";
                }
                // getText returns a CharSequence, and joining it with three spaces and the owner
                // text gives a plain String. For an owner found under the name X, the line reads
                // the lost state, three spaces, then the shared-by text with X in it.
                viewHolder.state.setText(context.getText(R.string.report_lost_state)+"   "+state);
            }else{
                viewHolder.state.setText(R.string.report_lost_state);
            }
        }else if(cache.isReport()){
            viewHolder.name.setTextColor(Color.BLACK);
            viewHolder.name.setText(cache.getName());
            viewHolder.stateImg.setVisibility(View.GONE);
            viewHolder.state.setTextColor(Color.BLACK);
            if(FamilyRelativeManager.getInstance().isBelongToOther(cache.getKey())) {
                String state;
                if (owner != null) {
                    state = "由 "+owner.getName()+" 共享";
                }else{
                    state = "由家庭共享";
                }
                // The same layout as the lost case, with the reported state text first and then
                // the owner text.
                viewHolder.state.setText(context.getText(R.string.report_report_state)+"   "+state);
            }else{
                viewHolder.state.setText(R.string.report_report_state);
            }
        }else if(FamilyRelativeManager.getInstance().isBelongToOther(cache.getKey())){
            viewHolder.name.setTextColor(Color.BLACK);
            viewHolder.name.setText(cache.getName());
            viewHolder.stateImg.setVisibility(View.GONE);
            viewHolder.state.setTextColor(Color.BLACK);
            if(owner != null) {
                String state = "由 "+owner.getName()+" 共享";
                viewHolder.state.setText(state);
            }else{
                viewHolder.state.setText("由家庭共享");
            }
        }else if(FamilyRelativeManager.getInstance().isBelongToMe(cache.getKey())){
            viewHolder.name.setTextColor(UIApplication.getContext().getResources().getColor(R.color.text_color));
            viewHolder.name.setText(cache.getName());
            viewHolder.stateImg.setVisibility(View.VISIBLE);
            viewHolder.state.setTextColor(UIApplication.getContext().getResources().getColor(R.color.text_color));
            if(cache.isShareToFamily()) {
                viewHolder.state.setText(R.string.has_shared);
            }else {
                viewHolder.state.setText(R.string.has_bind);
            }
        }else{
            viewHolder.name.setTextColor(Color.BLACK);
            viewHolder.name.setText(cache.getName());
            viewHolder.stateImg.setVisibility(View.GONE);
            viewHolder.state.setTextColor(Color.BLACK);
            viewHolder.state.setText(R.string.unbind);
        }

        // Binds the "img" value of this device's bluetooth cache entry to the row view. On a
        // change, the image is read again from the captured cache, not from newValue, on the main
        // thread.
        CacheContainer.getInstance().bind(cache.getKey(),"img",view,CacheContainer.CacheType.BLUETOOTH_CACHE,new CacheValueChangedInterface() {
            @Override
            public void valueChanged(final Object user, Object oldValue, Object newValue) {
                ThreadDispatch.asyncMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // user is the view passed to bind. The holder is taken from its tag, not
                        // from the enclosing variable, so the update lands on whatever holder that
                        // view currently carries.
                        View view = (View)user;
                        ViewHolder viewHolder = (ViewHolder)view.getTag();
                        viewHolder.img.setImageDrawable(cache.getHeadDrawable());
                    }
                });
            }
        });

        // A change to "name" resets only the name text. Colours and state are left to the status
        // and owner bindings.
        CacheContainer.getInstance().bind(cache.getKey(),"name",view,CacheContainer.CacheType.BLUETOOTH_CACHE,new CacheValueChangedInterface() {
            @Override
            public void valueChanged(final Object user, Object oldValue, Object newValue) {
                ThreadDispatch.asyncMainThread(new Runnable() {
                    @Override
                    public void run() {
                        View view = (View)user;
                        ViewHolder viewHolder = (ViewHolder)view.getTag();
                        viewHolder.name.setText(cache.getName());
                    }
                });
            }
        });

        // Unlike the other callbacks, this one uses newValue, because the shared state is taken
        // from the changed value itself.
        CacheContainer.getInstance().bind(cache.getKey(),"share",view,CacheContainer.CacheType.BLUETOOTH_CACHE,new CacheValueChangedInterface() {
            @Override
            public void valueChanged(final Object user, Object oldValue, final Object newValue) {
                ThreadDispatch.asyncMainThread(new Runnable() {
                    @Override
                    public void run() {
                        View view = (View)user;
                        ViewHolder viewHolder = (ViewHolder)view.getTag();
                        // A share value of "1" means shared, any other value has_bind. Only my
                        // own devices show it; the lost, reported and other states stay.
                        if(cache.isLostDevice() || cache.isReport() || FamilyRelativeManager.getInstance().isBelongToOther(cache.getKey())
                                || !FamilyRelativeManager.getInstance().isBelongToMe(cache.getKey())){
                            // Any device that getView would not have placed in the "mine" branch
                            // keeps the text its own branch set.
                            return;
                        }
                        // A null newValue also fails this check and shows has_bind.
                        if("1".equals(newValue)){
                            viewHolder.state.setText(R.string.has_shared);
                        }else{
                            viewHolder.state.setText(R.string.has_bind);
                        }
                    }
                });
            }
        });

        // A change to "rssi" swaps only the signal drawable, which is read again from the cache.
        CacheContainer.getInstance().bind(cache.getKey(),"rssi",view,CacheContainer.CacheType.BLUETOOTH_CACHE,new CacheValueChangedInterface() {
            @Override
            public void valueChanged(final Object user, Object oldValue, Object newValue) {
                ThreadDispatch.asyncMainThread(new Runnable() {
                    @Override
                    public void run() {
                        View view = (View)user;
                        ViewHolder viewHolder = (ViewHolder)view.getTag();
                        viewHolder.nearby.setImageDrawable(cache.getRSSIDrawable());
                    }
                });
            }
        });

        // A status change can move a device between lost, reported and the ownership states, so
        // the whole state choice from getView is run again with the same branch order.
        CacheContainer.getInstance().bind(cache.getKey(),"status",view,CacheContainer.CacheType.BLUETOOTH_CACHE,new CacheValueChangedInterface() {
            @Override
            public void valueChanged(final Object user, Object oldValue, Object newValue) {
                ThreadDispatch.asyncMainThread(new Runnable() {
                    @Override
                    public void run() {
                        View view = (View)user;
                        ViewHolder viewHolder = (ViewHolder)view.getTag();
                        // The owner is looked up again when the change happens, so the name shown
                        // is the current one and not the one from when the row was built.
                        RelativeCache owner = (RelativeCache)CacheContainer.getInstance().getCache(cache.getOwner(), CacheContainer.CacheType.RELATIVE_CACHE);
                        // The branches mirror getView exactly. When editing the state rules,
                        // getView and the status and owner callbacks all need the same change to
                        // stay consistent.
                        if(cache.isLostDevice()){
                            viewHolder.name.setTextColor(Color.BLACK);
                            viewHolder.name.setText(cache.getName());
                            viewHolder.stateImg.setVisibility(View.GONE);
                            viewHolder.state.setTextColor(Color.BLACK);
                            if(FamilyRelativeManager.getInstance().isBelongToOther(cache.getKey())) {
                                String state;
                                if (owner != null) {
                                    state = "由 "+owner.getName()+" 共享";
                                }else{
                                    state = "由家庭共享";
                                }
                                viewHolder.state.setText(context.getText(R.string.report_lost_state)+"   "+state);
                            }else{
                                viewHolder.state.setText(R.string.report_lost_state);
                            }
                        }else if(cache.isReport()){
                            viewHolder.name.setTextColor(Color.BLACK);
                            viewHolder.name.setText(cache.getName());
                            viewHolder.stateImg.setVisibility(View.GONE);
                            viewHolder.state.setTextColor(Color.BLACK);
                            if(FamilyRelativeManager.getInstance().isBelongToOther(cache.getKey())) {
                                String state;
                                if (owner != null) {
                                    state = "由 "+owner.getName()+" 共享";
                                }else{
                                    state = "由家庭共享";
                                }
                                viewHolder.state.setText(context.getText(R.string.report_report_state)+"   "+state);
                            }else{
                                viewHolder.state.setText(R.string.report_report_state);
                            }
                        }else if(FamilyRelativeManager.getInstance().isBelongToOther(cache.getKey())){
                            viewHolder.name.setTextColor(Color.BLACK);
                            viewHolder.name.setText(cache.getName());
                            viewHolder.stateImg.setVisibility(View.GONE);
                            viewHolder.state.setTextColor(Color.BLACK);
                            if(owner != null) {
                                String state = "由 "+owner.getName()+" 共享";
                                viewHolder.state.setText(state);
                            }else{
                                viewHolder.state.setText("由家庭共享");
                            }
                        }else if(FamilyRelativeManager.getInstance().isBelongToMe(cache.getKey())){
                            viewHolder.name.setTextColor(UIApplication.getContext().getResources().getColor(R.color.text_color));
                            viewHolder.name.setText(cache.getName());
                            viewHolder.stateImg.setVisibility(View.VISIBLE);
                            viewHolder.state.setTextColor(UIApplication.getContext().getResources().getColor(R.color.text_color));
                            if(cache.isShareToFamily()) {
                                viewHolder.state.setText(R.string.has_shared);
                            }else {
                                viewHolder.state.setText(R.string.has_bind);
                            }
                        }else{
                            viewHolder.name.setTextColor(Color.BLACK);
                            viewHolder.name.setText(cache.getName());
                            viewHolder.stateImg.setVisibility(View.GONE);
                            viewHolder.state.setTextColor(Color.BLACK);
                            viewHolder.state.setText(R.string.unbind);
                        }
                    }
                });
            }
        });


        // A change of owner can turn a device from mine into another person's, or into unbound,
        // and it changes the owner name in the shared-by text. So the full state choice runs again
        // here as well.
        CacheContainer.getInstance().bind(cache.getKey(),"owner",view,CacheContainer.CacheType.BLUETOOTH_CACHE,new CacheValueChangedInterface() {
            @Override
            public void valueChanged(final Object user, Object oldValue, Object newValue) {
                ThreadDispatch.asyncMainThread(new Runnable() {
                    @Override
                    public void run() {
                        View view = (View)user;
                        ViewHolder viewHolder = (ViewHolder)view.getTag();
                        // The owner is read from the relative cache using the device's new owner
                        // id. It is null when that person is not cached, which leads to the family
                        // fallback text.
                        RelativeCache owner = (RelativeCache)CacheContainer.getInstance().getCache(cache.getOwner(), CacheContainer.CacheType.RELATIVE_CACHE);

                        // The same priority order as getView and the status callback: lost,
                        // reported, other person's, mine, unbound.
                        if(cache.isLostDevice()){
                            viewHolder.name.setTextColor(Color.BLACK);
                            viewHolder.name.setText(cache.getName());
                            viewHolder.stateImg.setVisibility(View.GONE);
                            viewHolder.state.setTextColor(Color.BLACK);
                            if(FamilyRelativeManager.getInstance().isBelongToOther(cache.getKey())) {
                                String state;
                                if (owner != null) {
                                    state = "由 "+owner.getName()+" 共享";
                                }else{
                                    state = "由家庭共享";
                                }
                                viewHolder.state.setText(context.getText(R.string.report_lost_state)+"   "+state);
                            }else{
                                viewHolder.state.setText(R.string.report_lost_state);
                            }
                        }else if(cache.isReport()){
                            viewHolder.name.setTextColor(Color.BLACK);
                            viewHolder.name.setText(cache.getName());
                            viewHolder.stateImg.setVisibility(View.GONE);
                            viewHolder.state.setTextColor(Color.BLACK);
                            if(FamilyRelativeManager.getInstance().isBelongToOther(cache.getKey())) {
                                String state;
                                if (owner != null) {
                                    state = "由 "+owner.getName()+" 共享";
                                }else{
                                    state = "由家庭共享";
                                }
                                viewHolder.state.setText(context.getText(R.string.report_report_state)+"   "+state);
                            }else{
                                viewHolder.state.setText(R.string.report_report_state);
                            }
                        }else if(FamilyRelativeManager.getInstance().isBelongToOther(cache.getKey())){
                            viewHolder.name.setTextColor(Color.BLACK);
                            viewHolder.name.setText(cache.getName());
                            viewHolder.stateImg.setVisibility(View.GONE);
                            viewHolder.state.setTextColor(Color.BLACK);
                            if(owner != null) {
                                String state = "由 "+owner.getName()+" 共享";
                                viewHolder.state.setText(state);
                            }else{
                                viewHolder.state.setText("由家庭共享");
                            }
                        }else if(FamilyRelativeManager.getInstance().isBelongToMe(cache.getKey())){
                            viewHolder.name.setTextColor(UIApplication.getContext().getResources().getColor(R.color.text_color));
                            viewHolder.name.setText(cache.getName());
                            viewHolder.stateImg.setVisibility(View.VISIBLE);
                            viewHolder.state.setTextColor(UIApplication.getContext().getResources().getColor(R.color.text_color));
                            if(cache.isShareToFamily()) {
                                viewHolder.state.setText(R.string.has_shared);
                            }else {
                                viewHolder.state.setText(R.string.has_bind);
                            }
                        }else{
                            viewHolder.name.setTextColor(Color.BLACK);
                            viewHolder.name.setText(cache.getName());
                            viewHolder.stateImg.setVisibility(View.GONE);
                            viewHolder.state.setTextColor(Color.BLACK);
                            viewHolder.state.setText(R.string.unbind);
                        }
                    }
                });
            }
        });

        // The view is returned with all six bindings in place. They stay active until the view is
        // recycled and unbound at the start of the next getView call.
        return view;
    }

    /**
     * Holds the five child views found once per inflated row. It is stored in the row's tag for
     * reuse by getView and the cache callbacks.
     */
    private class ViewHolder {
        public ImageView img;
        public TextView name;
        public ImageView nearby;
        public ImageView stateImg;
        public TextView state;
    }
}
