/*
 * Builds an alert dialog around the save_name_dialog layout, with the name field prefilled. The
 * Save button fills the caller's Message from the field and the radio group and sends it, while
 * Cancel only closes the dialog. The caller owns the Message, and its handler decides what happens
 * with the name and kind.
 */
package com.milelia.ringdroid2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.app.studio.voicerecord.R;

/**
 * Asks the name and kind of the file to save. Save sends the response with the name as obj and the
 * kind as arg1: 0 music, 1 alarm, 2 notification, 3 ringtone.
 */
public class SaveNameDialog extends AlertDialog {
    private final EditText nameText;
    private final RadioGroup kindGroup;

    public SaveNameDialog(Activity activity, Resources resources, String defaultName, final Message response) {
        super(activity);
        // Inflated without a parent because setView places the view inside the dialog.
        View view = activity.getLayoutInflater().inflate(R.layout.save_name_dialog, null);
        nameText = view.findViewById(R.id.save_name);
        nameText.setText(defaultName);
        kindGroup = view.findViewById(R.id.save_kind);
        setView(view);
        setTitle(resources.getText(R.string.save_dialog_title));
        setButton(BUTTON_POSITIVE, resources.getText(R.string.save_button), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                response.obj = nameText.getText().toString();
                // The checked button's position among the group's children becomes the kind, so
                // the codes follow the order of the buttons in the layout.
                response.arg1 = kindGroup.indexOfChild(kindGroup.findViewById(kindGroup.getCheckedRadioButtonId()));
                // Delivers the filled Message to the handler it was obtained for.
                response.sendToTarget();
            }
        });
        // A null listener means Cancel only dismisses the dialog and sends nothing.
        setButton(BUTTON_NEGATIVE, resources.getText(R.string.cancel), (OnClickListener) null);
    }
}
