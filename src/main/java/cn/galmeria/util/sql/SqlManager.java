/*
 * Lazily creates one shared SqlManager on the first getInstance call and returns that same object
 * afterwards; the private constructor blocks any other construction.
 */
package cn.galmeria.util.sql;

public class SqlManager
{
    private static SqlManager inst = null;

    public static SqlManager getInstance()
    {
        if (inst == null)
        {
            inst = new SqlManager();
        }
        return inst;
    }

    private SqlManager()
    {

    }


}
