/*
 * Checked exception for logic errors in contact items, so callers must catch or declare it; the
 * message constructor hands its text to Exception.
 */
package cn.galmeria.ui.contacts;

/****************************************************************************************
 * ContactItem 异常类，当出现ContactItem的逻辑错误时抛出该异常
 ******************************************************************************************/

public class ContactItemException extends Exception {

    /**
     * 构造函数
     */
    public ContactItemException() {}

    /**
     * 带Msg的构造函数
     * @param msg msg信息
     */
    public ContactItemException(String msg) 
    {
        super(msg);
    }
}
