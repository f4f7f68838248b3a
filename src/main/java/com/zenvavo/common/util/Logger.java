/*
 * Thin wrappers over android.util.Log that use the caller's simple class name as the tag.
 */
package com.zenvavo.common.util;

import android.util.Log;

public class Logger {

	public static <T> void d(T caller, String string) {
		String tag = "Debug";
		// A null caller falls back to the tag "Debug", which the string-only overload relies on. w
		// and e have no such check and need a non-null caller.
		if(caller != null){
			tag = caller.getClass().getSimpleName();
		}
		Log.d(tag, string);
	}
	
	public static void d(String string) {
		d(null, string);
	}

	public static <T> void w(T caller, String string) {
		Log.w(caller.getClass().getSimpleName(), string);
	}
	public static <T> void e(T caller, String string) {
		Log.e(caller.getClass().getSimpleName(), string);
	}
	
}
