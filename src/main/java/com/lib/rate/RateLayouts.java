/*
 * Holds the layout resource id that RateDialogAct passes to setContentView.
 */
package com.lib.rate;

public final class RateLayouts {
    public static final int activity_rate = 0x7f0a0026;
}
