package com.mg.magicalweather.util;

import android.content.Context;

import com.mg.magicalweather.BuildConfig;

import java.lang.reflect.Field;

public final class StoreTools {
	
	public static boolean isAmazon() {
		return buildConfigBooleanField("IsAmazon");
	}
	
	public static boolean isSamsung() {
		return buildConfigBooleanField("IsSamsung");
	}

	public static String getMarketURL(Context c) {
		return getMarketURL(c, c.getApplicationContext().getPackageName());
	}
	
	/**
	 * Amazon is checked first, so a build with both flags set gets the Amazon link; a null context
	 * yields an empty string.
	 */
	public static String getMarketURL(Context c, String packageName) {
		String url = "";
		if (c != null) {
			if (isAmazon()) {
				url = "http://www.amazon.com/gp/mas/dl/android?p=";
			} else if (isSamsung()) {
				url = "http://apps.samsung.com/appquery/appDetail.as?appId=";
			} else {
				url = "market://details?id=";
			}
			url += packageName;
		}
		return url;
	}
	
	/**
	 * Returns the field's value only when it is a String; a missing field returns null without
	 * logging, while access problems are logged.
	 */
	public static String buildConfigStringField(String fieldName) {
		try {
			Field f = BuildConfig.class.getField(fieldName);
			if (f != null) {
				Object value = f.get(null);
				Log.v("StoreTools", fieldName + " " + value);
				if (value != null && value instanceof String) {
					return (String)value;
				}
			}
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
			Log.e("StoreTools", "IllegalArgumentException "+fieldName, e);
		} catch (IllegalAccessException e) {
			Log.e("StoreTools", "IllegalAccessException "+fieldName, e);
		}
		return null;
	}
	
	public static boolean buildConfigBooleanField(String fieldName) {
		try {
			Field f = BuildConfig.class.getField(fieldName);
			if (f != null) {
				// Passing null works because BuildConfig fields are static; the value is also
				// written to the file log.
				boolean value = f.getBoolean(null);
				Log.v("StoreTools", fieldName + " " + value);
				return value;
			} else {
				Log.e("StoreTools", "No field " + fieldName);
				Field[] fields = BuildConfig.class.getDeclaredFields();
				for (Field field : fields) {
					Object value = field.get(BuildConfig.class);
					Log.e("StoreTools", "- " + field.getName() + " " + value);
				}
			}
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
			Log.e("StoreTools", "IllegalArgumentException "+fieldName, e);
		} catch (IllegalAccessException e) {
			Log.e("StoreTools", "IllegalAccessException "+fieldName, e);
		}
		return false;
	}
}
