/*
 * Checks two widgets on a Robolectric screen: the span count of ColumnGridLayoutManager is read
 * from the RecyclerView's laid-out width, and binding a CustomCheckboxPreference lifts its title's
 * one-line limit. Each test builds its views on one shared activity and runs the main looper
 * itself, so the order of attaching, laying out and asserting decides the values seen.
 */
package com.syrelix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The mdpi qualifier makes one dp one pixel, so the 1000dp screen gives the RecyclerView exactly
 * 1000px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h600dp-mdpi")
public class WidgetTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    // max_width 600dp over 3 desired columns proposes 200px; at 1000px the loop settles on 5.
    @Test
    public void spanCountFollowsTheLaidOutWidth() {
        RecyclerView recyclerView = new RecyclerView(activity);
        activity.setContentView(recyclerView);
        // Running the main looper performs the pending layout pass, which gives the view its
        // width.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, recyclerView.getWidth());

        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        // The width is already known here, so the span count is 5 as soon as the manager is
        // attached.
        recyclerView.setLayoutManager(layoutManager);
        assertEquals(5, layoutManager.getSpanCount());
    }

    @Test
    public void spanCountWaitsForAWidth() {
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // No layout pass has run yet, so the width is still zero and the count stays at the 3
        // desired columns.
        assertEquals(3, layoutManager.getSpanCount());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, layoutManager.getSpanCount());

        // Reattached, it counts from the three desired columns again.
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(recyclerView);
        assertEquals(5, layoutManager.getSpanCount());
    }

    @Test
    public void checkboxTitleWraps() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long title");
        ViewGroup parent = new FrameLayout(activity);
        View view = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), parent, false);
        TextView title = view.findViewById(android.R.id.title);
        assertEquals(1, title.getMaxLines());

        // The holder wraps the inflated view, so binding changes the same title view that the
        // assertions read.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
