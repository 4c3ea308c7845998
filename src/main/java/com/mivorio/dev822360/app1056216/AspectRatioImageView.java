package com.mivorio.dev822360.app1056216;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean matchHeight;
	private final boolean matchWidth;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		// Read the layout attributes
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectMatch is a bit set: bit 1 turns on width matching and bit 2 turns on height
		// matching, so a value of 3 turns on both.
		matchWidth  = (ta.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
		matchHeight = (ta.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
		// A value of -1 means no ancestor is named, and onMeasure then skips the ancestor search.
		parentId = ta.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
		widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		ta.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		// An unspecified spec (as in a scroll container) sets no bound; its size means nothing.
		double maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSize - paddingWidth;
		double maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSize - paddingHeight;
		
		// An ancestor is searched for only when a ratio differs from 1.0. With both ratios at 1.0,
		// the measure spec alone bounds the image.
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent next = this.getParent();
			// The walk ends at the window root, whose parent is no View.
			while (next instanceof View) {
				View parent = (View)next;
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams pLayout = parent.getLayoutParams();
					if (pLayout != null) {
						// Only an explicit pixel size is positive; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the measured size is used for them. Example: an
						// ancestor 1000 wide, a widthRatio of 0.5 and padding of 20 give a cap of
						// 480.
						double pWidth = pLayout.width > 0 ? pLayout.width : parent.getMeasuredWidth();
						pWidth = pWidth * widthRatio - paddingWidth;
						double pHeight = pLayout.height > 0 ? pLayout.height : parent.getMeasuredHeight();
						pHeight = pHeight * heightRatio - paddingHeight;
						// The ancestor cap can only shrink the bound, never grow it, and a
						// non-positive cap is ignored.
						if (pWidth > 0 && maxWidth > pWidth) maxWidth = pWidth;
						if (pHeight > 0 && maxHeight > pHeight) maxHeight = pHeight;
					}
					break;
				}
				next = parent.getParent();
			}
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			if (matchWidth && matchHeight) {
				// determine the measured dimensions, which are the same as the drawable but maybe scaled
				double dWidth = d.getIntrinsicWidth();
				double dHeight = d.getIntrinsicHeight();
				// With neither side bounded, the specs pass through and the drawable keeps its size.
				if (dWidth > 0 && dHeight > 0
						&& (maxWidth < Double.POSITIVE_INFINITY || maxHeight < Double.POSITIVE_INFINITY)) {
					// The smaller factor fits both bounds and keeps the drawable's shape. Example:
					// a 200x100 drawable in 400x400 gives min(2, 4) = 2, so the result is 400x200
					// plus padding.
					double ratio = Math.min(Math.abs(maxWidth / dWidth), Math.abs(maxHeight / dHeight));
					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					int newWidth = (int)(dWidth * ratio + 0.5) + paddingWidth;
					int newHeight = (int)(dHeight * ratio + 0.5) + paddingHeight;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
				}
			} else if (matchWidth) {
				double dWidth = d.getIntrinsicWidth();
				if (dWidth > 0 && maxWidth < Double.POSITIVE_INFINITY) {
					// Width stays as given, and height follows the drawable's proportions.
					int newHeight = (int)(maxWidth * d.getIntrinsicHeight() / dWidth + 0.5) + paddingHeight;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
				}
			} else if (matchHeight) {
				double dHeight = d.getIntrinsicHeight();
				if (dHeight > 0 && maxHeight < Double.POSITIVE_INFINITY) {
					int newWidth = (int)(maxHeight * d.getIntrinsicWidth() / dHeight + 0.5) + paddingWidth;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
				}
			}
		}
		
		// With no drawable, no positive intrinsic size or no bound for the matched side, both specs
		// pass through unchanged.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
