/*
 * Measures an ImageView so that its drawable keeps its aspect ratio inside the available space.
 * The constructor reads the fit flags and an optional ancestor bound from XML attributes.
 * onMeasure first narrows the maximum content width and height using the chosen ancestor's size
 * times the ratios. It then fixes one or both dimensions from the drawable's intrinsic
 * proportions, or falls back to the default ImageView measurement.
 */
package com.garlabex.alrimapourmonex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * The fields are final and read only in onMeasure, so changing fit or bounds needs a new view.
 */
public class AspectRatioImageView extends ImageView
{
    // Aspect preservation
    private final boolean fitWidth;
    private final boolean fitHeight;

    // Custom bounds
    private final int parentId;
    private final double widthRatio;
    /**
     * A ratio multiplies the ancestor's size; 0.5 on a 600px ancestor with 20px total padding caps
     * content at 280.
     */
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) 
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);

        // Flag bit 1 fits the width and bit 2 fits the height, so a value of 3 sets both.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int flags = a.getInt(R.styleable.AspectRatioImageView_fit, 0);
        fitWidth = (flags & 1) == 1;
        fitHeight = (flags & 2) == 2;
        // A parentId of View.NO_ID means no ancestor bound; ratios left at 1.0 also turn it off.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        int paddingVertical = getPaddingTop() + getPaddingBottom();

        // These maxima are content sizes with padding removed; padding is added back when building
        // the EXACTLY specs.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

        /*
         * Check for custom maximums.
         * Scale dimensions accordingly.
         */
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            // Walks up the parent chain until it finds the view with parentId, and stops at the
            // first match or at a parent that is not a view (null, or the view root once attached).
            ViewParent vp = getParent();
            View parent;
            while (vp instanceof View && (parent = (View) vp) != null)
            {
                if (parent.getId() == parentId)
                {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null)
                    {
                        // A positive lp.width is a fixed layout size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. For example, lp.width 400, ratio 0.5 and padding 10 give 190.
                        double customMaxWidth = lp.width > 0 ? lp.width * widthRatio - paddingHorizontal: parent.getMeasuredWidth() * widthRatio - paddingHorizontal;
                        double customMaxHeight = lp.height > 0 ? lp.height * heightRatio - paddingVertical: parent.getMeasuredHeight() * heightRatio - paddingVertical;
                        // The ancestor bound can only shrink the maximum, never enlarge it, and a
                        // non-positive result is ignored.
                        if (customMaxWidth > 0 && maxWidth > customMaxWidth)
                        {
                            maxWidth = customMaxWidth;
                        }
                        if (customMaxHeight > 0 && maxHeight > customMaxHeight)
                        {
                            maxHeight = customMaxHeight;
                        }
                    }
                    // Stopping here means only the nearest matching ancestor counts, even if it
                    // has no layout params.
                    break;
                }
                vp = parent.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null)
        {
            /*
             * Fit to bounds while preserving aspect ratio 
             */
            if (fitWidth && fitHeight)
            {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables without a
                // natural size, which forces default measuring.
                if (intrinsicWidth > 0 && intrinsicHeight > 0)
                {
                    // The smaller scale keeps both dimensions inside bounds. With a 300x200
                    // maximum and a 100x100 drawable, the multiplier is min(3, 2) = 2, giving
                    // 200x200 plus padding; adding 0.5 before the cast rounds to the nearest
                    // pixel.
                    double multiplier = Math.min(Math.abs(maxWidth/intrinsicWidth), Math.abs(maxHeight/intrinsicHeight));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (intrinsicWidth*multiplier + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY), 
                                    MeasureSpec.makeMeasureSpec((int) (intrinsicHeight*multiplier + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            /*
             * Fit to bounds horizontally
             */
            else if (fitWidth)
            {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0)
                {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // Only the height is forced; the parent's width spec passes through. With
                    // maxWidth 300 and a 150x100 drawable, the height becomes 200 plus vertical
                    // padding.
                    super.onMeasure(widthMeasureSpec, 
                                    MeasureSpec.makeMeasureSpec((int) (maxWidth*intrinsicHeight/intrinsicWidth + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            /*
             * Fit to bounds vertically
             */
            else if (fitHeight)
            {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0)
                {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // Mirror of the width case: with maxHeight 200 and a 150x100 drawable, the
                    // width becomes 300 plus horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (maxHeight*intrinsicWidth/intrinsicHeight + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
                                    heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                // With neither flag set the view measures like a plain ImageView, although the
                // ancestor bound was still computed.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            // Without a drawable there is no ratio to keep, so the incoming specs are used
            // unchanged.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
