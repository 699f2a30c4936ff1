/*
 * Renders rows of the teacher-picking contact list by extending ContactListAdapter.
 * populateDataForRow fills each row from its ContactItemInterface: name text, head image and
 * checkbox state. Every field is set on each call, so a reused row view shows the current item
 * rather than the previous one.
 */
package cn.galmeria.antilost;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galmeria.ui.contacts.ContactItemInterface;
import cn.galmeria.ui.contacts.ContactListAdapter;

import java.util.List;

public class SelectTeacherAdapter extends ContactListAdapter
{

  //构造函数--------------------------------------------------------------------
  public SelectTeacherAdapter(Context _context, int _resource,
                               List<ContactItemInterface> _items)
  {
    super(_context, _resource, _items);
  }

  //输出列表项目----------------------------------------------------------------
  //parentView：item的view
  //item：联系人对象
  @Override
  public void populateDataForRow(View parentView, ContactItemInterface item, int position)
  {
    // The name view is searched for inside the infoRowContainer child, not across the whole row.
    TextView nicknameView = (TextView) parentView.findViewById(R.id.infoRowContainer).findViewById(R.id.cityName);
    nicknameView.setText(item.getDisplayInfo());

    ImageView imageView = (ImageView) parentView.findViewById(R.id.select_contact_head);
    imageView.setImageDrawable(item.getHeadImage());

    CheckBox checkBox = (CheckBox) parentView.findViewById(R.id.select_contact_checkbox);

    // No listener is attached here; the box only mirrors item.isSelected() at the moment the row
    // is drawn.
    checkBox.setChecked(item.isSelected());
  }
}
