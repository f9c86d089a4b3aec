/*
 * Holds the string resource ids for the rating screen; RateDialogAct reads rate_thanks for its
 * toast.
 */
package com.lib.rate;

public final class RateStrings {
    public static final int rate_close              = 0x7f0c0157;
    public static final int rate_content            = 0x7f0c0158;
    public static final int rate_late               = 0x7f0c015b;
    public static final int rate_thanks             = 0x7f0c015c;
}
