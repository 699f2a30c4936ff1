/*
 * Selectable entry for one class that requests the class's students when it is constructed. The
 * ClassManager callback stores the list only when result is true. Until it runs, or if it fails,
 * getStudent returns null. Selection is a plain flag that starts false.
 */
package cn.galmeria.antilost;

import cn.galmeria.cache.ClassCache;
import cn.galmeria.cache.StudentCache;
import cn.galmeria.manager.ClassManager;
import cn.galmeria.manager.CommonCallback;

import java.util.List;

public class SelectClassModel
{
  private ClassCache classCache;

  private boolean isSelected;

  private List<StudentCache> student;

  public SelectClassModel(ClassCache classCache)
  {
    this.classCache = classCache;

    ClassManager.getInstance().getStudents(classCache.getKey(), new CommonCallback()
    {
      @Override
      public void callback(boolean result, Object data)
      {
        // The cast assumes that a successful callback carries a List<StudentCache>.
        if(result)
          student = (List<StudentCache>)data;
      }
    });
  }

  public boolean isSelected()
  {
    return isSelected;
  }

  public void setSelected(boolean b)
  {
    isSelected = b;
  }

  public String getClassName()
  {
    return classCache.getName();
  }

  public String getKey()
  {
    return classCache.getKey();
  }

  public List<StudentCache> getStudent()
  {
    return student;
  }
}
