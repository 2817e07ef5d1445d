package com.lornero.bubalububalububalu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio. The available space can
 * also be capped at a fraction of the size of a chosen ancestor view.
 */
public class AspectRatioImageView
        extends ImageView
{
    public AspectRatioImageView(final Context context,
                                final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context,
                                final AttributeSet attrs,
                                final int defStyle)
    {
        super(context, attrs, defStyle);

        final TypedArray ta = context.obtainStyledAttributes(attrs,
                Styleables.Attrs.AspectRatioImageView,
                defStyle,
                0);
        // Attribute 0 is a bit set. 0x01 scales by width, 0x02 scales by height, and both together
        // fit the image inside both bounds.
        this.scaleByWidth = (0x01 == (ta.getInt(0, 0) & 0x01));
        this.scaleByHeight = (0x02 == (ta.getInt(0, 0) & 0x02));
        // -1 means no reference view, so the ancestor search in onMeasure is skipped.
        this.referenceViewId = ta.getResourceId(2, -1);
        // Both ratios default to 1. With both at 1 the reference view is ignored even when an id
        // is set.
        this.widthRatio = ta.getFloat(3, (float) 0x01);
        this.heightRatio = ta.getFloat(1, (float) 0x01);
        // All attributes are copied into fields before the TypedArray is recycled; it must not be
        // read after this.
        ta.recycle();
    }

    @Override
    protected void onMeasure(final int width_measure_spec,
                             final int height_measure_spec)
    {
        final int width_mode = MeasureSpec.getMode(width_measure_spec);
        final int height_mode = MeasureSpec.getMode(height_measure_spec);
        final int width_size = MeasureSpec.getSize(width_measure_spec);
        final int height_size = MeasureSpec.getSize(height_measure_spec);

        final int right_left_padding = (getPaddingLeft() + getPaddingRight());
        final int top_bottom_padding = (getPaddingTop() + getPaddingBottom());
        // These are the content-area bounds, the spec size minus padding. The reference view below
        // can only shrink them.
        double max_width = MeasureSpec.getSize(width_measure_spec)
                - right_left_padding;
        double max_height = MeasureSpec.getSize(height_measure_spec)
                - top_bottom_padding;
        // limit the available size by the scaled size of the referenced ancestor view
        if ((-1 != this.referenceViewId)
                && ((0x01 != this.widthRatio) || (0x01 != this.heightRatio)))
        {
            ViewParent parent = getParent();
            // Walks up the ancestors and stops at the first one whose id matches, or after the
            // root view, whose parent is not a View.
            for (View parent_view = (View) parent;
                 null != parent_view;
                 parent_view = (parent_view.getParent() instanceof View)
                         ? (View) parent_view.getParent() : null)
            {
                if (parent_view.getId() == this.referenceViewId)
                {
                    final ViewGroup.LayoutParams lp = parent_view.getLayoutParams();
                    if (null != lp)
                    {
                        // A fixed positive layout size wins. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so the ancestor's last measured size is used instead. Example:
                        // lp.width 400, widthRatio 0.5, padding 20 gives a limit of 180.
                        double _lp_width_ = ((lp.width > 0)
                                ? lp.width : (double) parent_view.getMeasuredWidth());
                        _lp_width_ *= this.widthRatio;
                        final double __width__ = _lp_width_ - right_left_padding;

                        double _lp_height_ = ((lp.height > 0)
                                ? lp.height : (double) parent_view.getMeasuredHeight());
                        _lp_height_ *= this.heightRatio;
                        final double __height__ = _lp_height_ - top_bottom_padding;

                        // Limits only tighten the bounds; a non-positive result is ignored rather
                        // than collapsing the view.
                        if ((__width__ > 0) && (max_width > __width__))
                        {
                            max_width = __width__;
                        }
                        if ((__height__ > 0) && (max_height > __height__))
                        {
                            max_height = __height__;
                        }
                    }
                    // The search ends at the first matching id, even when it has no layout params.
                    break;
                }
            }
        }

        // Standard ImageView measuring is used when there is no drawable, no scale flag, or an
        // intrinsic size that isn't positive. Colour drawables, for example, report -1.
        boolean use_default = false;

        final Drawable imageDrawable = getDrawable();
        if (null != imageDrawable)
        {
            if (this.scaleByWidth && this.scaleByHeight)
            {
                final double intrinsic_width
                        = (double) imageDrawable.getIntrinsicWidth();
                final double intrinsic_height
                        = (double) imageDrawable.getIntrinsicHeight();
                if ((0 < intrinsic_width) && (0 < intrinsic_height))
                {
                    // Taking the smaller factor keeps the aspect ratio and fits both bounds.
                    // Example: intrinsic 200x100 with bounds 300x300 gives scale_x 1.5 and scale_y
                    // 3, so the view is 300x150 plus padding.
                    final double scale_x
                            = Math.abs(max_width / intrinsic_width);
                    final double scale_y
                            = Math.abs(max_height / intrinsic_height);
                    final double scale = Math.min(scale_x, scale_y);

                    // Both specs are EXACTLY so the parent measure keeps the computed size; the +
                    // 0.5 rounds to the nearest pixel.
                    super.onMeasure
                            (
                                    MeasureSpec.makeMeasureSpec
                                            (
                                                    right_left_padding + (int) ((intrinsic_width * scale) + 0.5),
                                                    MeasureSpec.EXACTLY
                                            ),
                                    MeasureSpec.makeMeasureSpec
                                            (
                                                    top_bottom_padding + (int) ((intrinsic_height * scale) + 0.5),
                                                    MeasureSpec.EXACTLY
                                            )
                            );
                }
                else
                {
                    use_default = true;
                }
            }
            else if (this.scaleByWidth)
            {
                final double intrinsic_width
                        = (double) imageDrawable.getIntrinsicWidth();
                if (0 < intrinsic_width)
                {
                    // The incoming width spec passes through unchanged. Height is derived from the
                    // available content width: max_width 300 with intrinsic 200x100 gives 150 plus
                    // vertical padding.
                    super.onMeasure
                            (
                                   width_measure_spec,
                                    MeasureSpec.makeMeasureSpec
                                            (
                                                    top_bottom_padding + (int)
                                                            (
                                                                    0.5
                                                                            + ((max_width * imageDrawable.getIntrinsicHeight())
                                                                            / intrinsic_width)
                                                            ),
                                                    MeasureSpec.EXACTLY
                                            )
                            );
                }
                else
                {
                    use_default = true;
                }
            }
            else if (this.scaleByHeight)
            {
                final double intrinsic_height
                        = (double) imageDrawable.getIntrinsicHeight();
                if (0 < intrinsic_height)
                {
                    // Mirror of the width case. Width is derived from the available content
                    // height, and the height spec passes through.
                    super.onMeasure
                            (
                                    MeasureSpec.makeMeasureSpec
                                            (
                                                    right_left_padding + (int)
                                                            (
                                                                    0.5
                                                                            + ((max_height * imageDrawable.getIntrinsicWidth())
                                                                            / intrinsic_height)
                                                            ),
                                                    MeasureSpec.EXACTLY
                                            ),
                                    height_measure_spec
                            );
                }
                else
                {
                    use_default = true;
                }
            }
            else
            {
                use_default = true;
            }
        }
        else
        {
            use_default = true;
        }
        if (use_default)
        {
            super.onMeasure(width_measure_spec, height_measure_spec);
        }
        return;
    }

    private final double widthRatio;
    private final double heightRatio;
    private final boolean scaleByWidth;
    private final boolean scaleByHeight;
    private final int referenceViewId;
}
