/*
 * Collects a new company's details in a form and hands them to an external mail app as an
 * HTML-formatted message. onCreate sets the layout and calls initUI, which binds the fields and
 * wires the submit button. A click checks the name and phone, then calls composeMail. Every dialog
 * goes through showMessage, which posts to mHandler and shows only while mActive is true; onResume
 * sets it true and onPause sets it false. Any exception while building or launching the send
 * intent is reported and shown as a dialog.
 */
package com.mellabex.library.company;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

public class AddNewCompany extends UbiActivity
{
	// -------------------------------------------------------------
	// Class Fields
	// -------------------------------------------------------------
	private Handler			mHandler		= null;
	/**
	 * True only between onResume and onPause; showMessage reads it when its posted runnable runs,
	 * so a dialog is dropped if the activity has left the foreground by then.
	 */
	private boolean			mActive			= false;

	// Controls
	private UbiActionButton	btnSubmit		= null;

	private CheckBox		chkNewsletter	= null;
	private UbiEditText		edtName			= null;
	private UbiEditText		edtPhoneNo		= null;
	private UbiEditText		edtAddress		= null;
	private UbiEditText		edtWebsite		= null;
	private UbiEditText		edtEmail		= null;
	private UbiEditText		edtInfo			= null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Disable window animations
		getWindow().setWindowAnimations(0);

		// Set view
		setContentView(R.layout.c_add_new_company);
		setActionBarTitle(getString(R.string.addNewCompany));

		// Init handler
		mHandler = new Handler();

		// Must follow setContentView, because initUI looks up views in that layout; before it,
		// findViewById would return null and the later setText and setOnClickListener calls would
		// throw.
		initUI();
	}

	@Override
	protected void onResume ()
	{
		super.onResume();

		mActive = true;

		UbiAnalytics.getInstance().trackScreen("Add New Company");
	}

	@Override
	protected void onPause ()
	{
		super.onPause();

		mActive = false;
	}

	private void initUI ()
	{
		// Hide title and newsletter views for the 118 build
		if (MellabexLib.is118())
		{
			setUp118Fonts();
		}

		edtName = (UbiEditText) findViewById(R.id.edtName);

		edtPhoneNo = (UbiEditText) findViewById(R.id.edtPhoneNo);

		edtAddress = (UbiEditText) findViewById(R.id.edtAddress);

		edtWebsite = (UbiEditText) findViewById(R.id.edtWebsite);

		edtEmail = (UbiEditText) findViewById(R.id.edtEmail);

		edtInfo = (UbiEditText) findViewById(R.id.edtInfo);

		chkNewsletter = (CheckBox) findViewById(R.id.chkNewsletter);

		UbiTextView newsletterTv = (UbiTextView) findViewById(R.id.chkNewsletterTV);
		newsletterTv.setText(PlaceHolderString.getString(getResources(), R.string.newletter_format));

		btnSubmit = (UbiActionButton) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick (View v)
			{
				// Test for mandatory fields
				if (edtName.getText().toString().trim().equals(""))
				{
					showMessage(getString(R.string.required), getString(R.string.nameRequired));
				}
				else
					// Test for mandatory fields
					if (edtPhoneNo.getText().toString().trim().equals(""))
					{
						showMessage(getString(R.string.required), getString(R.string.phoneRequired));
					}
					else
					{
						// Reached only when both name and phone are non-blank after trimming.
						composeMail();
					}
			}
		});

	}

	/**
	 * Hides the title and the newsletter layout.
	 */
	private void setUp118Fonts ()
	{
		UbiTextView txtTitle = (UbiTextView) findViewById(R.id.txtTitle);
		txtTitle.setVisibility(View.GONE);

		LinearLayout header = (LinearLayout) findViewById(R.id.LinearLayout03);
		header.setVisibility(View.GONE);

	}

	/**
	 * Shows a message dialog while the activity is active.
	 * 
	 * @param title
	 *            dialog title
	 * @param message
	 *            dialog message
	 */
	private void showMessage (final String title, final String message)
	{
		// Posting defers the dialog to the handler's looper, and mActive is checked when the
		// runnable runs, not when showMessage is called.
		mHandler.post(new Runnable()
		{
			@Override
			public void run ()
			{
				if (mActive)
				{
					DialogUtils.showMessageDialog(AddNewCompany.this, title, message);
				}
			}
		});
	}

	/**
	 * Encodes typed text for the HTML body so it appears as typed, keeping line breaks.
	 */
	private static String toHtmlText (String text)
	{
		// Escapes HTML special characters so typed text cannot become tags, and turns newlines
		// into breaks, which HTML otherwise ignores; for example, "A & B\nC" becomes "A &amp;
		// B<br>C".
		return TextUtils.htmlEncode(text).replace("\n", "<br>");
	}

	/**
	 * Compose a new company addition email and invokes the external application like gmail or mail.
	 * 
	 */
	private void composeMail ()
	{
		try
		{
			StringBuilder mailBody = new StringBuilder();

			mailBody.append("<h3>" + getString(R.string.newCompanyDetails) + "</h3><br>");

			// Name and phone are always added; the untrimmed text is encoded, so surrounding
			// spaces are kept.
			mailBody.append("<b>" + getString(R.string.companyName) + " : </b>" + toHtmlText(edtName.getText().toString())
					+ "<br>");
			mailBody.append("<b>" + getString(R.string.phoneNumberFull) + " : </b>" + toHtmlText(edtPhoneNo.getText().toString())
					+ "<br>");

			// Each optional field adds its row only when it is non-blank after trimming; otherwise
			// the row is left out entirely.
			if (!edtAddress.getText().toString().trim().equals(""))
			{
				mailBody.append("<b>" + getString(R.string.address) + " : </b>" + toHtmlText(edtAddress.getText().toString())
						+ "<br>");
			}

			if (!edtWebsite.getText().toString().trim().equals(""))
			{
				mailBody.append("<b>" + getString(R.string.website) + " : </b>" + toHtmlText(edtWebsite.getText().toString())
						+ "<br>");
			}

			if (!edtEmail.getText().toString().trim().equals(""))
			{
				mailBody.append("<b>" + getString(R.string.emailForBooking) + " : </b>" + toHtmlText(edtEmail.getText().toString())
						+ "<br>");
			}

			if (!edtInfo.getText().toString().trim().equals(""))
			{
				mailBody.append("<b>" + getString(R.string.additionalInformation) + " : </b>"
						+ toHtmlText(edtInfo.getText().toString()) + "<br>");
			}

			// The newsletter row is always present, with the yes or no string depending on the
			// checkbox.
			if (chkNewsletter.isChecked())
			{
				mailBody.append("<b>" + getString(R.string.sendNewsLetter) + " : </b>" + getString(R.string.yes)
						+ "<br>");
			}
			else
			{
				mailBody.append("<b>" + getString(R.string.sendNewsLetter) + " : </b>" + getString(R.string.no)
						+ "<br>");
			}

			mailBody.append("<br><br>" + getString(R.string.sentFrom));

			// The single recipient comes from the dynamic publisher configuration at send time.
			String[] recipients =
			{ DynamicApplicationConfiguration.getInstance().getPublisherParams().getCompanyListingEmail() };

			// Send email
			Intent intent = new Intent(Intent.ACTION_SEND);

			intent.putExtra(Intent.EXTRA_EMAIL, recipients);
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.newCabMailSub));
			// Html.fromHtml turns the markup into styled text, so the mail app receives formatted
			// text rather than raw tags.
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mailBody.toString()));
			// The message/rfc822 type asks for apps that handle mail messages.
			intent.setType("message/rfc822");
			// The chooser shows a picker on every send instead of using a remembered default app.
			startActivity(Intent.createChooser(intent, getString(R.string.b_nb_compose_notify_email_intent_chooser_msg)));
		}
		catch (Exception e)
		{
			// Any exception from building or launching the intent ends here; it is reported as a
			// warning and the user sees an error dialog instead of a crash.
			new SystemReport(this, e, "AddNewCompany", SystemReport.WARNING);
			showMessage(getString(R.string.anc_external_app_error), getString(R.string.anc_external_app_error_message));
		}
	}
}
