/*
 * Grid layout manager that, once attached to a RecyclerView, may replace the requested span count
 * with one giving columns close to a reference width of screen width divided by that count, when
 * ThemeUtils.shouldAdjustColumns allows it. The view is held weakly and dropped on detach. When
 * the view has no width yet, a one-shot global layout listener repeats the computation after
 * layout.
 */
package com.mivorio.dev822360.app1056216;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    /**
     * Removes itself before recomputing so it fires once per registration; computeSpanCount
     * registers a fresh one if the width is still zero.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView rv = this.recyclerView;
            // Below API 16 removeGlobalOnLayoutListener is the only name for this call.
            if (Build.VERSION.SDK_INT < 16) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView rv = this.recyclerView.get();
        if (rv == null) {
            return spanCount;
        }
        if (rv.getWidth() == 0) {
            // Width not known yet; recompute once the view has been laid out
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            return spanCount;
        }
        Context context = rv.getContext();
        int newSpanCount = spanCount;
        if (ThemeUtils.shouldAdjustColumns(context)) {
            int closestSpanDiff = Integer.MAX_VALUE;
            int lastSpanDiff = Integer.MAX_VALUE;
            int listWidth = rv.getWidth();
            int columnWidth = ThemeUtils.getScreenWidth(context) / spanCount;
            // Pick the span count whose column width is closest to the reference column width
            for (int currentSpanCount = spanCount; currentSpanCount < spanCount + 9; currentSpanCount++) {
                int diff = Math.abs((listWidth / currentSpanCount) - columnWidth);
                if (diff >= closestSpanDiff) {
                    if (diff > lastSpanDiff) {
                        break;
                    }
                } else {
                    closestSpanDiff = diff;
                    newSpanCount = currentSpanCount;
                }
                lastSpanDiff = diff;
            }
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // With no view held, computeSpanCount returns its argument unchanged.
        this.recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Stores whatever count is applied, adjusted ones included, so a later computation on
        // reattach starts from that count.
        this.spanCount = spanCount;
    }
}
