/*
 * Stores the signed-in user's profile, login token and city, plus app settings, in two private
 * SharedPreferences files, and reads them back with fixed defaults. Profile and login saves write
 * the userinfo file, clearUserInfo empties only that file, and the setting file keeps the
 * notification switch, the bound BLE device address and four message toggles. No state is held in
 * the class: each method opens the file from the given Context, and every write ends with a
 * synchronous commit.
 */
package com.talletia.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.talletia.model.LoginModel;
import com.talletia.model.UserInfoModel;

public class SharedPreferencesTools {
	
	/**
	 * Account data goes to the first file and device or app preferences to the second, so
	 * clearUserInfo can wipe the account without touching settings.
	 */
	private static final String PREFERENCES_NAME_USERINFO = "userinfo";
	private static final String PREFERENCES_NAME_SETTING = "setting";
	
	/**
	 * Keys in the userinfo file. saveUserInfo and saveLoginInfo write the same four profile keys,
	 * so whichever ran last decides their values.
	 */
	private static final String KEY_UID = "uid";
	private static final String KEY_AVATAR_URL = "avatar_url";
	private static final String KEY_FULLNAME = "fullname";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_GENDER = "gender";
	private static final String KEY_LOGIN_TYPE = "type";
	private static final String KEY_LOGIN_TYPE_ID = "type_id";
	private static final String KEY_CITY = "city";
	
	/**
	 * Kept in the setting file. getBoundDevice returns null, not an empty string, while no address
	 * has been saved.
	 */
	private static final String KEY_BLE_BOUND_DEVICE_ADDRESS = "ble_bound_device_address";
	
	/**
	 * Message toggles in the setting file. Each getter reads an unset toggle as true, so all four
	 * start enabled.
	 */
	private static final String KEY_BLE_MESSAGE_TEL = "ble_message_tel";
    private static final String KEY_BLE_MESSAGE_QQ = "ble_message_qq";
    private static final String KEY_BLE_MESSAGE_WECHAT = "ble_message_wechat";
    private static final String KEY_BLE_MESSAGE_LINE = "ble_message_line";
	
	/**
	 * Also read as true when it has never been written.
	 */
	private static final String KEY_NOTIFICATION_ENABLE = "notification_enable";
	
	 /**
	  * 存储用户资料
	  * @param context
	  * @param userinfo
	  */
	public static void saveUserInfo(Context context, UserInfoModel userinfo) {
		// A null context makes the call a silent no-op. userinfo itself is not checked and must be
		// non-null.
		if (context == null) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
		// All four puts go through one editor, so a single commit writes them together. The commit
		// blocks until the write finishes, and its boolean result is ignored.
		Editor editor = pref.edit();
		editor.putInt(KEY_UID, userinfo.uid);
		editor.putString(KEY_AVATAR_URL, userinfo.avatar_url);
		editor.putString(KEY_FULLNAME, userinfo.name);
		editor.putInt(KEY_GENDER, userinfo.gender);
		editor.commit();
	}
	
	  /**
	   * 存储登录信息
	   * @param context
	   * @param login
	   */
	public static void saveLoginInfo(Context context, LoginModel login) {
		if (context == null) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		// Profile fields come from login.userinfo, which must be non-null. Token, type and type id
		// are written only here, and a later saveUserInfo leaves them in place.
		editor.putInt(KEY_UID, login.userinfo.uid);
		editor.putString(KEY_AVATAR_URL, login.userinfo.avatar_url);
		editor.putString(KEY_FULLNAME, login.userinfo.name);
		editor.putInt(KEY_GENDER, login.userinfo.gender);
		editor.putString(KEY_TOKEN, login.token);
		editor.putString(KEY_LOGIN_TYPE, login.type);
		editor.putString(KEY_LOGIN_TYPE_ID, login.typeId);
		editor.commit();
	}
	
	public static void setCurrentCity(Context context, String city) {
	    SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        // The city shares the userinfo file, so clearUserInfo also removes it and getCurrentCity
        // then returns an empty string.
        editor.putString(KEY_CITY, city);
        editor.commit();
	}
	
	/**
	 * 获取用户配置信息
	 * @param context
	 * @return
	 */
	public static UserInfoModel loadUserInfo(Context context) {
		if (context == null) {
			return null;
		}
		// A fresh model is filled with defaults for missing keys: uid -1, empty avatar and name,
		// and gender 1. After clearUserInfo it still returns an object; null comes back only for a
		// null context.
		UserInfoModel userinfo = new UserInfoModel();
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
		userinfo.uid = pref.getInt(KEY_UID, -1);
		userinfo.avatar_url = pref.getString(KEY_AVATAR_URL, "");
		userinfo.name = pref.getString(KEY_FULLNAME, "");
		userinfo.gender = pref.getInt(KEY_GENDER, 1);
		return userinfo;
	}
	
	/**
	 * 清理用户资料
	 * @param context
	 */
	public static void clearUserInfo(Context context) {
		if (context == null) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		// clear() removes every key in the userinfo file, including token, login type, type id and
		// city, but the setting file is untouched.
		editor.clear();
		editor.commit();
	}
	
	public static String getUserAvatar(Context context) {
	    SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
        return pref.getString(KEY_AVATAR_URL, "");
	}
	
	public static int getUserGender(Context context) {
	    SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
        // Falls back to gender 1, as loadUserInfo does; Tools.getDefaultUserAvatar maps 1 to the
        // male default image.
        return pref.getInt(KEY_GENDER, 1);
	}
	
	public static void setUserAvatar(Context context, String url) {
	    SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
        // Changes only the avatar key; the other profile fields stay as they were.
        pref.edit().putString(KEY_AVATAR_URL, url).commit();
	}
	
	public static int getMyUid(Context context) {
	    SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
        // -1 is the fallback when no uid was saved, the same default loadUserInfo uses.
        return pref.getInt(KEY_UID, -1);
	}
	
	public static String getToken(Context context) {
	    SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
        // An empty string means no token was stored or the userinfo file was cleared.
        return pref.getString(KEY_TOKEN, "");
	}
	
	public static String getFullname(Context context) {
	    SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
        return pref.getString(KEY_FULLNAME, "");
	}
	
	public static String getLoginType(Context context) {
	    SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
        return pref.getString(KEY_LOGIN_TYPE, "");
	}
	
	public static String getLoginTypeId(Context context) {
	    SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
        return pref.getString(KEY_LOGIN_TYPE_ID, "");
	}
	
	public static String getCurrentCity(Context context) {
	    SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_USERINFO, Context.MODE_PRIVATE);
        return pref.getString(KEY_CITY, "");
	}

	public static boolean getNotificationEnable(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		return pref.getBoolean(KEY_NOTIFICATION_ENABLE, true);
	}

	public static void setNotificationEnable(Context context, boolean enabled) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		pref.edit().putBoolean(KEY_NOTIFICATION_ENABLE, enabled).commit();
	}
	
	public static String getBoundDevice(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		return pref.getString(KEY_BLE_BOUND_DEVICE_ADDRESS, null);
	}
	
	public static void saveBoundDevice(Context context, String address) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(KEY_BLE_BOUND_DEVICE_ADDRESS, address);
		editor.commit();
	}
	
	public static void setTelMessageEnable(Context context, boolean enable) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean(KEY_BLE_MESSAGE_TEL, enable);
		editor.commit();
	}
	
	public static void setQQMessageEnable(Context context, boolean enable) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean(KEY_BLE_MESSAGE_QQ, enable);
		editor.commit();
	}
	
	public static void setWechatMessageEnable(Context context, boolean enable) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean(KEY_BLE_MESSAGE_WECHAT, enable);
		editor.commit();
	}
	
	public static void setLineMessageEnable(Context context, boolean enable) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean(KEY_BLE_MESSAGE_LINE, enable);
		editor.commit();
	}

	public static boolean getTelMessageEnable(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		return pref.getBoolean(KEY_BLE_MESSAGE_TEL, true);
	}

	public static boolean getQQMessageEnable(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		return pref.getBoolean(KEY_BLE_MESSAGE_QQ, true);
	}

	public static boolean getWechatMessageEnable(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		return pref.getBoolean(KEY_BLE_MESSAGE_WECHAT, true);
	}

	public static boolean getLineMessageEnable(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME_SETTING, Context.MODE_PRIVATE);
		return pref.getBoolean(KEY_BLE_MESSAGE_LINE, true);
	}

}
