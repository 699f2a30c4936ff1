package cn.galmeria.ui.contacts;

import android.graphics.drawable.Drawable;

/****************************************************************************************
 * @ClassNname ContactItemInterface
 */
public interface ContactItemInterface 
{
    /**
     * 获取显示信息
     * @return
     */
    String getDisplayInfo();
    
    /**
     * 获取头像
     * @return
     */
    Drawable getHeadImage();
    
    /**
     * 获取索引字母
     * @return
     */
    String getItemForIndex();
    
    /**
     * 选中
     * @return
     */
    boolean isSelected();
    
}
