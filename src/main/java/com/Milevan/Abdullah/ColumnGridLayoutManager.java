/*
 * Adjusts a grid's column count to the width of the RecyclerView it is attached to. When the view
 * is attached, or after its first layout if its width is still zero, computeSpanCount scans upward
 * from the stored span count. On views where DisplayUtils.isTablet is true, it picks the count
 * whose column width is closest to the screen width divided by that stored count. The stored count
 * comes from setSpanCount and is kept apart from the applied one.
 */
package com.Milevan.Abdullah;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Holds the attached view only between onAttachedToWindow and onDetachedFromWindow; while
     * empty, computeSpanCount returns its default unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself before computing, so each registration fires once;
                // if the width is still zero, computeSpanCount registers a new listener.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The stored span count is used as the start of the scan.
            int spanCount = computeSpanCount(ColumnGridLayoutManager.this.spanCount);
            ColumnGridLayoutManager.super.setSpanCount(spanCount);
        }
    }

    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = this.recyclerView.get();
        if (null == recyclerView) return defaultSpanCount;
        // A zero width means the view has not been laid out yet, so the computation waits for the
        // next global layout.
        if (0 == recyclerView.getWidth()) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return defaultSpanCount;
        }
        Context ctx = recyclerView.getContext();
        if (DisplayUtils.isTablet(ctx)) {
            int viewWidth = recyclerView.getWidth();
            int targetColumnWidth = DisplayUtils.getScreenWidth(ctx) / defaultSpanCount;
            int candidateSpanCount = defaultSpanCount;
            int bestCandidateDiff = Integer.MAX_VALUE;
            int bestCandidateSpanCount = defaultSpanCount;
            int previousDiff = Integer.MAX_VALUE;
            final int SCAN_LIMIT = 9;
            // Pick the span count whose column width comes closest to the target width,
            // stopping once the difference starts growing again.
            for (int i = 0; i < SCAN_LIMIT; ++i, ++candidateSpanCount) {
                int candidateColumnWidth = viewWidth / candidateSpanCount;
                int candidateDiff = Math.abs(candidateColumnWidth - targetColumnWidth);
                if (candidateDiff < bestCandidateDiff) {
                    bestCandidateDiff = candidateDiff;
                    bestCandidateSpanCount = candidateSpanCount;
                } else if (candidateDiff > previousDiff) {
                    break;
                }
                previousDiff = candidateDiff;
            }
            return bestCandidateSpanCount;
        }

        return defaultSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<RecyclerView> (view);
        // Calls the superclass setter so the computed count is applied without overwriting the
        // stored default.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The count given here, not a computed one, is stored, so later computeSpanCount calls and
        // the layout listener start from the same default.
        this.spanCount = spanCount;
    }
}
