/*
 * Lets the title of a checkbox preference wrap onto several lines: each time the row is bound, the
 * base class fills in the views, and then the title TextView, if the layout has one, is taken out
 * of single-line mode.
 */
package com.syrelix.app;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

// Checkbox preference with dynamic resizing of preference title (i.e. with multiple lines, if needed):
public class CustomCheckboxPreference extends CheckBoxPreference
{
    public CustomCheckboxPreference(Context context)
    {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);

        TextView titleTextView = (TextView) holder.findViewById(android.R.id.title);
        // A layout may have no view with android.R.id.title, so the null check lets binding go on
        // without a title to change.
        if (titleTextView != null)
        {
            titleTextView.setSingleLine(false);
        }
    }
}
