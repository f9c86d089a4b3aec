/*
 * Decides on each call whether to launch RateDialogAct, using the stored open count and flags from
 * RatePrefs. Each threshold fires when the count read before this call's increment equals the
 * threshold minus one. A negative threshold disables its branch.
 */
package com.lib.rate;

import android.content.Context;
import android.content.Intent;

public class RateDialogLauncher {
	public static boolean showIfNeeded(Context cx, int openFirstTime, int openTimes, int closeForXOpenTimes,
			int sftXTimes) {
		if (cx == null)
			return false;
		if (RatePrefs.isStarred(cx))
			return false;
		int count = RatePrefs.getOpenCount(cx);
		boolean firstTime = RatePrefs.isFirstTime(cx);
		boolean late = RatePrefs.isLate(cx);
		// the stored counter is advanced, but the checks below use the value read before
		if (count < 20)
			RatePrefs.setOpenCount(cx, count + 1);
		
		boolean showNow = false;
		boolean skip = false;
		// For example, with openFirstTime 3, the third call reads a count of 2, which equals 3 -
		// 1, so it shows the dialog and clears the first-time flag.
		if (openFirstTime >= 0 && firstTime && count == openFirstTime - 1) {
			showNow = true;
			skip = true;
			RatePrefs.setFirstTime(cx, false);
		} else if (closeForXOpenTimes >= 0 && late && count == closeForXOpenTimes - 1) {
			showNow = true;
			skip = true;
			RatePrefs.setLate(cx, false);
		} else if (sftXTimes >= 0 && count == sftXTimes - 1) {
			showNow = true;
			skip = true;
		} else if (openTimes >= 0 && count == openTimes - 1) {
			showNow = true;
		}
		// Only the openTimes branch resets the counter to 0, so it fires again every openTimes
		// calls. The counter stops at 20, so any threshold above 21 can never match.
		if (showNow) {
			if (!skip)
				RatePrefs.setOpenCount(cx, 0);
			cx.startActivity(new Intent(cx, RateDialogAct.class));
			return true;
		}
		return false;
	}
}
