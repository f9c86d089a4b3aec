package com.app.studio.voicerecord;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The list of recordings in child_list_file. */
public class MyListView extends ListView {
    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
