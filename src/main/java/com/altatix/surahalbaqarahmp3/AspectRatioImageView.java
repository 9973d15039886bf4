/*
 * Sizes an image view to its drawable's aspect ratio. The constructor reads from XML which sides
 * to adjust, an optional ancestor id, and width and height ratios. onMeasure takes the content box
 * from the measure specs minus padding and can shrink it to a fraction of that ancestor. It then
 * replaces one or both specs with EXACTLY sizes derived from the drawable before calling
 * ImageView.onMeasure.
 */
package com.altatix.surahalbaqarahmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Set once from XML: the sides that follow the drawable, the ancestor id to bound against (-1
     * for none), and the fractions of that ancestor's size, both defaulting to 1.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit mask: 0x01 sets adjustWidth, 0x02 sets adjustHeight, and 3 sets
        // both.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int finalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int finalHeight = MeasureSpec.getSize(heightMeasureSpec);

        int padding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // Content sizes exclude padding; padding is added back to each final size.
        double wSize = MeasureSpec.getSize(widthMeasureSpec) - padding;
        double hSize = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // Check parent view for dimension constraints
        if ((parentViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
        {
            // Walks up until an ancestor has parentViewId and uses only that first match; it is
            // consulted only when a ratio differs from 1.
            View parent = (View)getParent();
            while (parent != null)
            {
                if (parent.getId() == parentViewId)
                {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null)
                    {
                        double pw, ph;
                        // A positive layout width is a fixed pixel size; a negative MATCH_PARENT
                        // or WRAP_CONTENT falls back to the measured width. Example: width 600,
                        // ratio 0.5 and padding 20 give pw = 280.
                        if (params.width > 0)
                            pw = (params.width * widthRatio) - padding;
                        else
                            pw = (parent.getMeasuredWidth() * widthRatio) - padding;
                        if (params.height > 0)
                            ph = (params.height * heightRatio) - vPadding;
                        else
                            ph = (parent.getMeasuredHeight() * heightRatio) - vPadding;

                        // The ancestor limit only shrinks the box and is skipped when it is not
                        // positive.
                        if ((ph > 0) && (hSize > ph))
                            hSize = ph;
                        if ((pw > 0) && (wSize > pw))
                            wSize = pw;
                    }
                    break;
                }
                parent = (View)parent.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null)
        {
            if (adjustWidth)
            {
                if (adjustHeight)
                {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    double intrinsicHeight = d.getIntrinsicHeight();
                    if ((intrinsicWidth > 0) && (intrinsicHeight > 0))
                    {
                        // Fits the drawable inside the box. A 300x400 box and a 100x50 drawable
                        // give ratio1 = 3 and ratio2 = 8, so scale 3 yields 300x150 plus padding.
                        // Math.abs keeps the scale non-negative when padding exceeds the spec
                        // size.
                        double ratio1 = Math.abs(wSize / intrinsicWidth);
                        double ratio2 = Math.abs(hSize / intrinsicHeight);
                        double ratio = Math.min(ratio1, ratio2);

                        // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                        // pixel.
                        finalWidth = (int)((intrinsicWidth * ratio) + 0.5);
                        finalHeight = (int)((intrinsicHeight * ratio) + 0.5);
                        finalWidth += padding;
                        finalHeight += vPadding;

                        widthMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);
                    }
                }
                else
                {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    if (intrinsicWidth > 0)
                    {
                        double h = d.getIntrinsicHeight();
                        // Height follows width: wSize 200 with a 100x50 drawable gives 100 plus
                        // vertical padding, and the width spec is left as given.
                        finalHeight = (int)(((wSize * h) / intrinsicWidth) + 0.5);
                        finalHeight += vPadding;

                        heightSpecMode = MeasureSpec.EXACTLY;
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight, heightSpecMode);
                    }
                }
            }
            else if (adjustHeight)
            {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0)
                {
                    double w = d.getIntrinsicWidth();
                    double finalWidthDouble = (hSize * w) / intrinsicHeight;
                    // Width follows height: hSize 100 with a 200x50 drawable gives 400 plus
                    // horizontal padding, and the height spec is left as given.
                    finalWidth = (int)(finalWidthDouble + 0.5) + padding;

                    widthSpecMode = MeasureSpec.EXACTLY;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth, widthSpecMode);
                }
            }
        }

        // Without a drawable, or with a non-positive intrinsic size, the specs pass through
        // unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
