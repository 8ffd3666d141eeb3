/*
 * A CheckBoxPreference whose title may wrap over several lines instead of being held to one. Its
 * four constructors only pass their arguments to the superclass.
 */
package com.RaldaRa.FaisalAbdulKarim;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The title view is looked up after the superclass has bound it; a layout without
        // android.R.id.title is left as bound.
        TextView titleTextView =
                (TextView)holder.findViewById(android.R.id.title);
        if (titleTextView != null)
            titleTextView.setSingleLine(false);
    }
}
