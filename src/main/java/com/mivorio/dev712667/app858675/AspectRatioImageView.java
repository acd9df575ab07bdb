/*
 * Sizes an ImageView from its drawable's intrinsic proportions while it is being measured. The
 * constructor reads a ratio mode, an optional anchor ancestor id and two fractions from XML
 * attributes. onMeasure starts from the space the parent offers minus padding, and may shrink that
 * space to a fraction of the anchor ancestor's size. It then derives the missing side, or both
 * sides, from the drawable and hands exact specs to ImageView's own measuring. With no drawable,
 * no usable intrinsic size or ratio mode 0, the parent's specs pass through unchanged.
 */
package com.mivorio.dev712667.app858675;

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
   private final boolean useWidthRatio;
   private final boolean useHeightRatio;
   private final int anchorViewId;
   /**
    * Fractions of the anchor ancestor's width and height, both 1.0 by default; the anchor limit
    * runs only when at least one of them differs from 1.
    */
   private final double widthRatio;
   private final double heightRatio;

   public AspectRatioImageView(Context context, AttributeSet attrs)
   {
      this(context, attrs, 0);
   }

   public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);

      // The attributes array is recycled below once every value has been read; no value may be
      // read from it after that.
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
      // ratioMode is a bit mask: bit 1 derives height from width, bit 2 derives width from
      // height, both together fit the drawable inside the available box.
      this.useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_ratioMode, 0) & 1) == 1;
      this.useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_ratioMode, 0) & 2) == 2;
      // NO_ID means no anchor ancestor, which skips the ancestor limit in onMeasure.
      this.anchorViewId = a.getResourceId(R.styleable.AspectRatioImageView_anchorView, View.NO_ID);
      this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
      this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
      a.recycle();
   }

   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
   {
      int widthMode = MeasureSpec.getMode(widthMeasureSpec);
      int heightMode = MeasureSpec.getMode(heightMeasureSpec);
      int widthSize = MeasureSpec.getSize(widthMeasureSpec);
      int heightSize = MeasureSpec.getSize(heightMeasureSpec);

      // Horizontal and vertical padding; the sizes below are content sizes, and the padding is
      // added back before the final specs are built.
      int sommedPadding = getPaddingLeft() + getPaddingRight();
      int sommedHeight = getPaddingTop() + getPaddingBottom();

      double width = MeasureSpec.getSize(widthMeasureSpec) - sommedPadding;
      double height = MeasureSpec.getSize(heightMeasureSpec) - sommedHeight;

      // Limit the available size to a fraction of the anchor ancestor's size
      if ((anchorViewId != View.NO_ID) && ((widthRatio != 1.0f) || (heightRatio != 1.0f)))
      {
         boolean found = false;
         ViewParent parentView = getParent();
         // Walks up from the direct parent until a view with the anchor id is found or getParent
         // returns null, so only the nearest matching ancestor counts.
         while ((parentView != null) && !found)
         {
            View contextView = (View)parentView;
            if (contextView.getId() != anchorViewId)
            {
               parentView = contextView.getParent();
               continue;
            }

            ViewGroup.LayoutParams params = contextView.getLayoutParams();
            if (params != null)
            {
               double contextWidth = 0;
               double contextHeight = 0;

               // A positive layout width is a fixed pixel size; zero, MATCH_PARENT and
               // WRAP_CONTENT fall back to the ancestor's last measured width. E.g. measured width
               // 1000, widthRatio 0.5 and 20 px of horizontal padding give a cap of 480.
               if (params.width > 0)
                  contextWidth = params.width * widthRatio - sommedPadding;
               else
                  contextWidth = contextView.getMeasuredWidth() * widthRatio - sommedPadding;

               if (params.height > 0)
                  contextHeight = params.height * heightRatio - sommedHeight;
               else
                  contextHeight = contextView.getMeasuredHeight() * heightRatio - sommedHeight;

               // The cap only ever shrinks the space, and a cap of zero or less, e.g. from an
               // ancestor not yet measured, is ignored.
               if ((contextWidth > 0) && ((width > contextWidth)))
                  width = contextWidth;
               if ((contextHeight > 0) && ((height > contextHeight)))
                  height = contextHeight;

            }
            // Set even when the anchor has no layout params, so the walk stops at the first match.
            found = true;
         }
      }

      Drawable d = getDrawable();
      if (d != null)
      {
         if (useWidthRatio && useHeightRatio)
         {
            double dw = d.getIntrinsicWidth();
            double dh = d.getIntrinsicHeight();
            if ((dw > 0) && (dh > 0))
            {
               // Fit inside: the smaller scale keeps both sides within bounds, e.g. a 200x100
               // drawable in 300x300 scales by 1.5 to 300x150. An unspecified side (e.g. the
               // height inside a scroll view) leaves the scale to the other side.
               double scale = (heightMode == MeasureSpec.UNSPECIFIED) ? Math.abs(width / dw)
                     : (widthMode == MeasureSpec.UNSPECIFIED) ? Math.abs(height / dh)
                     : Math.min(Math.abs(width / dw), Math.abs(height / dh));
               // Adding 0.5 before the int cast rounds half up; the padding is added back so the
               // specs carry the full view size.
               width = (int)(dw * scale + 0.5) + sommedPadding;
               height = (int)(dh * scale + 0.5) + sommedHeight;
               // Both specs are EXACTLY, so ImageView's own measuring takes this box as it is.
               super.onMeasure(MeasureSpec.makeMeasureSpec((int)width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)height, MeasureSpec.EXACTLY));
            } else
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         } else if (useWidthRatio)
         {
            double dw = d.getIntrinsicWidth();
            if (dw > 0)
            {
               double dh = d.getIntrinsicHeight();
               // E.g. 300 px of content width and a 200x100 drawable give 150 px plus vertical
               // padding; the width spec passes on unchanged.
               height = (int)(width * dh / dw + 0.5) + sommedHeight;
               super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)height, MeasureSpec.EXACTLY));
            } else
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         } else if (useHeightRatio)
         {
            double dh = d.getIntrinsicHeight();
            if (dh > 0)
            {
               double dw = d.getIntrinsicWidth();
               // E.g. 150 px of content height and a 200x100 drawable give 300 px plus horizontal
               // padding; the height spec passes on unchanged.
               width = (int)(height * dw / dh + 0.5) + sommedPadding;
               super.onMeasure(MeasureSpec.makeMeasureSpec((int)width, MeasureSpec.EXACTLY), heightMeasureSpec);
            } else
               super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         }
         else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
   }
}
