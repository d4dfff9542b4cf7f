/*
 * An ImageView that sizes itself during measurement from its drawable's proportions. The
 * constructor reads mode bits, an optional ancestor id and two ratios from XML attributes into
 * final fields. onMeasure first caps the available content width and height by a fraction of that
 * ancestor's size. It then fixes one or both dimensions from the drawable's intrinsic size and
 * hands exact specs to ImageView. With no drawable, no usable intrinsic size or no mode bit set,
 * the incoming specs pass through unchanged.
 */
package com.mivorio.dev844351.app983815;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/*
 * ImageView sub-class that allows for bounding scaling and for scaling based on ratio with parent
 * view.
 */

public class AspectRatioImageView extends ImageView {

	/**
	 * When set alone, the width is derived from the available height and the drawable's
	 * proportions.
	 */
	private final boolean useHeightRatio;
	/**
	 * When set alone, the height is derived from the available width; with useHeightRatio also
	 * set, both sides are scaled together to fit.
	 */
	private final boolean useWidthRatio;

	/**
	 * Id of an ancestor whose size, multiplied by the ratios, caps the space this view may take.
	 */
	private final int parentId;
	/**
	 * Fractions of the ancestor's width and height; both default to 1, and when both are 1 the
	 * ancestor is never looked up.
	 */
	private final double widthRatio;
	private final double heightRatio;

	// =============================================================================================
	// Public Methods
	// =============================================================================================

	public AspectRatioImageView( Context context, AttributeSet attrs ) {
		// Inflation from XML uses this constructor; a defStyle of 0 means no default style
		// attribute is applied.
		this( context, attrs, 0 );
	}

	public AspectRatioImageView( Context context, AttributeSet attrs, int defStyle ) {
		
		super( context, attrs, defStyle );

		TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.AspectRatioImageView, defStyle, 0 );
		// Bit 0x01 of aspectMode turns on width-driven sizing and bit 0x02 turns on height-driven
		// sizing. With both bits set, the image is scaled to fit inside both bounds.
		useWidthRatio = ( a.getInt( R.styleable.AspectRatioImageView_aspectMode, 0 ) & 0x01 ) == 1;
		useHeightRatio = ( a.getInt( R.styleable.AspectRatioImageView_aspectMode, 0 ) & 0x02 ) == 2;

		// NO_ID means no ancestor limit, and the parent search below is skipped.
		parentId = a.getResourceId( R.styleable.AspectRatioImageView_parentId, View.NO_ID );
		widthRatio = a.getFloat( R.styleable.AspectRatioImageView_widthRatio, 1f );
		heightRatio = a.getFloat( R.styleable.AspectRatioImageView_heightRatio, 1f );

		// The TypedArray must be recycled after every value has been read, so all fields are
		// assigned before this call.
		a.recycle();
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {

		// Padding is removed so that the ratio math works on the content box, and it is added back
		// when the exact specs are built.
		int hspace = getPaddingLeft() + getPaddingRight();
		int vspace = getPaddingTop() + getPaddingBottom();

		double maxWidth = MeasureSpec.getSize( widthMeasureSpec ) - hspace;
		double maxHeight = MeasureSpec.getSize( heightMeasureSpec ) - vspace;

		// If parent, try to limit the size to a ratio of the parent
		if( parentId != View.NO_ID ) {

			if( widthRatio != 1f || heightRatio != 1f ) {

				// Only views can match the id; stop at the view root
				ViewParent viewParent = getParent();
				while( viewParent instanceof View ) {

					View parent = ( View ) viewParent;
					if( parent.getId() == parentId ) {

						// Layout params are preferred because the ancestor may not be measured yet
						// in this pass; MATCH_PARENT and WRAP_CONTENT are negative and fall
						// through to the measured size, and an unmeasured ancestor leaves -1,
						// which means no limit.
						ViewGroup.LayoutParams params = parent.getLayoutParams();

						if( params != null ) {

							double _width = -1;
							// Example: params.width 400, widthRatio 0.5 and 20 px of horizontal
							// padding give 180, so a maxWidth of 300 drops to 180 below.
							if( params.width > 0 ) _width = ( ( params.width * widthRatio ) - hspace );
							else if( parent.getMeasuredWidth() > 0 ) _width = ( ( ( parent.getMeasuredWidth() * widthRatio ) - hspace ) );

							double _height = -1;
							if( params.height > 0 ) _height = ( ( params.height * heightRatio ) - vspace );
							else if( parent.getMeasuredHeight() > 0 ) _height = ( ( ( parent.getMeasuredHeight() * heightRatio ) - vspace ) );

							// These limits can only shrink the space; a larger share of the
							// ancestor never grows it.
							if( _width > 0 && maxWidth > _width ) maxWidth = _width;
							if( _height > 0 && maxHeight > _height ) maxHeight = _height;
						}
						// The search stops at the first ancestor with the id, even when that
						// ancestor has no layout params.
						break;
					}
					else viewParent = parent.getParent();
				}
			}
		}

		Drawable d = getDrawable();
		if( d != null ) {

			// If we need to adjust to maximize fill of the parent then do so.
			if( useWidthRatio && useHeightRatio ) {

				double _intrinsicWidth = d.getIntrinsicWidth();
				double _intrinsicHeight = d.getIntrinsicHeight();

				if( _intrinsicWidth > 0 && _intrinsicHeight > 0 ) {

					double scaleX = Math.abs( maxWidth / _intrinsicWidth );
					double scaleY = Math.abs( maxHeight / _intrinsicHeight );
					// The smaller scale keeps the image inside both bounds. Example: a 300 by 100
					// space and a 200 by 100 drawable give scaleX 1.5 and scaleY 1.0, so the view
					// is 200 by 100 plus padding.
					double scale = Math.min( scaleX, scaleY );

					// Adding 0.5 before the int cast rounds non-negative sizes to the nearest
					// pixel.
					int finalWidth = ( int ) ( ( _intrinsicWidth * scale ) + 0.5 );
					int finalHeight = ( int ) ( ( _intrinsicHeight * scale ) + 0.5 );

					super.onMeasure(
							MeasureSpec.makeMeasureSpec( finalWidth + hspace, MeasureSpec.EXACTLY ),
							MeasureSpec.makeMeasureSpec( finalHeight + vspace, MeasureSpec.EXACTLY ) );

					return;
				}
				else {
					// A drawable with no intrinsic size reports zero or a negative value, so
					// normal ImageView measurement is used.
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
					return;
				}
			}
			else if( useWidthRatio ) {

				double _dWidth = d.getIntrinsicWidth();
				if( _dWidth > 0 ) {
					double _dHeight = d.getIntrinsicHeight();
					// Example: maxWidth 300 and a 200 by 100 drawable give 0.5 + 150, which
					// truncates to 150; the width spec is passed on unchanged.
					int height = ( int ) ( 0.5 + ( maxWidth * _dHeight ) / _dWidth );
					super.onMeasure( widthMeasureSpec, MeasureSpec.makeMeasureSpec( height + vspace, MeasureSpec.EXACTLY ) );
					return;
				}
				else {
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
					return;
				}
			}
			else if( useHeightRatio ) {

				double _dHeight = d.getIntrinsicHeight();
				if( _dHeight > 0 ) {
					double _dWidth = d.getIntrinsicWidth();
					// This mirrors the width case: the height spec stays as given and only the
					// width is forced exact.
					int width = ( int ) ( 0.5 + ( maxHeight * _dWidth ) / _dHeight );
					super.onMeasure( MeasureSpec.makeMeasureSpec( width + hspace, MeasureSpec.EXACTLY ), heightMeasureSpec );
					return;
				}
				else {
					super.onMeasure( widthMeasureSpec, heightMeasureSpec );
					return;
				}
			}
			else {

				super.onMeasure( widthMeasureSpec, heightMeasureSpec );
				return;
			}
		}
		else {
			super.onMeasure( widthMeasureSpec, heightMeasureSpec );
			return;
		}
	}
}
