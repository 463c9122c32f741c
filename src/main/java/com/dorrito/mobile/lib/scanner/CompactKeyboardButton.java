/*
 * Button that draws its own label and keeps itself square. The main key comes from android:text,
 * and the optional alternative characters come from an unprefixed alternativeText attribute. Both
 * are drawn in white bold, scaled to the button width. CompactKeyboardActivity reads both values
 * through the getters to append keys and offer alternatives.
 */
package com.dorrito.mobile.lib.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.dorrito.mobile.lib.Util;

public class CompactKeyboardButton extends Button {
	
	protected String mTextColor;
	protected String mKey;
	protected String mAlternativeKeys;
	protected Paint mPaint;
	protected int mWidth;
	protected int mHeight;
	
	public String getKey() {
		return mKey;
	}
	
	public String getAlternativeKeys() {
		return mAlternativeKeys;
	}

	protected void init(AttributeSet attrs) {
		// Raw attribute values are read as written in the layout XML.
		mTextColor = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textColor");
		mKey = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
		// A null namespace reads the unprefixed alternativeText attribute.
		mAlternativeKeys = attrs.getAttributeValue(null, "alternativeText");
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
	}

	public CompactKeyboardButton(Context context) {
		// Without an AttributeSet, init is not called and the key, alternatives and paint stay
		// null.
		super(context);
	}

	public CompactKeyboardButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public CompactKeyboardButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Height is forced to the width from the spec, e.g. a 200 px width gives a 200 × 200
		// button.
		mWidth = MeasureSpec.getSize(widthMeasureSpec);
		mHeight = mWidth;
		setMeasuredDimension(mWidth, mHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// TextSize - Proportion
		mPaint.setTextSize(mWidth * 42 / 100); 
		// super.onDraw is not called, so the only text shown is drawn here. The key is drawn at
		// 42% of the width, e.g. 84 px on a 200 px button.
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		// With alternatives, the key sits at half height and the alternatives at 24% size near the
		// bottom; without them, the key alone is drawn at half height.
		if (Util.isNotEmpty(mAlternativeKeys)) {
			// Numero
			canvas.drawText(mKey, mWidth / 2, mHeight * 2 / 4, mPaint);
			// Letras - Proportion
			mPaint.setTextSize(mWidth * 24/ 100); 
			// The baseline sits at 17/20 of the height, e.g. y = 170 on a 200 px button, with 48
			// px text.
			canvas.drawText(mAlternativeKeys, mWidth / 2, mHeight * 17 / 20, mPaint);
		}
		else {
			// Numero
			canvas.drawText(mKey, mWidth / 2, mHeight / 2, mPaint);
		}
	}

}
