/*
 * Checks that ColumnGridLayoutManager chooses its column count from the view's measured width once
 * layout runs. A RecyclerView 1600 pixels wide starts at the default of 3, and the count can
 * change only after the main looper runs the layout pass. Detaching and reattaching the view must
 * keep the count. The two configurations differ only in screen size, and only the tablet screen
 * moves the count away from 3.
 */
package com.Milevan.Abdullah;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** Lays out a RecyclerView 1600 pixels wide with a default of 3 columns. */
    private static int spanCountAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(view, new FrameLayout.LayoutParams(1600, 100));
        activity.setContentView(frame);
        assertEquals(3, manager.getSpanCount());
        // Idling runs the pending layout pass. Before it, the count still equals the constructor's
        // default.
        shadowOf(Looper.getMainLooper()).idle();
        int spanCount = manager.getSpanCount();
        // Attached again, the view keeps the count.
        frame.removeView(view);
        frame.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(spanCount, manager.getSpanCount());
        return spanCount;
    }

    @Test
    @Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
    public void onATabletColumnsComeNearestTheDefaultWidth() {
        // 1200 / 3 = 400 wide columns: 1600 / 4 = 400.
        assertEquals(4, spanCountAfterLayout());
    }

    @Test
    @Config(qualifiers = "sw400dp-w400dp-h800dp-mdpi")
    public void elsewhereTheDefaultStays() {
        // On a screen 400dp wide the count stays at 3 after layout.
        assertEquals(3, spanCountAfterLayout());
    }
}
