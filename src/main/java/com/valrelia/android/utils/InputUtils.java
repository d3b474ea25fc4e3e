/*
 * UI helpers for input forms. Listeners show or hide a companion view from text and focus changes,
 * and a focus helper also raises the soft keyboard. Form checks toast the first problem found and
 * move focus to that field. The file also has a click throttle and countdown timers that drive a
 * resend button. Each form check removes newlines, trims, tests fields in a fixed order and
 * returns false at the first failure, so only one message appears per call.
 */
package com.valrelia.android.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valrelia.android.api.HostConfig;
import com.valrelia.android.validate.Validator;

/**
 * 界面工具类
 */
public class InputUtils {

	/**
	 * Keeps the view VISIBLE while the watched text is non-empty and GONE, which also frees its
	 * layout space, once it is empty.
	 */
	public static class ClearVisibilityWatcher implements TextWatcher {
		private View view;

		public ClearVisibilityWatcher(View view) {
			this.view = view;
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() != 0) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	/**
	 * triggerView must be a TextView because it is cast on each touch; the target is only ever
	 * shown here, never hidden.
	 */
	public static class ShowOnTouchListener implements View.OnTouchListener {
		private View triggerView;
		private View targetView;

		public ShowOnTouchListener(View triggerView, View targetView) {
			this.triggerView = triggerView;
			this.targetView = targetView;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (((TextView) triggerView).getText().toString().length() != 0) {
				targetView.setVisibility(View.VISIBLE);
			}
			// Returning false leaves the event unconsumed, so the view still handles the touch
			// itself, such as taking focus.
			return false;
		}
	}

	public static class HideOnFocusLostListener implements View.OnFocusChangeListener {
		private View view;

		public HideOnFocusLostListener(View v) {
			view = v;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Gaining focus changes nothing; only losing it hides the view.
			if (!hasFocus) {
				view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 显示软键盘
	 * 
	 * @param context
	 * @param view
	 */
	private static void showSoftKeyboard(Context context, View view) {
		// show keyboard
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard open until the user closes it.
		imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * 让第一个input获得焦点，其余的都不获取焦点
	 * 
	 * @param context
	 * @param views
	 */
	public static void focusViews(Context context, View... views) {
		// A null or empty list does nothing; otherwise the first view gets focus and the keyboard,
		// and the rest have their focus cleared.
		if (views != null && views.length > 0) {
			views[0].requestFocus();
			for (int i = 1; i < views.length; i++) {
				views[i].clearFocus();
			}
			showSoftKeyboard(context, views[0]);
		}
	}

	/**
	 * 検査登録Inputのチェック
	 * 
	 * @param context
	 * @param accountEditText
	 * @param verifyCodeEditText
	 * @param passwordEditText
	 * @param isChecked
	 * @return
	 */
	public static boolean checkRegisterInput(Context context, EditText accountEditText, EditText verifyCodeEditText,
			EditText passwordEditText, boolean isChecked) {
		// エントリと空白の取得姓
		String trim_account = accountEditText.getText().toString().replace("\n", "").trim();
		String trim_verifyCode = verifyCodeEditText.getText().toString().replace("\n", "").trim();
		String trim_password = passwordEditText.getText().toString().replace("\n", "").trim();

		// Registration order is: captcha empty, captcha format, account empty, password empty,
		// password format, then the agreement box; the captcha comes before the account here,
		// unlike checkFullForm.
		if (trim_verifyCode.length() == 0) {
			ToastUtils.showToast(context, ResourceIds.StringIds.captchaEmpty);
			focusViews(context, verifyCodeEditText, accountEditText, passwordEditText);
			return false;
		}
		if (!Validator.checkCaptcha(trim_verifyCode)) {
			ToastUtils.showToast(context, ResourceIds.StringIds.captchaInvalid);
			focusViews(context, verifyCodeEditText, accountEditText, passwordEditText);
			return false;
		}

		if (trim_account.length() == 0) {
			// An empty account uses accountRequired here, while checkFullForm and checkLoginInput
			// use accountEmpty.
			ToastUtils.showToast(context, ResourceIds.StringIds.accountRequired);
			focusViews(context, accountEditText, verifyCodeEditText, passwordEditText);
			return false;
		}

		if (trim_password.length() == 0) {
			ToastUtils.showToast(context, ResourceIds.StringIds.passwordEmpty);
			focusViews(context, passwordEditText, accountEditText, verifyCodeEditText);
			return false;
		}
		if (!Validator.checkPassword(trim_password)) {
			ToastUtils.showToast(context, ResourceIds.StringIds.passwordInvalid);
			focusViews(context, passwordEditText, accountEditText, verifyCodeEditText);
			return false;
		}

		// The agreement failure only shows a toast and leaves focus where it is.
		if (!isChecked) {
			ToastUtils.showToast(context, ResourceIds.StringIds.agreementRequired);
			return false;
		}

		return true;
	}

	/**
	 * 検査登録Inputのチェック
	 * 
	 * @param context
	 * @param accountEditText
	 * @param verifyCodeEditText
	 * @param passwordEditText
	 * @param isChecked
	 * @return
	 */
	public static boolean checkFullForm(Context context, EditText accountEditText, EditText verifyCodeEditText,
			EditText passwordEditText, boolean isChecked) {
		// エントリと空白の取得姓
		String trim_account = accountEditText.getText().toString().replace("\n", "").trim();
		String trim_verifyCode = verifyCodeEditText.getText().toString().replace("\n", "").trim();
		String trim_password = passwordEditText.getText().toString().replace("\n", "").trim();

		// Same checks as checkRegisterInput, except that the account is tested first and its empty
		// message is accountEmpty.
		if (trim_account.length() == 0) {
			ToastUtils.showToast(context, ResourceIds.StringIds.accountEmpty);
			focusViews(context, accountEditText, verifyCodeEditText, passwordEditText);
			return false;
		}
		if (trim_verifyCode.length() == 0) {
			ToastUtils.showToast(context, ResourceIds.StringIds.captchaEmpty);
			focusViews(context, verifyCodeEditText, accountEditText, passwordEditText);
			return false;
		}
		if (!Validator.checkCaptcha(trim_verifyCode)) {
			ToastUtils.showToast(context, ResourceIds.StringIds.captchaInvalid);
			focusViews(context, verifyCodeEditText, accountEditText, passwordEditText);
			return false;
		}
		if (trim_password.length() == 0) {
			ToastUtils.showToast(context, ResourceIds.StringIds.passwordEmpty);
			focusViews(context, passwordEditText, accountEditText, verifyCodeEditText);
			return false;
		}
		if (!Validator.checkPassword(trim_password)) {
			ToastUtils.showToast(context, ResourceIds.StringIds.passwordInvalid);
			focusViews(context, passwordEditText, accountEditText, verifyCodeEditText);
			return false;
		}
		if (!isChecked) {
			ToastUtils.showToast(context, ResourceIds.StringIds.agreementRequired);
			return false;
		}

		return true;
	}

	/**
	 * ログイン画面は、ログイン入力検査
	 * 
	 * @param context
	 * @param nameEditText
	 * @param passwordEditText
	 * @return
	 */
	public static boolean checkLoginInput(Context context, EditText nameEditText, EditText passwordEditText) {
		// エントリと空白の取得姓
		String trim_account = nameEditText.getText().toString().replace("\n", "").trim();
		String trim_password = passwordEditText.getText().toString().replace("\n", "").trim();

		if (trim_account.length() == 0) {
			ToastUtils.showToast(context, ResourceIds.StringIds.accountEmpty);
			focusViews(context, nameEditText, passwordEditText);
			return false;
		}

		// There is no separate empty check for the password: an empty password goes straight to
		// Validator.checkPassword and, if rejected, gets the passwordInvalid message.
		if (!Validator.checkPassword(trim_password)) {
			ToastUtils.showToast(context, ResourceIds.StringIds.passwordInvalid);
			focusViews(context, passwordEditText, nameEditText);
			return false;
		}

		return true;
	}

	public static boolean checkNotEmpty(Context context, TextView view) {
		String text = view.getText().toString().replace("\n", "").trim();
		if (text.length() == 0) {
			// The accountEmpty message is shown whichever field the view is.
			ToastUtils.showToast(context, ResourceIds.StringIds.accountEmpty);
			focusViews(context, view);
			return false;
		}
		return true;
	}

	public abstract static class ThrottledClickListener implements View.OnClickListener {
		/**
		 * TIME is public and static, so changing it affects every throttled listener at once.
		 */
		public static long TIME = 1000;
		public long currentClickTime;
		public long lastClickTime;

		@Override
		public void onClick(View v) {
			currentClickTime = HostConfig.currentTimeOffset();
			// A click fires only when more than TIME has passed since the last click that fired,
			// and ignored clicks do not move lastClickTime. With TIME 1000, clicks at 5000, 5600
			// and 6100 fire, skip, then fire (6100-5000=1100). lastClickTime starts at 0, so the
			// first click fires whenever the clock already exceeds TIME.
			if (currentClickTime - lastClickTime > TIME) {
				// Process only one click per specified time period
				click(v);
				lastClickTime = currentClickTime;
			}
		}

		public abstract void click(View v);
	}

	public abstract static class CountdownTimerBase extends CountDownTimer {

		public CountdownTimerBase(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public CountdownTimerBase() {
			// Defaults to 60,000 ms in 1,000 ms steps; the timer runs only after start() is
			// called.
			this(60 * 1000, 1000);
		}

	}

	public static class CountdownButton extends CountdownTimerBase {
		private Button button;

		public CountdownButton(long millisInFuture, long countDownInterval, Button button) {
			super(millisInFuture, countDownInterval);
			this.button = button;
		}

		public CountdownButton(Button button) {
			this(60 * 1000, 1000, button);
		}

		@Override
		public void onFinish() {
			if (null != button) {
				// When the countdown ends the button shows the resend text and can be clicked
				// again.
				button.setText(ResourceIds.StringIds.resendCaptcha);
				button.setClickable(true);
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (null != button) {
				// Shows whole seconds left by integer division, so 59,400 ms displays "59", and
				// keeps the button unclickable until onFinish.
				button.setText(millisUntilFinished / 1000 + "");
				button.setClickable(false);
			}

		}

	}

}
