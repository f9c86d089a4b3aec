/*
 * Holds the view ids that RateDialogAct looks up for its buttons and stars, written as fixed
 * numbers tied to the app's generated resource table.
 */
package com.lib.rate;

public final class RateIds {
    public static final int btn_close   = 0x7f080054;
        public static final int btn_late    = 0x7f08005b;
        public static final int rate_bar    = 0x7f0800fc;
    public static final int star_1      = 0x7f08012d;
        public static final int star_2      = 0x7f08012e;
        public static final int star_3      = 0x7f08012f;
        public static final int star_4      = 0x7f080130;
        public static final int star_5      = 0x7f080131;
    
    public static final int tv_content  = 0x7f08015d;
    public static final int tv_title    = 0x7f080171;
}
