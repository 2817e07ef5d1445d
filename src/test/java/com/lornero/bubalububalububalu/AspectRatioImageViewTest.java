/*
 * Measures an AspectRatioImageView whose attributes name an ancestor id and a width ratio of 0.5.
 * It is measured first inside a 400 px parent with that id, then again after the id is removed and
 * the parent is shown in a window.
 */
package com.lornero.bubalububalububalu;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void widthRatioOfTheReferencedAncestorLimitsTheSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built as XML attributes would be, so the view reads them in its constructor just as it
        // would when inflated.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, "width|height")
                .addAttribute(R.attr.aspectReference, "@id/recycler")
                .addAttribute(R.attr.aspectWidthRatio, "0.5")
                .build();
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // Zero padding makes the measured size equal the image's box, so the expected numbers need
        // no padding added.
        view.setPadding(0, 0, 0, 0);
        parent.addView(view);

        // The same EXACTLY 1000 px spec is used for width and height in both measures.
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);

        // half the ancestor's 400 px: the 2:1 image fits 200 x 100
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // shown in a window with no ancestor of that id: the walk ends at the root, the spec's 1000 px limit
        parent.setId(View.NO_ID);
        activity.setContentView(parent);
        view.measure(spec, spec);
        assertEquals(1000, view.getMeasuredWidth());
    }
}
