/*
 * Measures an AspectRatioImageView built with an aspectMode attribute and a 200 by 100 drawable
 * under AT_MOST bounds, then checks the measured size against the drawable's 2:1 ratio.
 */
package com.mivorio.dev844351.app983815;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private AspectRatioImageView measure(String mode, int width, int height) {
        final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode).build());
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void widthDrivenHeightFollowsTheDrawableRatio() {
        // Width 300 at a 2:1 ratio gives a height of 300 / 2 = 150, well inside the 1000 bound.
        final AspectRatioImageView view = measure("fromWidth", 300, 1000);
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void bothBoundsScaleTheDrawableToFitInside() {
        // Width 300 would need a height of 150, above the 100 bound, so height limits instead: 100
        // tall gives 100 * 2 = 200 wide.
        final AspectRatioImageView view = measure("fromWidth|fromHeight", 300, 100);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
