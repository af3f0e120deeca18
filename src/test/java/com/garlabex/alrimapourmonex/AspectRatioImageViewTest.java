/*
 * Measures AspectRatioImageView with exact specs and checks the size it picks. That size follows
 * from the drawable's 2:1 shape and from the fit, parentId and widthRatio attributes.
 */
package com.garlabex.alrimapourmonex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    /**
     * parentId and widthRatio are set together or not at all, and without an activity the view
     * uses the application context. The 200x100 drawable fixes the aspect at 2:1.
     */
    private static AspectRatioImageView view(Activity activity, String fit, String parentId, String widthRatio)
    {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        if (parentId != null) attrs.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        AspectRatioImageView v = new AspectRatioImageView(activity != null ? activity : RuntimeEnvironment.getApplication(), attrs.build());
        GradientDrawable d = new GradientDrawable();
        d.setSize(200, 100);
        v.setImageDrawable(d);
        return v;
    }

    private static void measure(AspectRatioImageView v, int w, int h, int expectedW, int expectedH)
    {
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        // Compared as one "WxH" string so that a failure shows both dimensions.
        assertEquals(expectedW + "x" + expectedH, v.getMeasuredWidth() + "x" + v.getMeasuredHeight());
    }

    @Test
    public void sizesFromDrawableAspectAndAttributes()
    {
        // fitWidth keeps the width of 400 and derives a height of 400/2 = 200. fitHeight keeps the
        // height of 300 and derives a width of 600. With both, 2:1 fits inside 300x300 as 300x150.
        measure(view(null, "fitWidth", null, null), 400, 1000, 400, 200);
        measure(view(null, "fitHeight", null, null), 1000, 300, 600, 300);
        measure(view(null, "fitWidth|fitHeight", null, null), 300, 300, 300, 150);
        // Bound by half the width of the ancestor named by parentId.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView bound = view(null, "fitWidth|fitHeight", "@android:id/content", "0.5");
        parent.addView(bound);
        // A widthRatio of 0.5 of the 400-wide parent caps the width at 200, so the height is 100.
        measure(bound, 400, 400, 200, 100);
    }

    @Test
    public void parentIdMissingFromAttachedHierarchyFallsBackToSpec()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView v = view(activity, "fitWidth|fitHeight", "@android:id/list", "0.5");
        activity.setContentView(v);
        // There is no @android:id/list in the hierarchy, so the result matches the unbound case of
        // 300x150.
        measure(v, 300, 300, 300, 150);
    }
}
