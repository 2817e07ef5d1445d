/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio. The constructor reads
 * a scaling mode, an optional ancestor id and two ratios from XML attributes. onMeasure first
 * shrinks the available space to a fraction of that ancestor's size. It then derives an exact
 * width, height or both from the drawable's intrinsic dimensions and passes them to
 * ImageView.onMeasure as EXACTLY specs. When no mode is set, no drawable is present, or the needed
 * intrinsic size is not positive, the incoming specs pass through unchanged.
 */
package com.lornero.bubalububalububalu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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

        // The attributes are read once here and kept in final fields, so a view cannot change mode
        // or ratios after it is built.
        final TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView,
                defStyle,
                0);
        // aspectFlags is a bit set. 0x01 scales by width, 0x02 scales by height, and both together
        // fit the image inside both bounds.
        this.scaleByWidth = (0x01 == (ta.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x01));
        this.scaleByHeight = (0x02 == (ta.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x02));
        // NO_ID means no reference view, so the ancestor search in onMeasure is skipped.
        this.referenceViewId = ta.getResourceId(R.styleable.AspectRatioImageView_aspectReference, View.NO_ID);
        // Both ratios default to 1, and when both are 1 the reference ancestor is ignored in
        // onMeasure.
        this.widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1f);
        this.heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1f);
        // recycle releases the TypedArray, so it must come after the last read from it.
        ta.recycle();
    }

    @Override
    protected void onMeasure(final int width_measure_spec,
                             final int height_measure_spec)
    {
        // Padding is taken off the spec sizes here and added back onto the final sizes, so all
        // scaling works on the content area only.
        final int right_left_padding = (getPaddingLeft() + getPaddingRight());
        final int top_bottom_padding = (getPaddingTop() + getPaddingBottom());
        double max_width = MeasureSpec.getSize(width_measure_spec)
                - right_left_padding;
        double max_height = MeasureSpec.getSize(height_measure_spec)
                - top_bottom_padding;
        // limit the available size by the scaled size of the referenced ancestor view
        if ((View.NO_ID != this.referenceViewId)
                && ((0x01 != this.widthRatio) || (0x01 != this.heightRatio)))
        {
            // Walks up the ancestors and stops at the first one whose id matches, or after the
            // root view, whose parent is not a View.
            for (View parent_view = (View) getParent();
                 null != parent_view;
                 parent_view = (parent_view.getParent() instanceof View)
                         ? (View) parent_view.getParent() : null)
            {
                if (parent_view.getId() == this.referenceViewId)
                {
                    final ViewGroup.LayoutParams lp = parent_view.getLayoutParams();
                    if (null != lp)
                    {
                        // A positive layout width is a fixed size and is used directly.
                        // MATCH_PARENT and WRAP_CONTENT are negative constants, so they fall back
                        // to the ancestor's last measured width. Example: measured 400, widthRatio
                        // 0.5 and padding 20 give a limit of 180.
                        double reference_width = ((lp.width > 0)
                                ? lp.width : parent_view.getMeasuredWidth());
                        reference_width *= this.widthRatio;
                        final double width_limit = reference_width - right_left_padding;

                        double reference_height = ((lp.height > 0)
                                ? lp.height : parent_view.getMeasuredHeight());
                        reference_height *= this.heightRatio;
                        final double height_limit = reference_height - top_bottom_padding;

                        // A limit can only lower the available size, and a limit of zero or below
                        // is ignored.
                        if ((width_limit > 0) && (max_width > width_limit))
                        {
                            max_width = width_limit;
                        }
                        if ((height_limit > 0) && (max_height > height_limit))
                        {
                            max_height = height_limit;
                        }
                    }
                    // Only the first ancestor with a matching id counts, even when it has no
                    // layout params.
                    break;
                }
            }
        }

        // Each branch that cannot derive a size sets this flag, so the base measure runs once at
        // the end instead of inside every branch.
        boolean use_default = false;

        final Drawable imageDrawable = getDrawable();
        if (null != imageDrawable)
        {
            // In fit-inside mode the smaller of the two scale factors wins. Example: with 300x200
            // available and a 600x300 drawable, scale_x is 0.5 and scale_y is about 0.667, so the
            // scale is 0.5 and the result is 300x150 plus padding.
            if (this.scaleByWidth && this.scaleByHeight)
            {
                final double intrinsic_width
                        = imageDrawable.getIntrinsicWidth();
                final double intrinsic_height
                        = imageDrawable.getIntrinsicHeight();
                if ((0 < intrinsic_width) && (0 < intrinsic_height))
                {
                    // Math.abs keeps the scale from going negative when the padding is larger than
                    // the spec size.
                    final double scale_x
                            = Math.abs(max_width / intrinsic_width);
                    final double scale_y
                            = Math.abs(max_height / intrinsic_height);
                    final double scale = Math.min(scale_x, scale_y);

                    // Adding 0.5 before the int cast rounds the non-negative sizes half up.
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
                // In width-only mode the width spec passes through unchanged, and the height is
                // max_width times the drawable's height-to-width ratio. Example: max_width 300 and
                // a 600x300 drawable give 150.5, which becomes 150.
                final double intrinsic_width
                        = imageDrawable.getIntrinsicWidth();
                if (0 < intrinsic_width)
                {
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
                // Height-only mode mirrors the width case: the height spec passes through and the
                // width follows from max_height times the drawable's width-to-height ratio.
                final double intrinsic_height
                        = imageDrawable.getIntrinsicHeight();
                if (0 < intrinsic_height)
                {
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
            // Default ImageView measuring, used whenever no aspect-based size was derived.
            super.onMeasure(width_measure_spec, height_measure_spec);
        }
    }

    /**
     * Multipliers applied to the reference ancestor's size before it limits the available space;
     * both default to 1.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Taken from bits 0x01 and 0x02 of aspectFlags; when both are true the view uses fit-inside
     * mode.
     */
    private final boolean scaleByWidth;
    private final boolean scaleByHeight;
    /**
     * Id of the ancestor to measure against, or View.NO_ID for none.
     */
    private final int referenceViewId;
}
