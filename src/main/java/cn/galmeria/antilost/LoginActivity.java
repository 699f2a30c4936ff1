/*
 * A phone-and-verification-code login screen that either resumes a saved login on its own or lets
 * the user request a code and sign in by hand, pushing MainActivity on success. onCreate and
 * onResume choose between the automatic path (the no-argument login()) and showing the input form.
 * The activity registers as a LoginManager delegate only from onResume to onStop, so
 * appInitSuccess can reach it only in that window. A Timer with the seconds field disables the
 * code button for about a minute. Any UI change triggered by a LoginManager callback is posted
 * through ThreadDispatch.asyncMainThread.
 */
package cn.galmeria.antilost;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.galmeria.log.LogWarpper;
import cn.galmeria.manager.CommonCallback;
import cn.galmeria.manager.LoginInterface;
import cn.galmeria.manager.LoginManager;
import cn.galmeria.thread.ThreadDispatch;
import cn.galmeria.ui.ToastUtil;
import cn.galmeria.ui.loading.LoadingView;
import cn.galmeria.util.BaseActivity;
import cn.galmeria.util.Util;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends BaseActivity implements LoginInterface {

	private EditText phone = null;
	private EditText code = null;
	private LoadingView loadingView = null;
	private View loginView = null;
	private View reLogin = null;
	private View inputLayout = null;
	/**
	 * Time of the last back press; null until the first one.
	 */
	private Date backDate = null;
	/**
	 * Set on any tap of the code button, even before the number is validated, and checked by
	 * action_do_login.
	 */
	private boolean getCheck = false;
	/**
	 * Countdown value left on the code button; read and decremented only inside runnables posted
	 * to the main thread.
	 */
	private int seconds;
	private Button getVerifyBtn;
	/**
	 * Null whenever no countdown is running; each place that stops the countdown also resets it to
	 * null.
	 */
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		phone = (EditText) findViewById(R.id.login_phone_num);
		code = (EditText) findViewById(R.id.login_phone_check);
		loginView = findViewById(R.id.login_layout);
		loadingView = (LoadingView) findViewById(R.id.login_loading_view);
		getVerifyBtn = (Button) findViewById(R.id.login_get_verify_code_btn);
		reLogin = findViewById(R.id.login_re_login);
		inputLayout = findViewById(R.id.login_input_layout);
		loadingView.setLoadingText(getString(R.string.logging));
		// With a saved login, prefill the phone and log in automatically behind the loading view;
		// otherwise show the form straight away.
		if (LoginManager.isHasLoginHistory()) {
			phone.setText(LoginManager.getInstance().getMobile());
			login();
		} else {
			loadingView.setVisibility(View.GONE);
			loginView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 可以直接通过监听back键并判断两次点击间隔来关闭程序
	 */
	public void onBackPressed() {
		// The first press only shows a hint and records the time. A second press within 2000 ms
		// quits, and a later one restarts the window. Example: presses at 0 and 1500 ms quit;
		// presses at 0 and 2500 ms show the hint again and start a new window at 2500.
		if (backDate == null) {
			ToastUtil.show(R.string.click_quit_app);
			backDate = new Date();
		} else {
			Date now = new Date();
			if (now.getTime() - backDate.getTime() < 2000) {
				quitapp();
			} else {
				backDate = now;
				ToastUtil.show(R.string.click_quit_app);
			}
		}
	}

	protected void onResume() {
		super.onResume();
		// Paired with removeDelegate in onStop, so LoginManager calls this activity only while it
		// is in the foreground.
		LoginManager.getInstance().addDelegate(this);
		LogWarpper.log("login activity resume");
		// After a logoff, return to the form and cancel any running countdown.
		if (LoginManager.getInstance().isLogoff()) {
			loadingView.setVisibility(View.GONE);
			loginView.setVisibility(View.VISIBLE);
			getVerifyBtn.setEnabled(true);
			getVerifyBtn.setText(R.string.get_phone_check);
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		} else if (!LoginManager.isHasLoginHistory()) {
			// With no history yet, fetch it; auto login runs only if the fetch produced one.
			LoginManager.getInstance().getLoginHistory(new CommonCallback() {
				@Override
				public void callback(boolean result, Object data) {
					if (LoginManager.isHasLoginHistory()) {
						ThreadDispatch.asyncMainThread(new Runnable() {

							@Override
							public void run() {
								login();
							}
						});
					}
				}
			});
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		// Besides unregistering, this resets the loading view, button and timer, so coming back
		// shows an idle form rather than a stale spinner.
		LoginManager.getInstance().removeDelegate(this);
		loadingView.setVisibility(View.GONE);
		loginView.setVisibility(View.VISIBLE);
		getVerifyBtn.setEnabled(true);
		getVerifyBtn.setText(R.string.get_phone_check);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	};

	private boolean isDigit(String strNum) {
		// True only for one or more ASCII digits; an empty string gives false.
		return strNum.matches("[0-9]{1,}");
	}

	@SuppressWarnings("deprecation")
	public void action_get_phone_check(View view) {
		getCheck = true;
		String phoneNum = phone.getText().toString();
		if (!Util.isPhoneNum(phoneNum)) {
			Toast.makeText(this, R.string.input_phone_error, Toast.LENGTH_SHORT).show();
		} else {
			// 开始倒计时
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			timer = new Timer();
			seconds = 60;
			// First tick runs at once, then every 1000 ms. Trace: seconds goes 60, 59, …, 0, with
			// the button showing "60秒" down to "0秒". At -1 the button is re-enabled and the timer
			// is cancelled, so it reopens about 61 s after the tap.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					ThreadDispatch.asyncMainThread(new Runnable() {
						public void run() {
							if (seconds < 0) {
								getVerifyBtn.setEnabled(true);
								getVerifyBtn.setText(R.string.get_phone_check);
								if (timer != null) {
									timer.cancel();
									timer = null;
								}
							} else {
								getVerifyBtn.setEnabled(false);
								getVerifyBtn.setText(seconds + "秒");
								seconds--;
							}
						}
					});
				}
			}, 0, 1000);
			// Runs alongside the countdown; only a failure is reported, and the countdown keeps
			// going.
			LoginManager.getInstance().getVerifyCode(phone.getText().toString(), new CommonCallback() {
				@Override
				public void callback(boolean result, Object data) {
					if (!result) {
						ThreadDispatch.asyncMainThread(new Runnable() {
							public void run() {
								Toast.makeText(LoginActivity.this, R.string.get_verity_code_error, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			});

		}
	}

	public void action_do_login(View view) {
		if (!getCheck) {
			ToastUtil.show("请先获取手机验证码");
		} else {
			String phoneNum = phone.getText().toString();
			if (!Util.isPhoneNum(phoneNum)) {
				Toast.makeText(this, R.string.input_phone_error, Toast.LENGTH_SHORT).show();
			} else if (code.getText() == null || "".equals(code.getText().toString().trim()) || code.getText().length() != 4) {
				Toast.makeText(this, R.string.input_verify_code_error, Toast.LENGTH_SHORT).show();
			} else {
				loadingView.setVisibility(View.VISIBLE);
				loginView.setVisibility(View.GONE);
				// Only the code is passed here.
				LoginManager.getInstance().login(code.getText().toString(), new CommonCallback() {

					@Override
					public void callback(final boolean result, Object data) {
						ThreadDispatch.asyncMainThread(new Runnable() {

							@Override
							public void run() {
								// Success pushes MainActivity. Failure restores the form and shows
								// LoginManager's reason.
								if (result) {
									Intent intent = new Intent();
									intent.setClass(LoginActivity.this, MainActivity.class);
									push(intent);
								} else {
									loadingView.setVisibility(View.GONE);
									loginView.setVisibility(View.VISIBLE);
									ToastUtil.show(getShowReason());
								}
							}
						});
					}
				});
			}
		}
	}

	public void action_re_login(View view) {
		// Handler for the retry view, which login() shows after a network failure.
		login();
	}

	@Override
	public void login(boolean success) {}

	@Override
	public void appInitSuccess() {
		// Once the app has initialised, reload the saved history and then try automatic login,
		// whatever the fetch result.
		LoginManager.getInstance().getLoginHistory(new CommonCallback() {
			@Override
			public void callback(boolean result, Object data) {
				ThreadDispatch.asyncMainThread(new Runnable() {
					@Override
					public void run() {
						login();
					}
				});
			}
		});
	}

	private void login() {
		loadingView.setVisibility(View.VISIBLE);
		loginView.setVisibility(View.GONE);
		LoginManager.getInstance().login(new CommonCallback() {

			@Override
			public void callback(final boolean result, Object data) {
				// The reason is read on the callback's thread, before the UI work is posted.
				final String reason = getShowReason();
				ThreadDispatch.asyncMainThread(new Runnable() {

					@Override
					public void run() {
						if (result) {
							// 跳转到主页面
							push(MainActivity.class, null);
						} else {
							loadingView.setVisibility(View.GONE);
							loginView.setVisibility(View.VISIBLE);
							// For network failures, swap the input fields for the retry view; for
							// any other failure, show the inputs so the user can log in by hand.
							if (isNetworkProblem()) {
								inputLayout.setVisibility(View.GONE);
								reLogin.setVisibility(View.VISIBLE);
							} else {
								inputLayout.setVisibility(View.VISIBLE);
								reLogin.setVisibility(View.GONE);
							}
							ToastUtil.show(reason);
						}
					}
				});
			}
		});

	}

	@Override
	public void networkStateChanged(boolean available) {
	}

}
