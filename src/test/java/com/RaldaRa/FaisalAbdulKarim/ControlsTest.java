/*
 * Checks, on a Robolectric screen of 1600 by 1080 dp at mdpi, how ColumnGridLayoutManager picks
 * its column count from the RecyclerView's width. It does so both when the view is attached
 * through a resumed Activity and when computeSpanCount is called directly. It also checks that
 * CustomCheckboxPreference's title wraps in the preference library's layout.
 */
package com.RaldaRa.FaisalAbdulKarim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.ref.WeakReference;

/**
 * ColumnGridLayoutManager's column rule, on the comment's example of a screen 1080 pixels on its
 * shorter side, and CustomCheckboxPreference in the preference library's own layout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1600dp-h1080dp-land-mdpi")
public class ControlsTest {
    /**
     * setup() resumes the Activity, so setContentView attaches the view to a live window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
    private final RecyclerView recyclerView = new RecyclerView(activity);

    /**
     * Lays the view out before attaching it, so the manager sees the width at attach time; if it
     * is attached first, the count stays 2 until layout runs.
     */
    private int columnsAttachedAtWidth(int width) {
        recyclerView.setLayoutManager(manager);
        recyclerView.layout(0, 0, width, 100);
        activity.setContentView(recyclerView);
        return manager.getSpanCount();
    }

    @Test
    public void wideGridInLandscapeGetsTheNearestColumnWidth() {
        assertEquals(3, columnsAttachedAtWidth(1600));
        // Attached again, it still starts from the minimum.
        assertEquals(3, columnsAttachedAtWidth(1600));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1600dp-port-mdpi")
    public void gridInPortraitKeepsTheMinimum() {
        // The width is the same, but in portrait the minimum of 2 is expected.
        assertEquals(2, columnsAttachedAtWidth(1600));
    }

    @Test
    public void gridAttachedWithoutWidthGetsItsCountAfterLayout() {
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView);
        assertEquals(2, manager.getSpanCount());

        // Idling the main looper runs the pending layout, giving the view the screen's 1600 pixels
        // and the manager 3 columns.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1600, recyclerView.getWidth());
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void columnSearchTriesAtMostEightMoreColumns() {
        // Lets computeSpanCount read the view's width without attaching it to a window.
        manager.recyclerViewRef = new WeakReference<>(recyclerView);
        int[] widths = {1080, 1620, 2700, 8000};
        // These fit 540-pixel columns: 1080/540 = 2, 1620/540 = 3 and 2700/540 = 5, while
        // 8000/540, about 14.8, is held at 2 + 8 = 10.
        int[] expected = {2, 3, 5, 10};
        for (int i = 0; i < widths.length; i++) {
            recyclerView.layout(0, 0, widths[i], 100);
            assertEquals(expected[i], manager.computeSpanCount(2));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void checkboxPreferenceShowsALongTitleOnSeveralLines() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        View view = LayoutInflater.from(context)
                .inflate(android.support.v7.preference.R.layout.preference, null);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title far too long to be shown whole on one line of a narrow screen");

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        // The view is exactly 200 pixels wide with unbounded height, so the long title can only
        // wrap.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        TextView title = view.findViewById(android.R.id.title);
        assertTrue(title.getLineCount() > 1);
    }
}
