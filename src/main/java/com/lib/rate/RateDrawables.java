/*
 * Holds drawable resource ids as fixed integers rather than R references, so they stay valid only
 * while the app's resource table assigns these same values. RateDialogAct switches each star
 * between its plain and selected image.
 */
package com.lib.rate;

public final class RateDrawables {
    public static final int bg_act_rate     = 0x7f070067;
    public static final int bg_rate         = 0x7f07006c;
        public static final int bg_star_empty   = 0x7f07006e;
    public static final int bg_star_filled  = 0x7f07006f;

    public static final int ic_star_1       = 0x7f0700de;
        public static final int ic_star_2       = 0x7f0700df;
        public static final int ic_star_3       = 0x7f0700e0;
        public static final int ic_star_4       = 0x7f0700e1;
        public static final int ic_star_5       = 0x7f0700e2;
    
    /**
     * These selected images are set on every star up to and including the tapped one.
     */
    public static final int ic_star_sel_1   = 0x7f0700e3;
        public static final int ic_star_sel_2   = 0x7f0700e4;
        public static final int ic_star_sel_3   = 0x7f0700e5;
        public static final int ic_star_sel_4   = 0x7f0700e6;
        public static final int ic_star_sel_5   = 0x7f0700e7;
}
