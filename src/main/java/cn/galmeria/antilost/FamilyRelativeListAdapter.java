/*
 * Adapts a list of family members to rows that show a round head image and a name label, with the
 * family owner's image border highlighted. The constructor keeps the list it is given, so the
 * owning screen changes that list and calls notifyDataSetChanged to refresh. setFamilyID must
 * supply the family key for the owner check.
 */
package cn.galmeria.antilost;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.galmeria.cache.RelativeCache;
import cn.galmeria.manager.FamilyRelativeManager;
import cn.galmeria.ui.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class FamilyRelativeListAdapter extends BaseAdapter {

    /**
     * The empty initial list is replaced by the constructor argument.
     */
    private List<RelativeCache> list = new ArrayList<>();
    private Context context;
    private LayoutInflater inflator;
    private int layout;
    private String familyID;

    public FamilyRelativeListAdapter(Context context, List<RelativeCache> list, int layout) {
        this.context = context;
        this.list = list;
        this.layout = layout;
    }

    public void setFamilyID(String id) {
        this.familyID = id;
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
        // Ids are just positions, so a row's id shifts when earlier rows are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A new view and holder are built only when no view is offered to reuse; reused views keep
        // their holder in the view tag.
        if (convertView == null) {
            holder = new ViewHolder();
            inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflator.inflate(layout, null);
            holder.img = (CircleImageView) convertView.findViewById(R.id.family_relative_list_item_head);
            holder.content = (TextView) convertView.findViewById(R.id.family_relative_list_item_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RelativeCache relativeCache = list.get(position);
        holder.img.setImageDrawable(relativeCache.getHeadDrawable());
        // Both branches set the border state explicitly, because a reused view may still carry the
        // previous row's highlight.
        if (FamilyRelativeManager.getInstance().isFamilyOwner(familyID, relativeCache.getKey())) {
            holder.img.setBorderHighlight();
        } else {
            holder.img.clearBorderHighlight();
        }
        // The phone is added in parentheses only when the name is not the default one; for
        // example, name X and phone 123 give X(123).
        if(relativeCache.isDefaultName()){
            holder.content.setText(relativeCache.getName());
        }else{
            holder.content.setText(relativeCache.getName() + "(" + relativeCache.getPhone() + ")");
        }
        return convertView;
    }

    class ViewHolder {
        public CircleImageView img;
        public TextView content;
    }
}
