/*
 * Shows the app's about screen: a title built from a string resource plus the configured company
 * name, the company description, version text, and buttons that open the terms screen or compose
 * an email to the company. The mail intent is built on a background thread, so any failure is
 * handed back through a main-looper handler. The mActive flag is set in onResume and cleared in
 * onPause, and it keeps that error dialog from appearing while the screen is not in the
 * foreground.
 */
package com.mellabex.library.otheractivities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

public class About extends UbiActivity {

	/**
	 * True only between onResume and onPause; a posted error dialog reads it on the main thread.
	 */
	private boolean mActive = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// An animation style of 0 turns off this window's enter and exit animations.
		getWindow().setWindowAnimations(0);
		
		setContentView(R.layout.ubi_about);

		setActionBarTitle(getAboutText());

		initUI();

	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		mActive = true;
		
		UbiAnalytics.getInstance().trackScreen("About");
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		mActive = false;
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		// Marks the result as canceled for any caller that started this screen for a result.
		setResult(RESULT_CANCELED);
		finish();
	}

	private String getAboutText() {
		String about = getString(R.string.mv_about);

		String company =DynamicApplicationConfiguration.getInstance().getPublisherParams().getCompanyName();

		// The company name is appended after a space only when it is non-null and non-empty. For
		// example, resource text "About" with company "X" gives "About X"; otherwise the bare
		// resource text is used.
		if(company != null && !company.equalsIgnoreCase("")){
			about = about + " " + company;
		}

		return about;
	}


	
	private void initUI() 
	{
		// Terms
		UbiActionButton terms = (UbiActionButton) findViewById(R.id.btnTerms);
		terms.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(getBaseContext(), Terms.class);
				startActivity(intent);
			}
		});

		// Contact us method
		UbiActionButton contact = (UbiActionButton) findViewById(R.id.btnContact);
		contact.setOnClickListener(new View.OnClickListener() 
		{
	        public void onClick(View v) 
	        {
	        	// Compose e-mail.
            	new Thread(new Runnable() 
            	{
            		public void run() 
            		{
            			// Runs off the UI thread, so composeMail's error path has to post back to
            			// the main looper through showMessage.
            			composeMail();
            		}
            	}).start();
	        }
		});

		// about textview
		UbiTextView aboutTV = (UbiTextView) findViewById(R.id.textview_about_description);
		String description = DynamicApplicationConfiguration.getInstance().getPublisherParams().getCompanyAboutDescription();

		if(description != null && description.length()>0 && !description.equalsIgnoreCase("")) {
			// The regex matches a literal backslash followed by n, so a configured description
			// holding those two characters gets real line breaks.
			description = description.replaceAll("\\\\n", "\n");
			aboutTV.setText(description);
		} else {
			// A null or empty description leaves the text view blank.
			aboutTV.setText("");
		}

		// version textview
		UbiTextView versionTV = (UbiTextView) findViewById(R.id.ab_versionTV);
		// The version text is resolved through PlaceHolderString rather than a plain getString.
		String versionText = PlaceHolderString.getString(getResources(), R.string.ab_version_format);
		versionTV.setText(versionText);
		
		//Check if this view has been started at first launch or from the menu
		if (getIntent().getBooleanExtra("menu_on", false))
			enableMenuDrawerButtonOnActionBar();
	}


	private void composeMail() 
	{
		try 
		{
			String[] to = new String[] { DynamicApplicationConfiguration.getInstance().getPublisherParams().getCompanyEmail() };
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
			String emailSubject = PlaceHolderString.getString(getResources(), R.string.ab_email_subject_format);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
			// Two leading HTML line breaks leave blank lines above the body text.
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("<br><br>" + getResources().getString(R.string.ab_email_body)));
			// The rfc822 type makes the chooser offer apps that handle email messages.
			emailIntent.setType("message/rfc822");
			startActivity(Intent.createChooser(emailIntent, getString(R.string.b_nb_compose_notify_email_intent_chooser_msg)));

		} 
		catch (Exception e) 
		{
			// A failure while building or starting the intent is reported at warning level,
			// logged, and shown to the user instead of propagating.
			new SystemReport(this, e, About.class.getSimpleName(), SystemReport.WARNING);
			Logger.LOG("UbiC/About", "composeMail(): " + e.toString());
			showMessage(getResources().getString(R.string.b_su_emailing_error_title), getResources().getString(R.string.b_su_emailing_error_message));
		}
	}


	// Called from the mail thread; the dialog is shown on the main thread.
	private void showMessage(final String title, final String message) 
	{
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Skips the dialog if the screen paused before the posted runnable ran.
				if(mActive)
					DialogUtils.showMessageDialog(About.this, title, message);
			}
		});
	}
}
