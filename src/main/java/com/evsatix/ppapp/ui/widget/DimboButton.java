/*
 * A Button that applies the default typeface in normal style from each of its three constructors.
 */
package com.evsatix.ppapp.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class DimboButton extends Button {
	public static final int style = Typeface.NORMAL;

	public DimboButton(Context context) {
		super(context);
		// In the layout editor's preview isInEditMode is true, so the typeface is only set when
		// the app runs.
		if(!isInEditMode()) {
			Typeface tf = Typeface.defaultFromStyle(style);
			setTypeface(tf);
		}
	}

	public DimboButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(!isInEditMode()) {
			Typeface tf = Typeface.defaultFromStyle(style);
			setTypeface(tf);
		}
	}

	public DimboButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode()) {
			Typeface tf = Typeface.defaultFromStyle(style);
			setTypeface(tf);
		}
	}

}
