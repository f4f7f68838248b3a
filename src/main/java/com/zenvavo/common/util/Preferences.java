/*
 * Wraps the app's private SharedPreferences file, named after the package. set chooses the typed
 * put from the value's runtime class, the getters take defaults, and lists are stored as strings
 * joined with ";". The constructor is protected, so instances are created through subclasses.
 */
package com.zenvavo.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.List;

public class Preferences {

	protected SharedPreferences sharedPreferences = null;

	protected Preferences(Context ctx) {
		String packageName = ctx.getPackageName();
		sharedPreferences = ctx.getSharedPreferences(packageName,
				Context.MODE_PRIVATE);
	}

	public <T> void set(String key, T value) {
		// A null value throws a NullPointerException here. A type outside the listed ones, such as
		// Double, throws before anything is written.
		final Class<? extends Object> type = value.getClass();
		SharedPreferences.Editor edit = sharedPreferences.edit();
		if (type.equals(String.class)) {
			edit.putString(key, (String) value);
		} else if (type.equals(Integer.class) || type.equals(int.class)) {
			edit.putInt(key, (Integer) value);
		} else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
			edit.putBoolean(key, (Boolean) value);
		} else if (type.equals(Long.class) || type.equals(long.class)) {
			edit.putLong(key, (Long) value);
		} else if (type.equals(Float.class) || type.equals(float.class)) {
			edit.putFloat(key, (Float) value);
		} else {
			throw new IllegalArgumentException("Unsupported type "
					+ value.getClass().toString());
		}
		// commit writes synchronously and returns whether the write succeeded, which this method
		// ignores.
		edit.commit();
	}

	public String getString(String key) {
		// A missing key reads as an empty string.
		return getString(key,"");
	}
	
	public String getString(String key, String def) {
		return sharedPreferences.getString(key, def);
	}
	
	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean def) {
		return sharedPreferences.getBoolean(key, def);
	}

	public long getLong(String key, long def) {
		return sharedPreferences.getLong(key, def);
	}

	public List<String> getStrings(String key) {
		String delimiter = ";";
		// A missing key gives an empty list. omitEmptyStrings drops blank parts, so "a;;b" yields
		// [a, b].
		return Lists.newArrayList(Splitter.on(delimiter).omitEmptyStrings().split(sharedPreferences.getString(key, "")));
	}

	public List<Long> getLongs(String key) {
		List<String> strings = getStrings(key);
		List<Long> ret = Lists.newArrayList();
		for (String string : strings) {
			// A stored part that is not a number throws a NumberFormatException.
			ret.add(Long.parseLong(string));
		}
		return ret;
	}

	public void putIterables(String key, Iterable<?> iterable) {
		// Each element is written through toString. An element that contains ";" comes back from
		// getStrings as several entries.
		sharedPreferences.edit().putString(key, Joiner.on(";").join(iterable))
				.commit();
	}
}
