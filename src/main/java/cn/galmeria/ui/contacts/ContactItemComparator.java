package cn.galmeria.ui.contacts;

import java.util.Comparator;

/****************************************************************************************
 * @ClassNname ContactItemComparator
 * ContactItem的比较接口实现，负责ContactItem之间的比较
 * （按索引字母排序，任一索引为空时返回-1）
 */
public class ContactItemComparator implements Comparator<ContactItemInterface> 
{
    
    @Override
    public int compare(ContactItemInterface lhs, ContactItemInterface rhs) 
    {
        if(lhs.getItemForIndex() != null && rhs.getItemForIndex() != null)
        {
            // String.compareTo is case-sensitive and compares char values, so lowercase index
            // letters sort after every uppercase one.
            return lhs.getItemForIndex().compareTo(rhs.getItemForIndex());
        }
        
        
        return -1;
    }
    
}
