package com.RaldaRa.FaisalAbdulKarim;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/** An extension of GridLayoutManager which sets the span (column) count
 * depending on the width of the {@link RecyclerView}. Sets the span count in
 * {@link #onAttachedToWindow(RecyclerView)}. */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /** Computes the optimum number of columns from the minimum number of columns
     * and the width of the RecyclerView. */
    protected final int computeSpanCount(int minimumColumns) {

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return minimumColumns;

        // Each call made while the width is 0 registers another listener. Each listener removes
        // itself after the first layout, and the minimum is used until then.
        if (recyclerView.getWidth() == 0) {
            // The RecyclerView width is not yet set. Adjust the span count after getting the width.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));
            return minimumColumns;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.shouldAdjustColumns(context)) {

            /* First we determine the optimum column width by dividing the screen
             * width by the minimum number of columns. Then we divide the
             * RecyclerView width by the minimum number of columns plus 0 to 8
             * and take the column count whose column width is nearest to the
             * optimum column width. */


            // width per column
            int widthPerColumn =
                    DisplayUtils.getScreenWidth(context) / minimumColumns;

            // minimumColumns must be positive because it is used as a divisor. Example: screen
            // width 1080 with a minimum of 2 gives 540 per column. For a width of 1600, 2 columns
            // give 800 (gap 260), 3 give 533 (gap 7) and 4 give 400 (gap 140), so the result is 3.
            int nearestWidthColumns = minimumColumns;
            int previousRelativeWidth = Integer.MAX_VALUE;
            int smallestRelativeWidthFound = Integer.MAX_VALUE;
            for(int additionalColumns = 0; additionalColumns < 9; additionalColumns++) {
                int totalColumns = minimumColumns + additionalColumns;
                // column width
                int columnWidth =
                        recyclerView.getWidth() / totalColumns;
                int relativeWidth = Math.abs(columnWidth - widthPerColumn);
                if (relativeWidth < smallestRelativeWidthFound) {
                    nearestWidthColumns = totalColumns;
                    smallestRelativeWidthFound = relativeWidth;
                } else if (relativeWidth > previousRelativeWidth) {
                    // The search stops once the gap grows from one count to the next. At most
                    // minimumColumns to minimumColumns + 8 columns are tried.
                    break; // width becomes further apart from optimum width, stop searching
                }
                previousRelativeWidth = relativeWidth;
            }
            return nearestWidthColumns;
        } else {
            return minimumColumns;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // The current span count serves as the minimum column count, so the computed count is
        // set without replacing it.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /** Gets a new span count when the {@link RecyclerView} has been attached and
     * has a layout defined. */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN), so older versions
            // need the deprecated name. The listener removes itself so that it runs once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(
                    ColumnGridLayoutManager.this.computeSpanCount(spanCount));
        }
    }
}
