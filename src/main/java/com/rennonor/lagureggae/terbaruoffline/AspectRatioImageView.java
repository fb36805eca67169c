/*
 * Sizes an ImageView so that it keeps its drawable's aspect ratio, optionally capped to a fraction
 * of a chosen ancestor's size. The constructor reads flags, a reference view id and two ratios
 * from XML attributes. onMeasure first works out the padding-free width and height limits, shrinks
 * them by the reference ancestor's size when one is set, then picks one of three sizing modes from
 * the flags. Whenever the drawable is missing, reports no intrinsic size, or no flag is set,
 * measurement falls back to the plain ImageView behaviour.
 */
package com.rennonor.lagureggae.terbaruoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of aspectRatioFlags turns on width-driven sizing and bit 2 height-driven sizing; a
        // value of 3 sets both, and 0 (the default) leaves normal ImageView measuring.
        useWidthRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 1) == 1;
        useHeightRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 2) == 2;
        // -1 means no reference ancestor was given, which disables the ancestor limit in
        // onMeasure.
        referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        // Both ratios default to 1, and with both at 1 the ancestor walk is skipped even if a
        // reference id is set.
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Limits are content sizes with padding removed; padding is added back when the final
        // measure specs are built.
        double widthLimit = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double heightLimit = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // Limit the available size to a fraction of the reference ancestor's size
        if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up the parent chain until it meets a non-View parent such as the view root,
            // stopping at the first ancestor whose id matches.
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                View parentView = (View) parent;
                if (parentView.getId() == referenceViewId) {
                    ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed pixel size in the ancestor's layout params wins; otherwise its
                        // last measured size is used, which may be 0 before it has been measured
                        // once.
                        double parentWidth = layoutParams.width > 0 ? layoutParams.width : parentView.getMeasuredWidth();
                        double widthLimitFromParent = (parentWidth * widthRatio) - horizontalPadding;
                        double parentHeight = layoutParams.height > 0 ? layoutParams.height : parentView.getMeasuredHeight();
                        double heightLimitFromParent = (parentHeight * heightRatio) - verticalPadding;
                        // The ancestor limit can only shrink the limit, never enlarge it, and is
                        // ignored when it is not positive. Example: ancestor width 1000,
                        // widthRatio 0.5, padding 20 gives 480, which replaces a spec width of
                        // 600.
                        if (widthLimitFromParent > 0 && widthLimit > widthLimitFromParent) {
                            widthLimit = widthLimitFromParent;
                        }
                        if (heightLimitFromParent > 0 && heightLimit > heightLimitFromParent) {
                            heightLimit = heightLimitFromParent;
                        }
                    }
                    break;
                }
            }
        }
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (useWidthRatio && useHeightRatio) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0.0 && drawableHeight > 0.0) {
                    // Fits the drawable inside both limits. Example: a 200x100 drawable with
                    // limits 300x300 gives scale min(1.5, 3) = 1.5, so the view becomes 300x150
                    // plus padding, both EXACTLY.
                    double scale = Math.min(Math.abs(widthLimit / drawableWidth), Math.abs(heightLimit / drawableHeight));
                    int width = (int) ((drawableWidth * scale) + 0.5) + horizontalPadding;
                    int height = (int) ((drawableHeight * scale) + 0.5) + verticalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    // getIntrinsicWidth/Height return -1 for drawables with no intrinsic size, so
                    // no ratio can be applied.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useWidthRatio) {
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0.0) {
                    double drawableHeight = drawable.getIntrinsicHeight();
                    // Height follows the full width limit. Example: a 200x100 drawable with
                    // widthLimit 300 gives height 100*300/200 + 0.5 = 150 (truncated). The width
                    // keeps the parent's original mode.
                    int height = (int) ((drawableHeight * widthLimit / drawableWidth) + 0.5) + verticalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) widthLimit + horizontalPadding, widthMode), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useHeightRatio) {
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0.0) {
                    double drawableWidth = drawable.getIntrinsicWidth();
                    // Mirror of the width case. Example: a 200x100 drawable with heightLimit 50
                    // gives width 200*50/100 = 100 plus padding, forced EXACTLY, while the height
                    // keeps its original mode.
                    int width = (int) ((drawableWidth * heightLimit / drawableHeight) + 0.5) + horizontalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) heightLimit + verticalPadding, heightMode));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
