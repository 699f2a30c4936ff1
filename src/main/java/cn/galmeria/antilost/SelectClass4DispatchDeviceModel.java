/*
 * List model for one class in the device-dispatch picker, showing "name(used/total)" and
 * republishing that label through notifyKeypathValueChanged. The constructor binds the class's
 * "studentCount" and "assignDeviceCount" cache values to setTotal and setUsed. Each setter
 * rebuilds the label from both counts as last stored. isAllDispatch compares the two counts.
 */
package cn.galmeria.antilost;

import cn.galmeria.cache.BaseModel;
import cn.galmeria.cache.CacheContainer;
import cn.galmeria.cache.CacheValueChangedInterface;
import cn.galmeria.cache.ClassCache;

public class SelectClass4DispatchDeviceModel extends BaseModel
{
  /**
   * Starts empty, so the first notification reports "" as the old value.
   */
  private String showContent = "";
  private ClassCache classCache = null;
  private int total = 0;
  private int used = 0;
  private String name;

  public SelectClass4DispatchDeviceModel(ClassCache classCache)
  {
    this.classCache = classCache;
    this.name = classCache.getName();
    // This model is passed as the bound user for both subscriptions.
    CacheContainer.getInstance().bind(this.classCache.getKey(), "studentCount", this, CacheContainer.CacheType.ClASS_CACHE, new CacheValueChangedInterface()
    {
      @Override
      public void valueChanged(Object user, Object older, Object newer)
      {
        setTotal((Integer)newer);
      }
    });
    CacheContainer.getInstance().bind(this.classCache.getKey(), "assignDeviceCount", this, CacheContainer.CacheType.ClASS_CACHE, new CacheValueChangedInterface()
    {
      @Override
      public void valueChanged(Object user, Object older, Object newer)
      {
        setUsed((Integer)newer);
      }
    });
  }

  public void setTotal(int total)
  {
    this.total = total;
    // The other count is whatever was last stored. For example, class "A" that has received only
    // studentCount 30 shows A(0/30).
    setShowContent(this.name + "(" + this.used + "/" + this.total + ")");
  }

  public void setUsed(int used)
  {
    this.used = used;
    setShowContent(this.name + "(" + this.used + "/" + this.total + ")");
  }

  public String getKey()
  {
    return classCache.getKey();
  }

  public String getName()
  {
    return name;
  }

  public String getShowContent()
  {
    return showContent;
  }

  public void setShowContent(String showContent)
  {
    // Listeners are notified before the field changes, so a listener calling getShowContent inside
    // the callback still sees the old label.
    notifyKeypathValueChanged("showContent", this.showContent, showContent);
    this.showContent = showContent;
  }

  public int getUsed()
  {
    return used;
  }

  public boolean isAllDispatch()
  {
    // Also true when both counts are 0, as before any value arrives.
    return this.used == this.total;
  }
}
