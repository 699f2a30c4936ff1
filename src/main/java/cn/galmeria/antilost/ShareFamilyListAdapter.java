/*
 * Backs the relatives list: each row shows a relative's head image and a switch labelled with the
 * name, checked when that relative's location sharing is on. Toggling a switch calls
 * ChildrenManager.setShare2Family with the new state and that row's relative. Rows reuse views
 * through a ViewHolder stored as the view's tag. The list is held by reference, so the caller's
 * additions show after notifyDataSetChanged.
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

import cn.galmeria.cache.RelativeCache;
import cn.galmeria.manager.ChildrenManager;

import java.util.ArrayList;
import java.util.List;

public class ShareFamilyListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflator;
    /**
     * The initial empty list is replaced by the constructor argument.
     */
    private List<RelativeCache> list = new ArrayList<RelativeCache>();
    private int layout;

    public ShareFamilyListAdapter(Context context, List<RelativeCache> list, int layout) {
        this.context = context;
        this.list = list;
        this.layout = layout;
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
        // The position is used as the id, so ids follow list order and shift when items are
        // inserted or removed.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // A view is inflated only when no recycled one is offered, and the holder caches both
        // child views so later calls skip findViewById.
        if(convertView == null) {
            holder = new ViewHolder();
            inflator = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the row layout's parent-dependent layout params
            // are not applied.
            convertView = inflator.inflate(layout, null);

            holder.img = (ImageView)convertView.findViewById(R.id.share_family_item_head);
            holder.content = (Switch)convertView.findViewById(R.id.share_family_item_switch);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Declared final so the new listener captures this row's relative; a recycled view gets a
        // fresh listener bound to its new relative.
        final RelativeCache cache = list.get(i);
        holder.img.setImageDrawable(cache.getHeadDrawable());
        holder.content.setText(cache.getName());
        // The old listener is dropped before the shown state is set, so no share call goes out.
        holder.content.setOnCheckedChangeListener(null);
        holder.content.setChecked(cache.isShareLocation());
        holder.content.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ChildrenManager.getInstance().setShare2Family(b, cache);
            }
        });
        return convertView;
    }

    class ViewHolder {
        public ImageView img;
        public Switch content;
    }
}
