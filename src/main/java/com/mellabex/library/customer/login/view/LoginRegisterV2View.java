/*
 * Sets up the combined login and register screen that an activity has already inflated. It colours
 * the section divider lines, routes the login, new-customer and Facebook taps to the activity, and
 * exposes the progress bar. The constructor does all the wiring at once. It must therefore be
 * called after setContentView, and only from an activity that implements View.OnClickListener,
 * because the context is cast to both types.
 */
package com.mellabex.library.customer.login.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.facebook.login.widget.LoginButton;
import com.mellabex.library.R;
import com.mellabex.library.data.C;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;

public class LoginRegisterV2View {

	private Activity mContext = null;
	
	public LoginRegisterV2View(Context context) {
		mContext = (Activity) context;
		initUI();
	}
	
	/*******************************************************************************************************************
	 * Initialization methods
	 *******************************************************************************************************************/
	private void initUI() {
		
		/*
		 * Create line background
		 */
		Drawable lineDrawable = DynamicDrawables.createLine(DynamicColors.getColoredTextColor(), 2);
		Drawable lineHorizontalDrawable = DynamicDrawables.createLine(mContext.getResources().getColor(R.color.lightgray), 1);
		
		/*
		 * Top lines
		 */
		ImageView createAccountColorLine = ((ImageView) mContext.findViewById(R.id.lr_create_account_colour_line_iv));
		// The top and bottom lines share one drawable, 2 units thick, in the dynamic coloured text
		// colour.
		createAccountColorLine.setBackgroundDrawable(lineDrawable);
		
		/*
		 * Bottom lines
		 */
		ImageView alreaderMemberColorLine = ((ImageView) mContext.findViewById(R.id.lr_already_member_colour_line_iv));
		alreaderMemberColorLine.setBackgroundDrawable(lineDrawable);
		
		/*
		 * Buttons
		 */
		((UbiActionButton) mContext.findViewById(R.id.lr_login_b)).setOnClickListener((View.OnClickListener) mContext);
		((UbiActionButton) mContext.findViewById(R.id.lr_new_customer_b)).setOnClickListener((View.OnClickListener) mContext);
		LinearLayout fb = (LinearLayout) mContext.findViewById(R.id.lr_facebook_register_ll);
		// The Facebook row is hidden when the app configuration disables Facebook connect, but its
		// click listener is attached in both cases.
		if(DynamicApplicationConfiguration.getInstance().getAppConfigParams().isFacebookConnectEnabled())
			fb.setVisibility(View.VISIBLE);
		else
			fb.setVisibility(View.GONE);
		fb.setOnClickListener((View.OnClickListener) mContext);
		LoginButton loginButton = (LoginButton) mContext.findViewById(R.id.login_button);
		// Read permissions are set on the Facebook SDK login button here, during setup and before
		// any login through it can start.
		loginButton.setReadPermissions(C.FB_PERMISSIONS);
	}

	/**
	 * Each call looks the progress bar up again by id, so it works only while the inflated layout
	 * is showing.
	 */
	public void showProgress(){
		((ProgressBar) mContext.findViewById(R.id.lr_progress_bar)).setVisibility(View.VISIBLE);
	}

	public void hideProgress(){
		((ProgressBar) mContext.findViewById(R.id.lr_progress_bar)).setVisibility(View.GONE);
	}
}
