/*
 * Runs the app's custom views inside a Robolectric activity and checks what they do after
 * attachment, measurement and layout. DetachingRecyclerView must let go of its adapter when it is
 * removed from its parent. AspectRatioImageView must size itself from its drawable's ratio.
 * ColumnGridLayoutManager must scale its span count with the list's width.
 */
package com.mivorio.dev822360.app1056216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * A field initializer, so each test method gets a freshly set-up activity on its own test
     * instance.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Three plain TextView rows with nothing bound, enough to give a list some children to lay
     * out.
     */
    private static RecyclerView.Adapter<RecyclerView.ViewHolder> adapter() {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(adapter());
        root.addView(list);
        assertNotNull(list.getAdapter());
        root.removeView(list);
        // Only removal from the window clears the adapter; while attached it is kept.
        assertNull(list.getAdapter());
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatio() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "width|height").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        // A 200×100 drawable has a 2:1 ratio, so the full 400 width gives a height of 400 / 2 =
        // 200, within the 400 limit.
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewInAScrollingWindowWithoutItsNamedAncestorFillsTheWidth() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, "width|height")
                .addAttribute(R.attr.ratioParent, "@id/title").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(view);
        // A vertical scroll container leaves the height unspecified.
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // With no named ancestor found, the width fills the 400 limit, and the 2:1 drawable gives
        // a height of 200.
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void columnGridSpanCountFollowsTheWidth() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // The width is taken from the screen so that the list below is exactly twice as wide.
        int screenWidth = ThemeUtils.getScreenWidth(activity);
        RecyclerView list = new RecyclerView(activity);
        // Asks for 2 columns per screen width.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        list.setAdapter(adapter());
        root.addView(list, new FrameLayout.LayoutParams(screenWidth * 2, ViewGroup.LayoutParams.MATCH_PARENT));
        root.measure(MeasureSpec.makeMeasureSpec(screenWidth * 2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        root.layout(0, 0, screenWidth * 2, 400);
        // The span count is recomputed from the laid-out width, and the looper is idled in case
        // that update is posted.
        list.getViewTreeObserver().dispatchOnGlobalLayout();
        ShadowLooper.idleMainLooper();
        // Columns twice as many on a list twice as wide as the screen.
        assertEquals(4, manager.getSpanCount());
    }
}
