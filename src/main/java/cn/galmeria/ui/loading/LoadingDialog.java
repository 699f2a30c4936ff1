/*
 * Builds a dialog with the LoadingDialog style whose whole content is the inflated progress_view
 * layout; showing and dismissing it is left to the caller.
 */
package cn.galmeria.ui.loading;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import cn.galmeria.antilost.R;

/****************************************************************************************
 * @ClassNname LoadingDialog
 */
public class LoadingDialog extends Dialog {
    
    public LoadingDialog(Context context){
        super(context, R.style.LoadingDialog);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so layout parameters on the layout's root are not applied
        // against any container.
        View mLoadingView = inflater.inflate(R.layout.progress_view,null);
        setContentView(mLoadingView);
        
    }
}
