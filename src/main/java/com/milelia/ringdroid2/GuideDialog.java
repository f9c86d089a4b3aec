package com.milelia.ringdroid2;

import android.app.Activity;
import android.app.AlertDialog;

import com.app.studio.voicerecord.R;

/**
 * A short guide to the editor's controls. Opened from its button it also closes on a touch
 * outside; shown by itself at the start it waits for OK.
 */
public class GuideDialog extends AlertDialog {
    public GuideDialog(Activity activity, boolean fromButton) {
        super(activity);
        setTitle(R.string.editor_guide_title);
        setMessage(activity.getText(R.string.editor_guide_text));
        setButton(BUTTON_POSITIVE, activity.getText(R.string.ok), (OnClickListener) null);
        setCanceledOnTouchOutside(fromButton);
    }
}
