/*
 * Resolves resource ids by name at runtime through reflection, so code can read ids such as
 * StringIds.networkError from plain static fields. Each nested class is a set of public static int
 * fields whose names are resource names. init passes every class to fill, which asks
 * Resources.getIdentifier for the matching name in the app's package and writes the result into
 * the field. Until init runs, and for any name that does not resolve, a field holds 0.
 */
package com.valrelia.android.utils;

import android.content.Context;
import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Resource ids looked up by name at runtime; every field is filled by {@link #init(Context)}, 0 if unresolved.
 */
public class ResourceIds {

	/**
	 * String ids are looked up by the field name exactly as written, so mixed styles such as
	 * accountEmpty and captcha_empty each need a string with that exact name.
	 */
	public static class StringIds {
		public static int accountEmpty;
		public static int accountLoginTitle;
		public static int accountRequired;
		public static int activateTitle;
		public static int agreementRequired;
		/**
		 * Underscored names pass through unchanged; this field resolves the string
		 * apple_login_client_id.
		 */
		public static int apple_login_client_id;
		public static int apple_login_redirect_url;
		public static int backDisabled;
		public static int backDisabledTip;
		public static int bindConfirmMessage;
		public static int bindSuccessTip;
		public static int bindSuccessTitle;
		public static int captchaConfirm;
		public static int captchaEmpty;
		public static int captchaInvalid;
		public static int captchaTitle;
		public static int captcha_empty;
		public static int captcha_failed;
		public static int captcha_title;
		public static int closedMessage;
		public static int codeSendFailedPrefix;
		public static int codeSentTip;
		public static int default_error;
		public static int error_1100;
		public static int error_1101;
		public static int error_1102;
		public static int error_1103;
		public static int error_1104;
		public static int error_1105;
		public static int error_1106;
		public static int error_1107;
		public static int error_1108;
		public static int error_1109;
		public static int error_1110;
		public static int error_1112;
		public static int error_1201;
		public static int error_1202;
		public static int error_1203;
		public static int error_1204;
		public static int error_1205;
		public static int error_1206;
		public static int error_1207;
		public static int error_1208;
		public static int error_1209;
		public static int error_1210;
		public static int error_1211;
		public static int error_1212;
		public static int error_1213;
		public static int error_1214;
		public static int error_1215;
		public static int error_1216;
		public static int error_1217;
		public static int error_1218;
		public static int error_1219;
		public static int error_1220;
		public static int error_1221;
		public static int error_1251;
		public static int error_1252;
		public static int error_1253;
		public static int error_1254;
		public static int error_1255;
		public static int exit_game_message;
		public static int facebookLoginFailed;
		public static int googleLoginFailed;
		public static int googlePayNotSupported;
		public static int googleServerClientId;
		public static int googleServiceUnavailable;
		public static int image_load_failed;
		public static int itemAlreadyOwned;
		public static int license_tip_last;
		public static int license_tip_middle;
		public static int license_tip_start;
		public static int load_error_title;
		public static int loading;
		public static int loggingIn;
		public static int loginAborted;
		public static int loginCancelled;
		public static int loginConfirmMessage;
		public static int loginErrorTip;
		public static int loginFailed;
		public static int loginFailedPrefix;
		public static int loginRequiredMessage;
		public static int loginRequiredTitle;
		public static int loginSuccess;
		public static int loginTitle;
		public static int logoutFailed;
		public static int logoutSuccess;
		public static int logout_failed;
		public static int logout_success;
		public static int logout_tips;
		/**
		 * SdkTask reads this field for its network-failure message, so init must have run before a
		 * task reports that failure.
		 */
		public static int networkError;
		public static int network_error_cancel;
		public static int network_error_confirm;
		public static int network_error_message;
		public static int network_error_title;
		public static int no_storage_permission;
		public static int notLoggedIn;
		public static int not_logged_in;
		public static int notice_back_forbidden;
		public static int notice_title;
		public static int obtainSmsCode;
		public static int operation_cancelled;
		public static int orderErrorCode;
		public static int orderFailed;
		public static int passwordEmpty;
		public static int passwordInvalid;
		public static int payCancelled;
		public static int payFailed;
		public static int pay_zone_required;
		public static int permissionDenied;
		public static int point_title;
		public static int progressMessage;
		public static int registerCancelled;
		public static int registerTitle;
		public static int register_cancelled;
		public static int register_title;
		public static int request_failed;
		public static int request_success;
		public static int resendCaptcha;
		public static int smsCodeEmpty;
		public static int smsCodeSent;
		public static int storeLaunchFailed;
		public static int userCancelMessage;
		public static int usernameEmpty;
		public static int web_error_title;
		public static int welcomePrefix;
	}

	/**
	 * Layout names go through toFileName, since Android resource file names cannot contain capital
	 * letters.
	 */
	public static class LayoutIds {
		/**
		 * Resolved as the layout activity_tourist.
		 */
		public static int activityTourist;
		/**
		 * Contains no capitals, so it resolves unchanged as activity_notice; names already in
		 * lower_case survive the conversion as they are.
		 */
		public static int activity_notice;
		public static int activity_point;
		public static int activity_register;
		public static int areaCodeItem;
		public static int calravik_webview;
		public static int custom_service_center;
		public static int exit;
		public static int foreignPay;
		/**
		 * Digits are copied as they are: h5ResetPassword becomes h5_reset_password.
		 */
		public static int h5ResetPassword;
		public static int license_agreement;
		public static int loading;
		public static int loginRegActivity;
		public static int popupList;
		public static int welcome;
	}

	/**
	 * View ids keep their field names, so areaCodeAnchor is looked up as the id areaCodeAnchor and
	 * account_input as account_input.
	 */
	public static class IdRes {
		public static int account_input;
		public static int agreeLayout;
		public static int agree_button;
		public static int agreementLayout;
		public static int agreementText;
		public static int areaCodeAnchor;
		public static int areaCodeItemText;
		public static int areaCodeLayout;
		public static int areaCodeRow;
		public static int areaCodeText;
		public static int avatar;
		public static int backButton;
		public static int backText;
		public static int backToLoginButton;
		public static int back_button;
		public static int bindPanel;
		public static int bottomPanel;
		public static int calravikLoginEntry;
		public static int captchaImage;
		public static int captchaInput;
		public static int captchaLayout;
		public static int captchaSubmitButton;
		public static int captcha_confirm;
		public static int captcha_image;
		public static int captcha_input;
		public static int captcha_layout;
		public static int changeAccountButton;
		public static int clearCodeButton;
		public static int clearPhoneButton;
		public static int clearUsernameButton;
		public static int closeButton;
		public static int close_button;
		public static int codeInput;
		public static int confirmButton;
		public static int confirm_back_button;
		public static int confirm_password_input;
		public static int errorContent;
		public static int errorPanel;
		public static int errorView;
		public static int exit_cancel;
		public static int exit_confirm;
		public static int exit_content;
		public static int exit_logo;
		public static int exit_message;
		public static int fetch_phone;
		public static int finishButton;
		public static int forgetPasswordText;
		public static int forgotPasswordText;
		public static int formPanel;
		public static int hintPanel;
		public static int inviteCodeInput;
		public static int license_tip_text;
		public static int loadingLayout;
		public static int loginButton;
		public static int loginFormView;
		public static int loginScrollView;
		public static int logout;
		public static int logoutText;
		public static int mainPanel;
		public static int newPasswordInput;
		public static int nextButton;
		public static int nickname;
		public static int notice_close;
		public static int notice_content_layout;
		public static int notice_image;
		public static int notice_text;
		public static int obtainCodeButton;
		public static int otherLoginEntry;
		public static int overlayView;
		public static int panel;
		public static int passwordInput;
		public static int passwordPanel;
		public static int password_clear;
		public static int password_input;
		public static int payNickname;
		public static int payPanel;
		public static int phoneFormView;
		public static int phoneInput;
		public static int phoneNumberText;
		public static int phonePanel;
		public static int phone_clear;
		public static int phone_input;
		/**
		 * No conversion applies here, so a trailing digit stays as written: platformLoginButton0
		 * resolves the id platformLoginButton0.
		 */
		public static int platformLoginButton0;
		public static int platformLoginButton1;
		public static int platformLoginButton2;
		public static int point_confirm;
		public static int popupAnchor;
		public static int popupListView;
		public static int progress_layout;
		public static int quickLoginText;
		public static int region_selector;
		public static int region_text;
		public static int registerButton;
		public static int registerFormView;
		public static int registerLinkText;
		public static int registerPanel;
		public static int registerScrollView;
		public static int register_captcha_step_layout;
		public static int register_content;
		public static int register_done_layout;
		public static int register_form_layout;
		public static int register_input_layout;
		public static int register_next;
		public static int register_progress_layout;
		public static int register_submit;
		public static int register_verify_layout;
		public static int rememberCheck;
		public static int resendCodeButton;
		public static int retryButton;
		public static int sendCodeButton;
		public static int send_code;
		public static int smsCodeInput;
		public static int statusPanel;
		public static int successDesc;
		public static int successPanel;
		public static int successTip;
		public static int switchAccountButton;
		public static int switchImg;
		public static int tipPanel;
		public static int titleBack;
		public static int titleBar;
		public static int titleText;
		public static int title_text;
		public static int toRegisterText;
		public static int to_login;
		public static int touristLoginButton;
		public static int touristPanel;
		public static int touristPasswordInput;
		public static int touristRow;
		public static int touristUsernameInput;
		public static int userDropdownAnchor;
		public static int userText;
		public static int usernameAnchor;
		public static int usernameInput;
		public static int verifyCodeInput;
		public static int verifyPanel;
		public static int webView;
		public static int web_view;
	}

	/**
	 * Drawables are file based and therefore converted; defaultAvatar looks up default_avatar.
	 */
	public static class DrawableIds {
		public static int defaultAvatar;
		public static int dialogIcon;
	}

	/**
	 * Animations are file based too, so slideInLeft resolves slide_in_left and backEnter resolves
	 * back_enter.
	 */
	public static class AnimIds {
		public static int backEnter;
		public static int backExit;
		public static int enter;
		public static int exit;
		public static int forwardEnter;
		public static int forwardExit;
		/**
		 * A field with the same name in another nested class is a separate lookup under a
		 * different type, so this anim loading and the layout loading resolve independently.
		 */
		public static int loading;
		public static int slideInLeft;
		public static int slideInRight;
		public static int slideOutLeft;
		public static int slideOutRight;
	}

	/**
	 * Colors are not converted, so license_link_color is looked up exactly as written.
	 */
	public static class ColorIds {
		public static int license_link_color;
		public static int license_tip_color;
	}

	/**
	 * Style names are not converted, so progressDialogTheme must exist under exactly that name.
	 */
	public static class StyleIds {
		public static int progressDialogTheme;
	}

	/**
	 * Fills all fields of the nested classes with getIdentifier; file-based names
	 * (layout, anim, drawable) are mapped from camelCase to lower_case.
	 */
	public static void init(Context context) {
		// Resources and package name both come from the passed context, so ids resolve within that
		// context's package.
		Resources res = context.getResources();
		String pkg = context.getPackageName();
		// Each call pairs a class with its resource type. The boolean says whether names are
		// converted, and it is true only for layout, drawable and anim.
		fill(res, pkg, StringIds.class, "string", false);
		fill(res, pkg, LayoutIds.class, "layout", true);
		fill(res, pkg, IdRes.class, "id", false);
		fill(res, pkg, DrawableIds.class, "drawable", true);
		fill(res, pkg, AnimIds.class, "anim", true);
		fill(res, pkg, ColorIds.class, "color", false);
		fill(res, pkg, StyleIds.class, "style", false);
	}

	private static void fill(Resources res, String pkg, Class<?> clazz, String type, boolean fileName) {
		// getDeclaredFields covers only the fields declared in the given class, which is why each
		// nested class is passed on its own.
		for (Field field : clazz.getDeclaredFields()) {
			int mod = field.getModifiers();
			// Only static, non-final int fields are written; anything else in a class, such as a
			// constant, is skipped and left as it is.
			if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || field.getType() != int.class) {
				continue;
			}
			String name = fileName ? toFileName(field.getName()) : field.getName();
			try {
				// getIdentifier returns 0 when nothing matches, so a missing resource leaves the
				// field at 0 rather than failing; the null receiver is how a static field is set.
				field.setInt(null, res.getIdentifier(name, type, pkg));
			} catch (IllegalAccessException e) {
				// A field that cannot be written is logged and skipped, and the loop continues
				// with the next field.
				LogUtils.printExceptionStackTrace(e);
			}
		}
	}

	/**
	 * Converts camelCase to lower_case: each capital becomes an underscore followed by its
	 * lower-case letter, except at the very start, where no underscore is added. Example:
	 * loginRegActivity becomes login_reg_activity, and a leading capital as in Exit gives exit.
	 */
	private static String toFileName(String name) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isUpperCase(c)) {
				// Consecutive capitals each get their own underscore, so ABc becomes a_bc.
				if (i > 0) {
					sb.append('_');
				}
				sb.append(Character.toLowerCase(c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
