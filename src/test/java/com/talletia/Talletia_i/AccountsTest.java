/*
 * Drives the account screens end to end under Robolectric against the local server from
 * ServerRule. The flows are registering, phone login, resetting and changing a password, editing
 * the profile and avatar, logging out, social sign-ins and a launch from qqhealth. Each test types
 * into fields, clicks, and waits for toasts or for the activity to finish. It then checks what
 * SharedPreferencesTools stored and what the server now answers. Several flows first abandon a
 * request by leaving the screen before its answer arrives, then repeat it, to show that a late
 * answer does not disturb the retry.
 */
package com.talletia.Talletia_i;

import static com.talletia.Talletia_i.Screens.click;
import static com.talletia.Talletia_i.Screens.awaitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talletia.ServerRule;
import com.talletia.model.LoginModel;
import com.talletia.model.UserInfoModel;
import com.talletia.network.json.GetProfileRequest;
import com.talletia.network.json.LoginRequest;
import com.talletia.tools.SharedPreferencesTools;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	/**
	 * A fresh server per test, so no account carries over between tests.
	 */
	@Rule
	public ServerRule rule = new ServerRule();

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps the button, then leaves the screen by its title's back before the answer comes. */
	private static void tapAndLeave(Activity activity, int id) {
		activity.findViewById(id).performClick();
		activity.findViewById(R.id.layout_fragment_dialog_title_back_btn).performClick();
		// Runs the back navigation now, so the fragment is already gone when the answer arrives.
		activity.getFragmentManager().executePendingTransactions();
	}

	private static LoginActivity login() {
		// setup and visible create, start and resume the activity and attach its window, so clicks
		// reach the views.
		return Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
	}

	private static Object[] loginByRequest(String phone, String password) {
		return ServerRule.call(client -> {
			LoginRequest request = new LoginRequest(client, 0);
			request.setData(phone, password);
			return request;
		});
	}

	/**
	 * A finished login leaves the expected uid and a token stored, the activity finishing with
	 * RESULT_OK, and a broadcast with the login action sent.
	 */
	private static void assertLoggedIn(Activity activity, int uid) {
		assertEquals(uid, SharedPreferencesTools.getMyUid(activity));
		assertTrue(SharedPreferencesTools.getToken(activity).length() > 0);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "Talletia_i.Action.Login".equals(i.getAction())));
	}

	@Test
	public void registerChecksThePhoneThenTheCodeAndLogsIn() {
		LoginActivity activity = login();
		click(activity, R.id.fragment_login_guide_register);
		awaitToast(activity, R.string.phone_number_empty);
		// Ten digits fail the format check; eleven pass.
		type(activity, R.id.fragment_login_guide_phone, "1380000000");
		click(activity, R.id.fragment_login_guide_register);
		awaitToast(activity, R.string.phone_number_invalid_format);
		type(activity, R.id.fragment_login_guide_phone, "13800000001");
		click(activity, R.id.fragment_login_guide_register);
		// The code request succeeded once the register form with its done button appears.
		ServerRule.await(() -> activity.findViewById(R.id.fragment_register_done_btn) != null);
		// A new code asked for once the countdown ends, the screen left before it comes: the
		// answer finds the fragment detached, and the next code opens the screen again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		tapAndLeave(activity, R.id.fragment_register_send_verify_code_btn);
		click(activity, R.id.fragment_login_guide_register);
		ServerRule.await(() -> activity.findViewById(R.id.fragment_register_done_btn) != null);

		// Missing fields are reported in order: nickname, then code, then password.
		click(activity, R.id.fragment_register_done_btn);
		awaitToast(activity, R.string.username_empty);
		type(activity, R.id.fragment_register_nickname, "Ann");
		click(activity, R.id.fragment_register_done_btn);
		awaitToast(activity, R.string.verify_code_empty);
		// Types a code that surely differs from the one the server logged, so the next submit hits
		// the wrong-code error.
		type(activity, R.id.fragment_register_verify_code, "000000".equals(rule.verifyCode("13800000001")) ? "111111" : "000000");
		click(activity, R.id.fragment_register_done_btn);
		awaitToast(activity, R.string.password_empty);
		type(activity, R.id.fragment_register_password, "secret");
		click(activity, R.id.fragment_register_done_btn);
		awaitToast(activity, R.string.verify_code_error);

		type(activity, R.id.fragment_register_verify_code, rule.verifyCode("13800000001"));
		click(activity, R.id.fragment_register_done_btn);
		ServerRule.await(activity::isFinishing);
		assertEquals("Ann", SharedPreferencesTools.getFullname(activity));
		// The expected uid comes from a fresh login with the same phone and password.
		assertLoggedIn(activity, (Integer) ((LoginModel) loginByRequest("13800000001", "secret")[1]).userinfo.uid);
	}

	@Test
	public void loginByPhoneRefusesAWrongPassword() {
		// The account comes straight from the server, not through the screens.
		LoginModel ann = rule.register("13800000001", "Ann");
		LoginActivity activity = login();
		click(activity, R.id.fragment_login_guide_login);
		type(activity, R.id.fragment_login_phone, "13800000001");
		type(activity, R.id.fragment_login_password, "secret");
		// A first login is abandoned before its answer; the retry below must not be affected by
		// it.
		tapAndLeave(activity, R.id.fragment_login);
		click(activity, R.id.fragment_login_guide_login);
		type(activity, R.id.fragment_login_phone, "13800000001");
		type(activity, R.id.fragment_login_password, "wrong");
		click(activity, R.id.fragment_login);
		// A wrong password only raises a toast and leaves the screen open for another try.
		awaitToast(activity, R.string.login_failed);
		type(activity, R.id.fragment_login_password, "secret");
		click(activity, R.id.fragment_login);
		ServerRule.await(activity::isFinishing);
		assertLoggedIn(activity, ann.userinfo.uid);
	}

	@Test
	public void resetThenChangeThePassword() {
		LoginModel ann = rule.register("13800000001", "Ann");
		LoginActivity activity = login();
		click(activity, R.id.fragment_login_guide_login);
		click(activity, R.id.fragment_login_forget_password);
		type(activity, R.id.fragment_reset_password_phone, "13800000001");
		// The first code request is abandoned the same way before the real one.
		tapAndLeave(activity, R.id.fragment_reset_password_send_verify_code);
		click(activity, R.id.fragment_login_forget_password);
		type(activity, R.id.fragment_reset_password_phone, "13800000001");
		click(activity, R.id.fragment_reset_password_send_verify_code);
		awaitToast(activity, R.string.verify_code_sent);
		type(activity, R.id.fragment_reset_password_verify_code, rule.verifyCode("13800000001"));
		type(activity, R.id.fragment_reset_password, "newer");
		click(activity, R.id.fragment_reset_password_done_btn);
		awaitToast(activity, R.string.reset_password_successed);
		// The old password now yields result code 3, while the new one logs in.
		assertEquals(3, loginByRequest("13800000001", "secret")[0]);
		LoginModel login = (LoginModel) loginByRequest("13800000001", "newer")[1];

		// Stores the new login so the change-password screen acts for this account.
		SharedPreferencesTools.saveLoginInfo(activity, login);
		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		type(change, R.id.activity_change_password_old_password, "newer");
		type(change, R.id.activity_change_password_new_password, "newest");
		// A mismatched repeat is refused before the old password is checked.
		type(change, R.id.activity_change_password_repeat_new_password, "other");
		click(change, R.id.activity_change_password_save_btn);
		awaitToast(change, R.string.password_not_match);
		type(change, R.id.activity_change_password_old_password, "wrong");
		type(change, R.id.activity_change_password_repeat_new_password, "newest");
		click(change, R.id.activity_change_password_save_btn);
		awaitToast(change, R.string.old_password_error);
		type(change, R.id.activity_change_password_old_password, "newer");
		click(change, R.id.activity_change_password_save_btn);
		awaitToast(change, R.string.change_password_success);
		// Result code 0 marks a successful login with the newest password.
		assertEquals(0, loginByRequest("13800000001", "newest")[0]);
	}

	@Test
	public void editTheProfileAndAvatarThenLogOut() throws Exception {
		LoginModel ann = rule.register("13800000001", "Ann");
		// Stored before the main screen is built, so its menu shows the account's name.
		SharedPreferencesTools.saveLoginInfo(RuntimeEnvironment.getApplication(), ann);
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = home.get();
		TextView username = (TextView) main.findViewById(R.id.activity_main_menu_username);
		assertEquals("Ann", username.getText().toString());
		// Sent to the background so it can be brought back later and refresh.
		home.pause().stop();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class);
		intent.putExtra("userinfo", SharedPreferencesTools.loadUserInfo(RuntimeEnvironment.getApplication()));
		UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
		click(profile, R.id.activity_user_profile_setting);
		// The settings button opens the edit screen for a result; the recorded intent is replayed
		// into a real activity.
		Intent edit = shadowOf(profile).getNextStartedActivityForResult().intent;
		UserSettingActivity setting = Robolectric.buildActivity(UserSettingActivity.class, edit).setup().get();
		// The name arrives from the server, so the test waits for it.
		ServerRule.await(() -> "Ann".equals(((TextView) setting.findViewById(R.id.activity_user_setting_name)).getText().toString()));

		// Writes an 8 x 8 PNG into the cache, to be returned as the picked image.
		File picture = new File(setting.getCacheDir(), "me.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		click(setting, R.id.activity_user_setting_avatar);
		Intent pick = shadowOf(setting).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Answers the content picker with the file's Uri.
		shadowOf(setting).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The upload is done once the stored avatar becomes a URL on the local server.
		ServerRule.await(() -> SharedPreferencesTools.getUserAvatar(setting).startsWith("http://127.0.0.1"));

		// The name is changed and the female button checked, which is stored as gender 2.
		type(setting, R.id.activity_user_setting_name, "Annie");
		((RadioButton) setting.findViewById(R.id.activity_user_setting_female)).setChecked(true);
		click(setting, R.id.content_title_right_btn);
		ServerRule.await(setting::isFinishing);
		assertEquals("Annie", SharedPreferencesTools.getFullname(setting));
		assertEquals(2, SharedPreferencesTools.getUserGender(setting));
		UserInfoModel onServer = (UserInfoModel) ServerRule.call(client -> {
			GetProfileRequest request = new GetProfileRequest(client, 0);
			request.setData(ann.userinfo.uid);
			return request;
		})[1];
		assertEquals("Annie", onServer.name);
		// The server holds the same avatar URL that the app stored.
		assertEquals(SharedPreferencesTools.getUserAvatar(setting), onServer.avatar_url);
		// Delivers the edit screen's result back, so the profile shows the new name.
		shadowOf(profile).receiveResult(edit, shadowOf(setting).getResultCode(), null);
		assertEquals("Annie", ((TextView) profile.findViewById(R.id.activity_user_profile_name)).getText().toString());

		// Returning to the foreground refreshes the menu's name.
		home.restart().resume();
		assertEquals("Annie", username.getText().toString());
		click(main, R.id.activity_main_menu_settings);
		Intent settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
		click(settings, R.id.activity_settings_logout);
		// Logging out stores -1 as the uid at once.
		assertEquals(-1, SharedPreferencesTools.getMyUid(settings));
		shadowOf(main).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);
		// With no account, the menu's name line shows the login label.
		assertEquals(main.getString(R.string.login), username.getText().toString());
	}

	@Test
	public void socialSignInsEndInTheServersAccountOfThatSignIn() {
		int[] buttons = { R.id.fragment_login_guide_qq, R.id.fragment_login_guide_weibo, R.id.fragment_login_guide_wechat,
				R.id.activity_facebook_login_btn };
		for (int button : buttons) {
			int first = -1;
			// Each service is signed into twice from a cleared state, and both attempts must end
			// at the same server account.
			for (int attempt = 0; attempt < 2; attempt++) {
				SharedPreferencesTools.clearUserInfo(RuntimeEnvironment.getApplication());
				LoginActivity activity = login();
				click(activity, button);
				// The WeChat sign-in answers through WXEntryActivity, which the test builds from
				// the intent the app started.
				if (button == R.id.fragment_login_guide_wechat) {
					Intent wechat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
					assertEquals("com.talletia.Talletia_i.wxapi.WXEntryActivity", wechat.getComponent().getClassName());
					Robolectric.buildActivity(com.talletia.Talletia_i.wxapi.WXEntryActivity.class, wechat).setup();
				}
				ServerRule.await(activity::isFinishing);
				int uid = SharedPreferencesTools.getMyUid(activity);
				assertNotEquals(-1, uid);
				if (attempt == 1) {
					assertEquals(first, uid);
				}
				first = uid;
			}
		}
		// The last button was the Facebook one, so its login type is what remains stored.
		assertEquals("Facebook", SharedPreferencesTools.getLoginType(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void qqHealthLaunchLogsInWithQQOrAsksToSwitch() {
		// Cleared so the launcher sees no running main screen; the launch below ends by starting
		// it.
		MainActivity.sRunning = false;
		// A launch marked from qqhealth with the QQ openid logs in directly while no account is
		// stored.
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
				.putExtra("from", "qqhealth").putExtra("openid", Tencent.OPENID);
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		ServerRule.await(launcher::isFinishing);
		assertEquals("Tencent", SharedPreferencesTools.getLoginType(launcher));
		assertEquals(Tencent.OPENID, SharedPreferencesTools.getLoginTypeId(launcher));
		assertEquals(MainActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		int qqUid = SharedPreferencesTools.getMyUid(launcher);

		LoginModel ann = rule.register("13800000001", "Ann");
		// A local phone account is now stored, so the same launch must ask before switching.
		ann.type = "Local";
		ann.typeId = String.valueOf(ann.userinfo.uid);
		SharedPreferencesTools.saveLoginInfo(launcher, ann);
		launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(launcher.getString(R.string.login_qq_dialog_info), shadowOf(dialog).getMessage().toString());
		// Confirming the switch logs back into the same QQ account as before.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServerRule.await(launcher::isFinishing);
		assertEquals(qqUid, SharedPreferencesTools.getMyUid(launcher));
	}
}
