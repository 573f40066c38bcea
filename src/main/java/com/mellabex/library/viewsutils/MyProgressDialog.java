/*
 * Builds a themed progress dialog: the constructor at once shows an inner ProgressDialog, swaps in
 * a custom layout and colors its background, header and message from the dynamic theme. Title,
 * message, dismissal and cancel settings all act on that inner dialog held in mDialog.
 */
package com.mellabex.library.viewsutils;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.RelativeLayout;

import com.mellabex.library.R;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

public class MyProgressDialog extends ProgressDialog
{
	private ProgressDialog mDialog;

	public MyProgressDialog(Context context)
	{
		super(context);
		// Showing happens here, so creating the object puts the dialog on screen; it is
		// indeterminate and cancelable until setNotCancellable is called.
		mDialog = ProgressDialog.show(context, "", "", true, true);
		// The layout is set after show(); every findViewById below and in showTitle and
		// showMessage depends on its ids.
		mDialog.setContentView(R.layout.progress_dialog);
		
		RelativeLayout progressMainRL = (RelativeLayout) mDialog.findViewById(R.id.progressMainRL);
		progressMainRL.setBackgroundDrawable(DynamicDrawables.getProgressDialogTipBackground(context.getResources()));
		
		// Header
		RelativeLayout headerRL = (RelativeLayout) mDialog.findViewById(R.id.headerRL);
		headerRL.setBackgroundColor(DynamicColors.getNavigationBarBackgroundColor());
		UbiTextView titleTV = (UbiTextView) mDialog.findViewById(R.id.title);
		titleTV.setTextColor(DynamicColors.getNavigationBarIconColor());
		
		// Content
		UbiTextView messageTV = (UbiTextView) mDialog.findViewById(R.id.message);
		messageTV.setTextColor(DynamicColors.getStandardButtonTextAndIconColor());
	}

	public void showTitle(String title)
	{
		UbiTextView titleTV = (UbiTextView) mDialog.findViewById(R.id.title);
		titleTV.setText(title);
	}
	
	public void showMessage(String message)
	{
		UbiTextView messageTV = (UbiTextView) mDialog.findViewById(R.id.message);
		messageTV.setText(message);
	}

	@Override
	public void dismiss()
	{
		try
		{
			// Skips dismissing a dialog that is not showing; any exception is logged instead of
			// thrown.
			if (mDialog.isShowing())
			{
				mDialog.dismiss();
			}
		} catch (Exception e)
		{
			Logger.LOG("UbiC/MyProgressDialog", "dismiss: " + e.toString());
		}

	}

	public void setNotCancellable()
	{
		// Applied to both the wrapper and the inner dialog, though only the inner one is shown in
		// this class.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
	}
}
