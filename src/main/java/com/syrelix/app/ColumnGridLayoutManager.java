package com.syrelix.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid whose span count is recomputed on attach so each column's width approaches the screen's
 * maximum width divided by the desired columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int desiredColumns;

    public ColumnGridLayoutManager(Context context, int desiredColumns)
    {
        super(context, desiredColumns);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        // A span count set from outside is recorded as desiredColumns; computed counts are set
        // through super.setSpanCount() so each attach starts from the desired count again.
        this.desiredColumns = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(desiredColumns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so computeSpanCount() does nothing while detached.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int desiredColumns)
    {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null)
        {
            // Before the first layout the width is 0. desiredColumns is returned for now, and the
            // listener applies the real count once a width exists.
            if (recyclerView.getWidth() == 0)
            {
                // Need to wait for the view to be allocated a width first, so register an
                //   OnGlobalLayoutListener which recomputes the span count:
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new GlobalLayoutListener(recyclerView)
                                                                            );
            }
            else
            {
                final Context context = recyclerView.getContext();

                if (ScreenUtils.hasMaxWidth(context))
                {
                    final int width = recyclerView.getWidth();
                    // desiredColumns must be positive or this divides by zero. For example, max
                    // width 1200 and 3 desired columns give a proposed width of 400.
                    final int proposedWidth = ScreenUtils.getMaxWidth(context) / desiredColumns;

                    // Tries at most 9 counts, from desiredColumns to desiredColumns + 8, and never
                    // fewer than desired. With width 1800: 3 columns give a diff of 200, 4 give
                    // 50, 5 give 40, and 6 give 100, which stops the loop, so the result is 5.
                    final int maxTries = 9;
                    int lastDiff = Integer.MAX_VALUE;
                    int retval = desiredColumns;
                    int currentDiff = Integer.MAX_VALUE;

                    for (int i = 0; i < maxTries; i++)
                    {
                        int possibleColumns = desiredColumns + i;
                        int possibleWidth = width / possibleColumns;

                        currentDiff = Math.abs(possibleWidth - proposedWidth);
                        // On an equal diff the smaller count is kept and the search continues.
                        if (currentDiff < lastDiff)
                        {
                            lastDiff = currentDiff;
                            retval = possibleColumns;
                        }
                        else
                        if (currentDiff > lastDiff)
                        {
                            // Since we start from the desired number of columns, and keep adding
                            //   to this, the difference from the proposed width will initially
                            //   decrease and then it will increase, thus passing through a
                            //   minimum diff value. The minimum is encountered when the diff
                            //   starts increasing again, and we immediately exit the loop in this
                            //   case:
                            break;
                        }
                        lastDiff = currentDiff;
                    }
                    return retval;
                }
                else
                {
                    recyclerView.getWidth();
                }
            }
        }

        return desiredColumns;
    }

	// Performs column computation once the RecyclerView has been laid out:
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener 
    {
        /**
         * Held strongly until onGlobalLayout() runs.
         */
        private RecyclerView recyclerView;
        public GlobalLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            // removeOnGlobalLayoutListener() exists only from JELLY_BEAN on. Removing the listener
            // first makes it fire once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

			// Reset the span count to the computed value, leaving desiredColumns as it is:
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(desiredColumns));
        }
    }
}
