/*
 * Wraps one private SharedPreferences file, named by prefName, with typed save and load helpers,
 * plus a pair that stores a UserInfo as separate keys. Every method opens the file again with the
 * given context, so the only state held here is the file name. Writes go through commit(), which
 * blocks until written and returns whether it succeeded. The user helpers and clearPrefs share
 * keys such as uid. A value saved by saveUserInfo can therefore also be read on its own through
 * getInt or getString.
 */
package com.velbetro.langren.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcelable;

import com.velbetro.langren.bean.UserInfo;

public class PrefUtil {

	//The Preference File name
	public static String prefName = "ExampleAndroidCommon";

	private PrefUtil(){
		// Throwing here blocks instances even through reflection, so the class can only be used
		// through its static methods.
		throw new AssertionError();
	}

	/**
	 * save a string.
	 * @param context the context, to get the SharedPreferences
	 * @param key the string's key
	 * @param value the string's value
	 * @return true if success, else false
	 */
	public static boolean putString(Context context, String key,
			String value) {
		SharedPreferences settings = context.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor PE = settings.edit();
		PE.putString(key, value);
		return PE.commit();
	}

	/**
	 * load a string.
	 * @param context
	 * @param key
	 * @return null if not found
	 */
	public static String getString(Context context, String key) {
		return getString(context, key, null);
	}

	/**
	 * load a string.
	 * @param context
	 * @param key
	 * @param defValue
	 * @return defValue if not found
	 */
	public static String getString(Context context, String key,
			String defValue) {
		SharedPreferences settings = context.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		return settings.getString(key, defValue);
	}

	/**
	 * save a int value.
	 * @param context
	 * @param key
	 * @param value
	 * @return true if success, else false
	 */
	public static boolean putInt(Context context, String key, int value) {
		SharedPreferences settings = context.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor PE = settings.edit();
		PE.putInt(key, value);
		return PE.commit();
	}

	public static int getInt(Context context, String key) {
		// An absent key gives -1, so a stored -1 cannot be told apart from a missing key.
		return getInt(context, key, -1);
	}

	public static int getInt(Context context, String key, int defValue) {
		SharedPreferences settings = context.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		return settings.getInt(key, defValue);
	}

	/**
	 * save a long value.
	 * @param context
	 * @param key
	 * @param value
	 * @return true if success, else false
	 */
	public static boolean putLong(Context context, String key, long value) {
		SharedPreferences settings = context.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor PE = settings.edit();
		PE.putLong(key, value);
		return PE.commit();
	}

	public static long getLong(Context context, String key) {
		// Follows the same -1 convention as getInt for missing keys.
		return getLong(context, key, -1L);
	}

	public static long getLong(Context context, String key, long defValue) {
		SharedPreferences settings = context.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		return settings.getLong(key, defValue);
	}

	/**
	 * save a float value.
	 * @param context
	 * @param key
	 * @param value
	 * @return true if success, else false
	 */
	public static boolean saveFloat(Context context, String key, float value) {
		SharedPreferences settings = context.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor PE = settings.edit();
		PE.putFloat(key, value);
		return PE.commit();
	}

	public static float getFloat(Context context, String key) {
		// A missing key gives -1.0F, so a stored -1.0F cannot be told apart from a missing key.
		return getFloat(context, key, -1.0F);
	}

	public static float getFloat(Context context, String key,
			float defValue) {
		SharedPreferences settings = context.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		return settings.getFloat(key, defValue);
	}

	/**
	 * save a boolean value.
	 * @param context
	 * @param key
	 * @param value
	 * @return true if success, else false
	 */
	public static boolean putBoolean(Context context, String key, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor PE = settings.edit();
		PE.putBoolean(key, value);
		return PE.commit();
	}

	public static boolean getBoolean(Context context, String key) {
		return getBoolean(context, key, false);
	}

	public static boolean getBoolean(Context context, String key,
			boolean defValue) {
		SharedPreferences settings = context.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		return settings.getBoolean(key, defValue);
	}

	/**
	 * clear all the data in SharedPreferences
	 * @param context
	 */
	public static void clearPrefs(Context context) {
		SharedPreferences settings = context.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		// Removes every key in this file, including those saved by saveUserInfo, not just user
		// data.
		settings.edit().clear().commit();
		// Logged after clearing, so the uid shown is the -1 default unless another writer has
		// added it back.
		LogUtil.logWay("显示数据："+settings.getInt("uid",-1));
	}

	/**
	 * function framework to save a parcelable interface object; stores nothing.
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void saveParcelable(Context context, String key,
			Parcelable value) {
		SharedPreferences settings = context.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		settings.edit();
	}

	/***************************以下方法为封装类的保存************************/
	/***********************************************************************/
	/**
	 * 保存用户类
	 * @param context
	 * @param user
	 * @return true if success, else false
	 */
	public static boolean saveUserInfo(Context context, UserInfo user ){
		SharedPreferences settings = context.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor PE = settings.edit();
		// Each field goes under its own key, and getUserInfo must use the same key names. The uid
		// key holds the value of getId. A null user throws before anything is written.
		PE.putString("sign",user.getSign());
		PE.putInt("popularity",user.getPopularity());
		PE.putInt("uid",user.getId());
		PE.putString("nick",user.getNick());
		PE.putInt("sex",user.getSex());
		PE.putString("img",user.getImg());
		PE.putInt("balance",user.getBalance());
		PE.putInt("exp",user.getExp());
		PE.putString("region",user.getRegion());
		PE.putInt("win",user.getWin());
		PE.putInt("lose",user.getLose());
		PE.putInt("escape",user.getEscape());
		PE.putString("img_min",user.getImg_min());
		return PE.commit();
	}

	/**
	 * 得到保存用户类信息
	 * @param context
	 * @return 保存的用户信息
	 */
	public static UserInfo getUserInfo(Context context){
		SharedPreferences settings = context.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		// A new object is built on every call. Changing it does not touch the stored values until
		// it is passed to saveUserInfo.
		UserInfo user = new UserInfo();
		// Missing values default to 0 or an empty string. After clearPrefs this returns a user
		// with id 0, whereas getInt(context, "uid") would give -1.
		user.setId(settings.getInt("uid",0));
		user.setSign(settings.getString("sign",""));
		user.setPopularity(settings.getInt("popularity",0));
		user.setNick(settings.getString("nick",""));
		user.setSex(settings.getInt("sex",0));
		user.setImg(settings.getString("img",""));
		user.setImg_min(settings.getString("img_min",""));
		user.setBalance(settings.getInt("balance",0));
		user.setExp(settings.getInt("exp",0));
		user.setWin(settings.getInt("win",0));
		user.setLose(settings.getInt("lose",0));
		user.setEscape(settings.getInt("escape",0));
		user.setRegion(settings.getString("region",""));
		return user;
	}


}
