/*
 * Text field whose text color comes from the dynamic theme at creation and again whenever
 * updateColors is called.
 */
package com.mellabex.library.viewsutils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.mellabex.library.dynamicAppConfigs.DynamicColors;

public class UbiEditText extends EditText
{
	public UbiEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setTextColor(DynamicColors.getEditTextTextColor());
	}

	public void updateColors()
	{
		setTextColor(DynamicColors.getEditTextTextColor());
	}
}
