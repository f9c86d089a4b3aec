/*
 * Reads and writes the rating state in one private SharedPreferences file, which
 * RateDialogLauncher and RateDialogAct share. Every setter calls commit, which writes
 * synchronously, so a value stored just before finish() or startActivity is already saved when the
 * next check reads it.
 */
package com.lib.rate;

import android.content.Context;
import android.content.SharedPreferences;

public class RatePrefs {
	private static String prefName = "pref_rate_main";

	public static SharedPreferences getPrefs(Context cx) {
		return cx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	}

	private static final String PREF_RATE_STAR  = "pref_rate_star";
	private static final String PREF_RATE_OPEN  = "pref_rate_open";
	private static final String PREF_RATE_FIRST = "pref_rate_first";
	private static final String PREF_RATE_LATE = "pref_rate_late";
	
	public static void setClosed(Context cx, boolean close) {
		getPrefs(cx).edit().putBoolean("pref_rate_close", close).commit();
	}
	public static void setFirstTime(Context cx, boolean first) {
		getPrefs(cx).edit().putBoolean(PREF_RATE_FIRST, first).commit();
	}
	public static void setLate(Context cx, boolean late) {
		getPrefs(cx).edit().putBoolean(PREF_RATE_LATE, late).commit();
	}
	public static void setOpenCount(Context cx, int openCount) {
		getPrefs(cx).edit().putInt(PREF_RATE_OPEN, openCount).commit();
	}
	public static void setStarred(Context cx, boolean starred) {
		getPrefs(cx).edit().putBoolean(PREF_RATE_STAR, starred).commit();
	}
	
	/**
	 * A missing first-time key reads as true, so a fresh install counts as the first time; late
	 * and starred default to false and the open count to 0.
	 */
	public static boolean isFirstTime(Context cx) {
		return getPrefs(cx).getBoolean(PREF_RATE_FIRST, true);
	}
	public static boolean isLate(Context cx) {
		return getPrefs(cx).getBoolean(PREF_RATE_LATE, false);
	}
	public static boolean isStarred(Context cx) {
		return getPrefs(cx).getBoolean(PREF_RATE_STAR, false);
	}
	public static int getOpenCount(Context cx) {
		return getPrefs(cx).getInt(PREF_RATE_OPEN, 0);
	}
}
