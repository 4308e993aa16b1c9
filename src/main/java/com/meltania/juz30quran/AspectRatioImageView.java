/*
 * Measures an ImageView so its drawable keeps its intrinsic aspect ratio while filling the space
 * it is given. The constructor reads styled attributes once into final fields: flags that choose
 * which dimension is derived from the other, an optional ancestor view id, and width and height
 * ratios applied to that ancestor's size. onMeasure takes the content space from the incoming
 * specs minus padding and may shrink it to a fraction of the named ancestor. It then hands
 * ImageView specs computed from the drawable's intrinsic size, or measures as ImageView would when
 * there is no drawable, no flag or a non-positive intrinsic size.
 */
package com.meltania.juz30quran;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView which preserves aspect ratio of its drawable when doing measure.
 * The drawable can be resized up and/or down if it is too small/large to fit
 * in its parent.
 */
public class AspectRatioImageView extends ImageView {

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        // The styleable indices read below are 1 for the height ratio, 2 for the ancestor id and 3
        // for the width ratio; both ratios default to 1.0, and the TypedArray is recycled only
        // after every read.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // attribute 0 is a flag set: bit 1 adjusts height, bit 2 adjusts width
        heightFromWidth = (a.getInt(0, 0) & 1) == 1;
        widthFromHeight = (a.getInt(0, 0) & 2) == 2;
        // NO_ID, the default, turns off the ancestor lookup in onMeasure.
        parentViewId = a.getResourceId(2, View.NO_ID);
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);
        a.recycle();
    }

    @SuppressWarnings("unused")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMeasSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMeasSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int wMeasSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int hMeasSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int myXtraWidthSpace = getPaddingLeft() + getPaddingRight();
        int myXtraHeightSpace = getPaddingTop() + getPaddingBottom();

        // Content space is the spec size minus padding, whatever the spec mode; e.g. a 500 px
        // width with 20 px padding on each side leaves 460.
        double dToParentSpaceWidth = MeasureSpec.getSize(widthMeasureSpec)
                - myXtraWidthSpace;
        double dToParentSpaceHeight = MeasureSpec.getSize(heightMeasureSpec)
                - myXtraHeightSpace;

        // If the view hierarchy is [possibly even] nested, we can adjust the
        // image based on dimensions of
        // some parent further up the tree structure.
        //
        if (parentViewId != View.NO_ID && (widthRatio != 1.0
                || heightRatio != 1.0)) {
            // Climbs the parent chain to the view whose id equals parentViewId, stopping early at
            // the first parent that is not a View; the walk only runs when at least one ratio
            // differs from 1.0.
            ViewParent vp = (ViewParent) getParent();
            while (true) {
                if (!(vp instanceof View)) {
                    break;
                }
                View vParent = (View) vp;
                if (null == vParent) {
                    break;
                }
                if (vParent.getId() == parentViewId) {
                    ViewGroup.LayoutParams lp = vParent.getLayoutParams();
                    if (null != lp) {
                        // A positive layout width is a fixed size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead; a fixed 800 with widthRatio 0.5 and 40 px padding gives 360.
                        double dParentSpaceWidth = (lp.width > 0) ? lp.width
                                : vParent.getMeasuredWidth();
                        dParentSpaceWidth *= widthRatio;
                        dParentSpaceWidth -= (double) myXtraWidthSpace;

                        double dParentSpaceHeight;
                        if (lp.height > 0) {
                            dParentSpaceHeight = lp.height * heightRatio;
                            dParentSpaceHeight -= (double) myXtraHeightSpace;
                        } else {
                            dParentSpaceHeight = (vParent.getMeasuredHeight());
                            dParentSpaceHeight *= heightRatio;
                            dParentSpaceHeight -= (double) myXtraHeightSpace;
                        }

                        // The ancestor can only shrink the space, and only when its derived size
                        // is positive: 460 available against 360 derived becomes 360.
                        if (dParentSpaceWidth > 0
                                && dToParentSpaceWidth > dParentSpaceWidth) {
                            dToParentSpaceWidth = dParentSpaceWidth;
                        }
                        if (dParentSpaceHeight > 0
                                && dToParentSpaceHeight > dParentSpaceHeight) {
                            dToParentSpaceHeight = dParentSpaceHeight;
                        }
                    }
                    // The search ends at the first matching ancestor even when it has no layout
                    // params.
                    break;
                }
                vp = vParent.getParent();
            }
        }

        Drawable d = getDrawable();

        if (null != d) {

            int scaledWidth, scaledHeight;

            if (heightFromWidth && widthFromHeight) {
                double dIntrinsicWidth = d.getIntrinsicWidth(), dIntrinsicHeight = d
                        .getIntrinsicHeight();
                // don't grow or shrink if lacking intrinsic size
                //
                if (dIntrinsicWidth <= 0 || dIntrinsicHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // keep width to fit ratio determined by height, or height to
                // fit ratio determined by width, whichever scales less
                double mHRatio = dToParentSpaceWidth / dIntrinsicWidth;
                // The smaller ratio decides, so neither side overflows; a 200 by 100 drawable in
                // 360 by 300 gives ratios 1.8 and 3.0, scale 1.8, and a 360 by 180 image.
                double mVRatio = dToParentSpaceHeight / dIntrinsicHeight;
                double dScaleRatio = Math.min(Math.abs(mHRatio),
                        Math.abs(mVRatio));

                // Adding 0.5 before the int cast rounds to nearest, and padding is added back
                // because measured sizes include it: 360 by 180 with 20 px padding all round
                // measures 400 by 220.
                scaledWidth = (int) ((dIntrinsicWidth * dScaleRatio) + 0.5)
                        + myXtraWidthSpace;
                scaledHeight = (int) ((dIntrinsicHeight * dScaleRatio) + 0.5)
                        + myXtraHeightSpace;

                super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth,
                        MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                        scaledHeight, MeasureSpec.EXACTLY));
                return;
            }

            if (heightFromWidth) {
                double dIntrinsicWidth = d.getIntrinsicWidth();
                // don't grow or shrink if lacking intrinsic size
                //
                if (dIntrinsicWidth <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // A 400 by 300 drawable gives factor 0.75, so 360 px of content width yields a 270
                // px content height plus vertical padding; the width spec passes through
                // unchanged.
                double wFactor = (double) d.getIntrinsicHeight()
                        / (double) dIntrinsicWidth;
                scaledHeight = (int) ((wFactor * dToParentSpaceWidth) + 0.5)
                        + myXtraHeightSpace;

                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(scaledHeight,
                                MeasureSpec.EXACTLY));
                return;
            }

            if (widthFromHeight) {
                double dIntrinsicHeight = d.getIntrinsicHeight();
                // don't grow or shrink if lacking intrinsic size
                //
                if (dIntrinsicHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Mirror of the branch above: width is content height times intrinsic width over
                // intrinsic height, and only the width spec is replaced.
                double wFactor = (double) d.getIntrinsicWidth()
                        / (double) dIntrinsicHeight;
                scaledWidth = (int) ((wFactor * dToParentSpaceHeight) + 0.5)
                        + myXtraWidthSpace;

                super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth,
                        MeasureSpec.EXACTLY), heightMeasureSpec);
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
    }

    private final int parentViewId;
    /**
     * Taken from bit values 1 and 2 of attribute 0; both true selects the fit-inside branch of
     * onMeasure.
     */
    private final boolean heightFromWidth, widthFromHeight;
    /**
     * Fractions of the ancestor's width and height that bound the content space before padding is
     * subtracted.
     */
    private final double widthRatio, heightRatio;
}
