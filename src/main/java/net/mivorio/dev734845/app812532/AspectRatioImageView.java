/*
 * Measures an ImageView so its drawable keeps its intrinsic aspect ratio inside the space the
 * measure specs offer. Bit 1 of aspectFlags sizes the height from the width, bit 2 sizes the width
 * from the height, and both together fit the whole drawable inside both dimensions. When
 * parentViewId is set and a ratio differs from 1, the inner area is first capped at that fraction
 * of the named ancestor's size. The constructor reads the attributes once into final fields, and
 * every onMeasure pass uses them.
 */
package net.mivorio.dev734845.app812532;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * <p>Draw a drawable with an aspect ratio including within the bounds of
 * ImageView height and width constraints. Optionally, adjust the scaling to match a
 * ViewGroup with a specific id.</p>
 */
public class AspectRatioImageView extends ImageView {
    private final boolean matchWidthRatio;
    private final boolean matchHeightRatio;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Defaults when an attribute is absent: no flags, NO_ID for the ancestor, and ratios of 1.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectFlags is read twice as a bitmask, so a value of 3 sets both flags.
        matchWidthRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1);
        matchHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2);
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // Recycling must come after the last read, because the TypedArray cannot be used once
        // recycled.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        int paddingVertical = getPaddingTop() + getPaddingBottom();

        // The work is done on the inner area. MeasureSpec.getSize ignores the mode, so an
        // UNSPECIFIED spec still contributes its size, and padding larger than the spec gives a
        // negative value.
        double usableWidth = widthSpecSize - paddingHorizontal;
        double usableHeight = heightSpecSize - paddingVertical;

        // With both ratios at 1 the ancestor is never searched, even when an id is given.
        if ((parentViewId != View.NO_ID) && ((widthRatio != 1f) || (heightRatio != 1f))) {
            View parentView = null;
            // Walks up the parent chain until a parent is not a View. It stops at the first
            // ancestor with a matching id; if none matches, no cap is applied.
            for (ViewParent view = getParent(); view instanceof View; view = view.getParent()) {
                parentView = ((View) view);
                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null) {
                        int w;
                        // A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT
                        // are negative constants, so those fall back to the ancestor's most
                        // recently measured width.
                        if (lp.width > 0) {
                            w = lp.width;
                        } else {
                            w = parentView.getMeasuredWidth();
                        }
                        // Example: an ancestor 1000 wide, widthRatio 0.5 and 20 of horizontal
                        // padding give 1000 * 0.5 - 20 = 480.
                        double newWidth = (w * widthRatio) - paddingHorizontal;

                        int h;
                        if (lp.height > 0) {
                            h = lp.height;
                        } else {
                            h = parentView.getMeasuredHeight();
                        }
                        double newHeight = (h * heightRatio) - paddingVertical;

                        // The cap only shrinks the area and ignores non-positive results. A usable
                        // width of 600 becomes 480, but 400 stays 400.
                        if ((newWidth > 0) && (usableWidth > newWidth)) {
                            usableWidth = newWidth;
                        }
                        if ((newHeight > 0) && (usableHeight > newHeight)) {
                            usableHeight = newHeight;
                        }
                    }
                    break;
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            // Example: a 200x100 drawable in a 480x300 area gives scales of 2.4 and 3. The smaller
            // scale, 2.4, yields 480x240, so the drawable fits both ways.
            if (matchWidthRatio && matchHeightRatio) {
                double width = d.getIntrinsicWidth();
                double height = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so they fall through to the
                // default measurement.
                if ((width > 0) && (height > 0)) {
                    double widthScale = Math.abs(usableWidth / width);
                    double heightScale = Math.abs(usableHeight / height);
                    double scale = Math.min(widthScale, heightScale);
                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    int newWidth = (int) (width * scale + 0.5);
                    int newHeight = (int) (height * scale + 0.5);

                    // Padding is added back because the scale was applied to the inner area only.
                    super.onMeasure((MeasureSpec.makeMeasureSpec(newWidth + paddingHorizontal, MeasureSpec.EXACTLY)),
                            (MeasureSpec.makeMeasureSpec(newHeight + paddingVertical, MeasureSpec.EXACTLY)));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidthRatio) {
                double iw = d.getIntrinsicWidth();

                if (iw > 0) {
                    double ih = d.getIntrinsicHeight();
                    // Only the height is forced; the incoming width spec is passed through.
                    // Example: a 200x100 drawable with a usable width of 480 gets height 240 plus
                    // the vertical padding.
                    double h = usableWidth * ih / iw;

                    int newHeight = (int) (h + 0.5);

                    super.onMeasure(widthMeasureSpec, (MeasureSpec.makeMeasureSpec(newHeight + paddingVertical, MeasureSpec.EXACTLY)));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeightRatio) {
                double ih = d.getIntrinsicHeight();

                if (ih > 0) {
                    double iw = d.getIntrinsicWidth();
                    // Mirror of the width case: a 200x100 drawable with a usable height of 300
                    // gets width 600 plus the horizontal padding.
                    double w = usableHeight * iw / ih;

                    int newWidth = (int) (w + 0.5);

                    super.onMeasure((MeasureSpec.makeMeasureSpec(newWidth + paddingHorizontal, MeasureSpec.EXACTLY)), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With neither flag set, the view measures as a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
