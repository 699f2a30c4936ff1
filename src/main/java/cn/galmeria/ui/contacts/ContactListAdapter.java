/*
 * Shows contact items in a list, sorted once when the adapter is built. getView reuses a recycled
 * row or inflates one from the given layout, then hands it to populateDataForRow, which subclasses
 * override to fill their own layouts.
 */
package cn.galmeria.ui.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/****************************************************************************************
 * @ClassNname ContactListAdapter
 * 联系人列表的Adapter：条目按索引字母排序（ContactItemComparator），每行用resource布局，
 * 由populateDataForRow填入该行的数据
 */
public class ContactListAdapter extends ArrayAdapter<ContactItemInterface> {
    private int resource;

    /**
     * The list is sorted in place and then shown as it is.
     */
    public ContactListAdapter(Context context, int resource, List<ContactItemInterface> items) {
        super(context, resource, items);
        this.resource = resource;
        // Sorts the caller's list in place, so its order changes for the caller too; items added
        // later through add() are not re-sorted.
        Collections.sort(items, new ContactItemComparator());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Only when no recycled row is given is a new one inflated, using parent for layout params
        // without adding it (false).
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        populateDataForRow(view, getItem(position), position);
        return view;
    }

    /**
     * 填入一行的数据。默认只在行本身是TextView时显示getDisplayInfo，子类按自己的布局覆盖
     */
    public void populateDataForRow(View parentView, ContactItemInterface item, int position) {
        // Rows whose root is not a TextView are left untouched here, so they keep whatever a
        // recycled view last held unless a subclass fills them.
        if (parentView instanceof TextView) {
            ((TextView) parentView).setText(item.getDisplayInfo());
        }
    }
}
