/*
 * Shows a themed dialog offering to open a system power-settings page for this package, plus a
 * checkbox whose state is tracked. OK sends the settings intent, logging instead of crashing when
 * nothing handles it. Both OK and Cancel then call saveSettings and dismiss, so either button
 * closes the dialog. The checkbox listener keeps isNotNotify current, and isNotNotify is the only
 * state saveSettings reads.
 */
package cn.galmeria.antilost;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.galmeria.log.LogWarpper;

public class OpenSystemSettingDialog extends Dialog
{
  private TextView title;
  private Button ok;
  private Button cancel;
  private CheckBox notify;
  /**
   * Mirrors the checkbox: true while the box is checked, and false if the user never touches it.
   */
  private boolean isNotNotify = false;

  public OpenSystemSettingDialog(Context context)
  {
    // This constructor applies the app's NotifyMeFindDevice style; the other two leave the theme
    // to the caller.
    super(context, R.style.NotifyMeFindDevice);
  }
  public OpenSystemSettingDialog(Context context, int theme)
  {
    super(context, theme);
  }
  protected OpenSystemSettingDialog(Context context, boolean cancelable,
                                   DialogInterface.OnCancelListener cancelListener)
  {
    super(context, cancelable, cancelListener);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Views are looked up only after setContentView, because findViewById searches the inflated
    // layout and would return null before it.
    setContentView(R.layout.dialog_open_system_setting);
    title = (TextView)findViewById(R.id.dialog_open_system_title);
    ok = (Button)findViewById(R.id.dialog_open_system_btn_ok);
    cancel = (Button)findViewById(R.id.dialog_open_system_btn_cancel);
    notify = (CheckBox)findViewById(R.id.dialog_open_system_ckb_notify);
    ok.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        LogWarpper.LogI("打开系统设置");
        Intent intent = new Intent();
        // The action names a device-specific settings screen, and this app's package name is
        // passed as the "packageName" extra.
        intent.setAction("miui.intent.action.POWER_HIDE_MODE_ACTIVITY");
        intent.putExtra("packageName", "cn.galmeria.antilost");
        // Only some phones have this settings page.
        try {
          getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
          LogWarpper.LogE(e.toString());
        }

        // Save and dismiss run even when the page could not be opened, because the exception is
        // caught above.
        saveSettings();
        dismiss();
      }
    });
    cancel.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        saveSettings();
        dismiss();
      }
    });

    notify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        isNotNotify = isChecked;
      }
    });
  }

  private void saveSettings()
  {
    if(isNotNotify);
  }
}
