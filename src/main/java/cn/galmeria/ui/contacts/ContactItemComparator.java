package cn.galmeria.ui.contacts;

import java.util.Comparator;

/****************************************************************************************
 * @ClassNname ContactItemComparator
 * ContactItem的比较接口实现，负责ContactItem之间的比较
 * （按索引字母排序，索引为空的条目排在最前）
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
        
        
        // An item without an index letter sorts before every item with one.
        if(lhs.getItemForIndex() == null)
        {
            return rhs.getItemForIndex() == null ? 0 : -1;
        }
        return 1;
    }
    
}
