/*
 * Base icon widget: a UbiTextView whose text is drawn in the library icon font, centred, with
 * subpixel text positioning added to its paint flags.
 */
package com.mellabex.library.viewsutils.iconviews;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;

import com.mellabex.library.MellabexLib;
import com.mellabex.library.viewsutils.UIUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

public class IconView  extends UbiTextView {

	public IconView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setTypeface(MellabexLib.ICON_FONT);
		this.setGravity(Gravity.CENTER);
		// ORing keeps the paint flags already set while adding subpixel positioning.
		this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		UIUtils.disableHardwareAccelerationFor(this);
	} // IconView


} // class
