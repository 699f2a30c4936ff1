/*
 * Lists home devices as single text rows whose text follows each DispatchDevice4HomeModel's
 * "content" value. getView sets the current text and binds the row view to that model's "content"
 * key, so later changes update the text in place. Before binding, every getView removes that view
 * from all models in the list.
 */
package cn.galmeria.antilost;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.galmeria.cache.CacheValueChangedInterface;

import java.util.ArrayList;
import java.util.List;

public class ShowDevice4HomeListAdapter extends BaseAdapter
{
  private Context context;
  private LayoutInflater inflator;
  private List<DispatchDevice4HomeModel> list = new ArrayList<DispatchDevice4HomeModel>();
  private int layout;

  public ShowDevice4HomeListAdapter(Context context, List<DispatchDevice4HomeModel> list, int layout)
  {
    this.context = context;
    this.list = list;
    this.layout = layout;
  }

  @Override
  public int getCount()
  {
    return list.size();
  }

  @Override
  public Object getItem(int i)
  {
    return list.get(i);
  }

  @Override
  public long getItemId(int i)
  {
    return i;
  }

  @Override
  public View getView(int i, View convertView, ViewGroup viewGroup)
  {
    ViewHolder holder;
    if(convertView == null)
    {
      holder = new ViewHolder();
      inflator = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
      convertView = inflator.inflate(layout, null);
      holder.content = (TextView)convertView.findViewById(R.id.show_device_4_home_content);
      convertView.setTag(holder);
    }
    else
      holder = (ViewHolder)convertView.getTag();

    //如果不删掉原来的绑定则会出现遍布，因为View会被复用，绑定也就被复用了
    unbind(convertView);

    DispatchDevice4HomeModel cache = list.get(i);
    holder.content.setText(cache.getContent());
    // The row view is the bound user, and the callback finds the TextView through that view's tag
    // rather than capturing holder, so it updates whichever view it was bound with.
    cache.bind("content", convertView, new CacheValueChangedInterface()
    {
      @Override
      public void valueChanged(Object user, Object oldValue, Object newValue)
      {
        ViewHolder tempHolder;
        View view = (View)user;
        tempHolder = (ViewHolder)view.getTag();
        tempHolder.content.setText((String)newValue);
      }
    });
    return convertView;
  }

  /**
   * Runs over every model in the list on each getView, asking each to drop this view whether or
   * not it was bound to it.
   */
  private void unbind(View view)
  {
    for(DispatchDevice4HomeModel dispatchDevice4HomeModel : this.list)
    {
      dispatchDevice4HomeModel.unbind(view);
    }
  }

  class ViewHolder
  {
    public TextView content;
  }
}
