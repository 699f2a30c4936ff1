/*
 * Wraps a teacher record as a contact-list item. The display name and head image come from the
 * record, and the index key is the name converted by PinYin.getPinYin. Selection is a local flag
 * that starts false and is changed only through setSelected.
 */
package cn.galmeria.antilost;

import android.graphics.drawable.Drawable;

import cn.galmeria.cache.TeacherCache;
import cn.galmeria.ui.contacts.ContactItemInterface;
import cn.galmeria.util.pinyin.PinYin;

public class SelectTeacherModel implements ContactItemInterface
{
  private TeacherCache teacherCache;

  private boolean isSelected;

  public SelectTeacherModel(TeacherCache teacherCache)
  {
    this.teacherCache = teacherCache;
  }

  public TeacherCache getTeacherCache()
  {
    return teacherCache;
  }

  @Override
  public String getItemForIndex()
  {
    String name = teacherCache.getName();
    return PinYin.getPinYin(name);
  }

  @Override
  public String getDisplayInfo()
  {
    return teacherCache.getName();
  }

  @Override
  public boolean isSelected()
  {
    return isSelected;
  }

  public void setSelected(boolean b)
  {
    isSelected = b;
  }

  @Override
  public Drawable getHeadImage()
  {
    return teacherCache.getHeadDrawable();
  }
}
