/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio. The constructor reads the
 * fit flags, an optional ancestor id and width and height ratios from XML attributes once.
 * onMeasure first narrows the available space to a fraction of that ancestor's size, then derives
 * an exact width, height or both from the drawable's intrinsic size for ImageView's own measuring.
 * Without a drawable or a fit flag, measuring is left as it is.
 */
package com.selratia.alisan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
  /**
   * Bit flags in the aspectFit attribute: 1 fits width, 2 fits height, and 3 sets both.
   */
  public static final int FIT_WIDTH_MASK = 0x01;
  public static final int FIT_HEIGHT_MASK = 0x02;

  private final boolean fitWidth;
  private final boolean fitHeight;

  /**
   * Id of an ancestor view whose size caps the available space; -1 means none. Both ratios default
   * to 1.0.
   */
  private final int parentViewId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);

    final TypedArray styledAttributes = context.obtainStyledAttributes(
      attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);

    final int fitMask = styledAttributes.getInt(R.styleable.AspectRatioImageView_aspectFit, 0);
    this.fitWidth  = (fitMask & FIT_WIDTH_MASK) == FIT_WIDTH_MASK;
    this.fitHeight = (fitMask & FIT_HEIGHT_MASK) == FIT_HEIGHT_MASK;

    this.parentViewId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, -1);
    this.widthRatio   = styledAttributes.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
    this.heightRatio  = styledAttributes.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);

    styledAttributes.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    final int wMode = MeasureSpec.getMode(widthMeasureSpec);
    final int hMode = MeasureSpec.getMode(heightMeasureSpec);

    final int hPadding = this.getPaddingLeft() + this.getPaddingRight();
    final int vPadding = this.getPaddingTop() + this.getPaddingBottom();

    // Space left for the image once padding is removed; either value may be narrowed below by the
    // ancestor's size.
    double wAvailable = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
    double hAvailable = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

    // The ancestor is looked up only when a ratio differs from 1.0, so with both ratios at 1.0 the
    // id has no effect.
    if (this.parentViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0))
    {
      ViewParent p = this.getParent();

      View parentView = null;

      // The topmost parent is not a View, so stop there
      while ((parentView = p instanceof View ? (View) p : null) != null)
      {
        // Check if the current view is the one we're looking for.
        if (parentView.getId() == this.parentViewId)
        {
          final ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
          if (layoutParams != null)
          {
            // A positive layout width or height is a fixed pixel size; MATCH_PARENT and
            // WRAP_CONTENT are negative, so the ancestor's last measured size is used instead.
            final int cWidth = layoutParams.width > 0
              ? layoutParams.width : parentView.getMeasuredWidth();
            final int cHeight = layoutParams.height > 0
              ? layoutParams.height : parentView.getMeasuredHeight();

            // Example: ancestor width 1000, widthRatio 0.5 and horizontal padding 20 give reqWidth
            // 480; an available width of 700 is then cut to 480, while 400 stays as it is.
            final double reqWidth = cWidth * this.widthRatio - hPadding;
            final double reqHeight = cHeight * this.heightRatio - vPadding;

            if (reqWidth > 0 && wAvailable > reqWidth)
            {
              wAvailable = reqWidth;
            }

            if (reqHeight > 0 && hAvailable > reqHeight)
            {
              hAvailable = reqHeight;
            }
          }
          // The search stops at the first view with a matching id, even if it has no layout
          // params.
          break;
        }
        // Go up by one step
        p = parentView.getParent();
      }
    }

    final Drawable drawable = this.getDrawable();

    if (drawable == null)
    {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    // =========================================================================
    // Fit the image to the specified width and height.
    // =========================================================================
    if (this.fitWidth && this.fitHeight)
    {
      final double intrinsicWidth = drawable.getIntrinsicWidth();
      final double intrinsicHeight = drawable.getIntrinsicHeight();

      // A drawable with no intrinsic size, such as a plain color, falls back to default measuring.
      if (intrinsicWidth <= 0 || intrinsicHeight <= 0)
      {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }

      // Scale by the smaller of the two available-to-intrinsic ratios
      final double wRatio = Math.abs(wAvailable / intrinsicWidth);
      final double hRatio = Math.abs(hAvailable / intrinsicHeight);
      // Example: available 300 by 400 and intrinsic 600 by 400 give ratios 0.5 and 1.0; 0.5 wins,
      // so the image becomes 300 by 200 plus padding, and both specs become EXACTLY.
      final double ratio = Math.min(wRatio, hRatio);

      final int newWidth = (int) (intrinsicWidth * ratio + 0.5);
      final int newHeight = (int) (intrinsicHeight * ratio + 0.5);

      super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + hPadding, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(newHeight + vPadding, MeasureSpec.EXACTLY));
    }
    // =========================================================================
    // Fit image to the specified width.
    // =========================================================================
    else if (this.fitWidth)
    {
      final double intrinsicWidth = drawable.getIntrinsicWidth();

      if (intrinsicWidth <= 0)
      {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }

      // The width spec passes through unchanged. The height is the available width times intrinsic
      // height over intrinsic width, rounded, plus vertical padding; for example, 300 wide with a
      // 600 by 400 drawable gives 200.
      super.onMeasure(
        widthMeasureSpec,
        MeasureSpec.makeMeasureSpec((int)(wAvailable
          * drawable.getIntrinsicHeight()
          / intrinsicWidth + 0.5) + vPadding, MeasureSpec.EXACTLY)
      );
    }
    // =========================================================================
    // Fit image to the specified height.
    // =========================================================================
    else if (this.fitHeight)
    {
      final double intrinsicHeight = drawable.getIntrinsicHeight();

      if (intrinsicHeight <= 0)
      {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }

      // Mirror of the width case: the width becomes the available height scaled by intrinsic width
      // over intrinsic height, plus horizontal padding, and the height spec is kept.
      super.onMeasure(
        MeasureSpec.makeMeasureSpec((int)(hAvailable
          * drawable.getIntrinsicWidth()
          / intrinsicHeight + 0.5) + hPadding, MeasureSpec.EXACTLY),
        heightMeasureSpec
      );
    }
    // =========================================================================
    // Do not fit image.
    // =========================================================================
    else
    {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
