/*
 * Shows an error dialog, with title and message taken from string resources, for a failed Facebook
 * sign-in.
 */
package com.mellabex.library.customer.login.others;

import android.content.Context;

import com.mellabex.library.R;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

public class FacebookLogin {	 

	/*****************************************************
	 * Error message when there was an error while logging in using facebook
	 *****************************************************/
	public static void showFacebookErrorDialog(Context context){
		// Any Context works here; its resources supply both strings.
		DialogUtils.showMessageDialog(context, 
									  context.getResources().getString(R.string.lr_facebook_error_title), 
									  context.getResources().getString(R.string.lr_facebook_error_message));
	}
}
