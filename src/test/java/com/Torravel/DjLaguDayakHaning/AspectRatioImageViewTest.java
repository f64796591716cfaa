/*
 * Measures AspectRatioImageView with a 600×300 drawable, a 2:1 shape, under AT_MOST limits. It
 * checks the three flag settings alone, then the cap taken from the android.R.id.content ancestor,
 * which arRelativeTo names.
 */
package com.Torravel.DjLaguDayakHaning;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Flags and width ratio go in as raw attribute strings, the same way XML supplies them; the
     * drawable's 2:1 size is what the view's shape comes from.
     */
    private static AspectRatioImageView view(Activity activity, String flags, String widthRatio) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arFlags, flags)
                .addAttribute(R.attr.arRelativeTo, "@android:id/content")
                .addAttribute(R.attr.arWidthRatio, widthRatio)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(600, 300);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        // AT_MOST makes each number an upper bound, so the view may report less than the box on
        // either side.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void fitsTheDrawableInsideTheBoxOrDerivesOneSide() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // With flags "3" the 2:1 drawable fits inside 300×200: the width stays 300 and the height
        // becomes 300 / 2 = 150.
        AspectRatioImageView both = view(activity, "3", "1");
        measure(both, 300, 200);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView widthOnly = view(activity, "1", "1");
        // With flags "1" the 200 width is kept and the height comes from the drawable, 200 / 2 =
        // 100, even though 500 is allowed.
        measure(widthOnly, 200, 500);
        assertEquals(100, widthOnly.getMeasuredHeight());

        AspectRatioImageView heightOnly = view(activity, "2", "1");
        // With flags "2" the 100 height is kept and the width becomes 100 × 2 = 200.
        measure(heightOnly, 500, 100);
        assertEquals(200, heightOnly.getMeasuredWidth());
    }

    @Test
    public void capsTheSizeToAFractionOfTheNamedAncestor() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        // The ancestor is 400 wide and the ratio is 0.5, so the cap is 200; the 300×200 box
        // shrinks to 200×100.
        AspectRatioImageView view = view(activity, "3", "0.5");
        parent.addView(view);
        measure(view, 300, 200);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // With one side adjusted, the capped side keeps the drawable's shape too.
        AspectRatioImageView widthOnly = view(activity, "1", "0.5");
        parent.addView(widthOnly);
        measure(widthOnly, 300, 200);
        assertEquals(200, widthOnly.getMeasuredWidth());
        assertEquals(100, widthOnly.getMeasuredHeight());
    }
}
