/*
 * Fills a dialog list from parallel arrays of labels and drawable ids. The base ArrayAdapter
 * builds each row from the platform select_dialog_item layout, then getView puts the icon with the
 * same index left of the label, 12 dp apart, in white text.
 */
package com.app.studio.voicerecord.player;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class IconListAdapter extends ArrayAdapter<String> {
    private List<Integer> iconIds;
    public IconListAdapter(Context context, String[] texts, Integer[] iconIds) {
        super(context, android.R.layout.select_dialog_item, texts);
        // Index i of iconIds pairs with index i of texts, so both arrays need the same length.
        this.iconIds = Arrays.asList(iconIds);
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(android.R.id.text1);

        textView.setCompoundDrawablesWithIntrinsicBounds(iconIds.get(position), 0, 0, 0);
        textView.setCompoundDrawablePadding(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));
        textView.setTextColor(Color.WHITE);
        return view;
    }
}
