/*
 * Flattens named groups of items into one ListView list in which each non-empty group shows a
 * header row followed by its items, in the order the groups were added. Group order lives in
 * groupName as Header wrappers, while contents live in a map keyed by the same names. The add and
 * remove methods keep the two in step, and removing a group's last item drops it from both.
 * getCount and getItem walk the groups on every call rather than caching positions, and getView
 * only builds views for header rows.
 */
package cn.galmeria.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.galmeria.antilost.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PinnedHeaderListAdapter extends BaseAdapter {
	protected Context context;
	protected LayoutInflater inflator;
	protected Object currentData;
	/**
	 * Display order of groups; addGroup skips names already present, while the constructor adds
	 * names exactly as given.
	 */
	private List<Header> groupName = new ArrayList<Header>();
	private Map<String, List<Object>> group = new HashMap<String, List<Object>>();

	public void addGroup(String group) {
		if (!groupContainsName(group)) {
			groupName.add(new Header(group));
		}
		if (!this.group.containsKey(group)) {
			this.group.put(group, new ArrayList<Object>());
		}
	}

	/**
	 * The group is created first when missing, so the item is always stored and later shows under
	 * a header.
	 */
	public void addItemToGroup(String grop, Object newOne) {
		addGroup(grop);
		if(!group.containsKey(grop)){
			return;
		}
		List<Object> data = group.get(grop);
		if (data != null) {
			data.add(newOne);
		}
	}

	public void addItemsToGroup(String grop, List<Object> newOne) {
		addGroup(grop);
		if(!group.containsKey(grop)){
			return;
		}
		List<Object> data = group.get(grop);
		if (data != null) {
			data.addAll(newOne);
		}
	}

	/**
	 * The int is an index into groupName, which includes empty groups, and not a list position;
	 * out-of-range values are ignored.
	 */
	public void addItemToGroup(int grop, Object newOne) {
		if(grop<0|| grop>=groupName.size()){
			return;
		}
		String name = groupName.get(grop).head;
		addItemToGroup(name, newOne);
	}

	public void removeItemFromGroup(String grop, Object item) {
		if (group.containsKey(grop)) {
			List<Object> data = group.get(grop);
			if (data == null) {
				return;
			}
			// Removes every occurrence matched by equals, not just the first; an emptied group
			// then vanishes from both structures, which shifts the group indices after it.
			while (data.remove(item)) {
			}
			if (data.isEmpty()) {
				removeFromGroupNameList(grop);
				group.remove(grop);
			}
		}
	}

	public void removeItemFromGroup(int grop, Object item) {
		if(grop<0|| grop>=groupName.size()){
			return;
		}
		String name = groupName.get(grop).head;
		removeItemFromGroup(name, item);
	}
	
	public List<Object> getGroupContent(String name){
		return group.get(name);
	}

	public void clearGroup(String grop) {
		removeFromGroupNameList(grop);
		group.remove(grop);
	}
	
	/**
	 * Unlike clearGroup, the group stays registered but empty, so its header is hidden until items
	 * are added again and it keeps its place in the order.
	 */
	public void clearGroupContent(String grop){
		List<Object> val = group.get(grop);
		if(val != null){
			val.clear();
		}
	}

	public void clear() {
		groupName.clear();
		group.clear();
	}

	public PinnedHeaderListAdapter(Context context, List<String> groupName) {
		this.context = context;
		if (groupName != null) {
			for (String grop : groupName) {
				this.groupName.add(new Header(grop));
				group.put(grop, new ArrayList<Object>());
			}
		}
	}

	@Override
	public int getCount() {
		// Each non-empty group counts its items plus one header row; groups of 2, 0 and 3 items
		// give 3 + 0 + 4 = 7.
		int count = 0;
		for (Header grop : groupName) {
			List<Object> val = group.get(grop.head);
			if (val == null || val.isEmpty()) {
				continue;
			}
			count += val.size() + 1;
		}
		return count;
	}

	@Override
	public Object getItem(int location) {
		int count = 0;
		// Position 0 is always the first non-empty group's header, or null when every group is
		// empty.
		if (location == 0) {
			if (!groupName.isEmpty()) {
				for (Header name : groupName) {
					List<Object> val = group.get(name.head);
					if (val == null || val.isEmpty()) {
						continue;
					} else {
						return name;
					}
				}
			}
			return null;
		}
		for (Header grop : groupName) {
			List<Object> val = group.get(grop.head);
			if (val == null || val.isEmpty()) {
				continue;
			}
			if (location - count == 0) {
				return grop;
			}
			if ((location - count) < val.size() + 1) {
				if (location - count - 1 >= 0
						&& location - count - 1 < val.size())
					return val.get(location - count - 1);
				else
					return null;
			} else {
				count += val.size() + 1;
			}

		}
		return null;
	}

	@Override
	public long getItemId(int location) {
		// The id is just the position, so ids shift whenever groups or items change.
		return location;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		Object data = getItem(position);
		// Records the item of the row currently being built in a protected field.
		currentData = data;
		if (inflator == null) {
			inflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		View v = null;
		HeaderViewHolder holder = null;
		if(data instanceof Header){
			if(convertView == null){
				v = inflator.inflate(R.layout.pinned_header_item, null);
				holder = new HeaderViewHolder();
				holder.header = (TextView) v
						.findViewById(R.id.pinned_header_list_item_header);
				v.setTag(holder);
			}else{
				// A recycled view is reused only if it was built as a header, which its
				// HeaderViewHolder tag shows; anything else is replaced by a freshly inflated
				// header.
				if(convertView.getTag() instanceof HeaderViewHolder){
					holder = (HeaderViewHolder) convertView.getTag();
					v = convertView;
				}else{
					v = inflator.inflate(R.layout.pinned_header_item, null);
					holder = new HeaderViewHolder();
					holder.header = (TextView) v
							.findViewById(R.id.pinned_header_list_item_header);
					v.setTag(holder);
				}
			}
			String text = ((Header)data).head;
			holder.header.setText(text);
		}else{
			// For item rows nothing is built here and v stays null; a recycled header view only
			// loses its holder tag, so it is not later taken for a header.
			if(convertView != null){
				if(convertView.getTag() instanceof HeaderViewHolder){
					convertView.setTag(null);
				}
			}
		}
		return v;
	}

	public boolean isHeader(int index) {
		Object item = getItem(index);
		if (item instanceof Header) {
			return true;
		} else {
			return false;
		}
	}

	public List<Integer> getHeaderIndexList() {
		// Calls getItem for each position, and each call walks the groups, so the cost grows with
		// row count times group count.
		List<Integer> index = new ArrayList<Integer>();
		int max = getCount();
		for (int i = 0; i < max; i++) {
			if (isHeader(i)) {
				index.add(i);
			}
		}
		return index;
	}

	/**
	 * Headers are wrapped so getView can tell header rows from items by type, even when items are
	 * Strings; equality compares the wrapped name.
	 */
	private class Header {
		public String head;

		public Header(String head) {
			this.head = head;
		}
		
		@Override
		public boolean equals(Object o){
			if(o==null||!(o instanceof Header)){
				return false;
			}
			Header h = (Header)o;
			return this.head.equals(h.head);
		}
	}
	
	private void removeFromGroupNameList(String grop){
		Header del = null;
		for(Header header:groupName){
			if(header.head.equals(grop)){
				del = header;
				break;
			}
		}
		// When no header matched, del is null and the list, which holds no nulls, is left
		// unchanged.
		groupName.remove(del);
	}
	
	private boolean groupContainsName(String name){
		for(Header header:groupName){
			if(header.head.equals(name)){
				return true;
			}
		}
		return false;
	}

	private class HeaderViewHolder {
		TextView header;
	}
}
