/*
 * Lets the user ask for a correction to a company listing by entering a name, phone and email and
 * picking an item from a spinner, then hands an HTML-formatted message to an email app. The
 * company name and address arrive as intent extras and go into the message body, and the recipient
 * comes from the dynamic application configuration. Submitting checks the three text fields in
 * order and builds the email only when all are non-blank. Dialogs are posted through a handler and
 * shown only while the activity is resumed; otherwise they are logged and dropped.
 */
package com.mellabex.library.company;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

public class ImproveListing extends UbiActivity{
private Handler mHandler = null;
	
	/**
	 * Set in onResume and cleared in onPause; showMessage reads it when its posted runnable runs.
	 */
	private boolean mActive = false;
	private UbiActionButton btnSubmit = null;
	
	//data
	private Spinner spnFunction = null; 
	private UbiEditText edtName = null;
	private UbiEditText edtPhoneNo = null;
	private UbiEditText edtEmailAddress = null;
	
	//intent
	private String companyName = null;
	/**
	 * Inserted into the body as-is, without HTML encoding, unlike the user-typed fields.
	 */
	private String companyAddress = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Zero disables the window's enter and exit animations for this screen.
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.c_improve_listing);
		setActionBarTitle(PlaceHolderString.getString(this.getResources(), R.string.improveListing_format));
		
		mHandler = new Handler();
		
		// Both extras are read without checks, and a missing entry leaves the field null, which
		// then appears as "null" in the mail body.
		companyName = getIntent().getExtras().getString("companyName");
		companyAddress = getIntent().getExtras().getString("companyAddress");
		
		initUI();	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mActive = true;
		UbiAnalytics.getInstance().trackScreen("Improve Listing");
	}
	@Override
	protected void onPause() {
		super.onPause();
		mActive=false;
	}
	
	/**
	 * Must run after setContentView, since every view here is looked up by id in that layout.
	 */
	private void initUI(){
		if (MellabexLib.is118()) {
			setUp118Fonts();
		}	
		//data
		edtName = (UbiEditText) findViewById(R.id.edtName);
		edtPhoneNo = (UbiEditText) findViewById(R.id.edtPhoneNo);
		edtEmailAddress = (UbiEditText) findViewById(R.id.edtEmailAddress);
		spnFunction = (Spinner) findViewById(R.id.spnFunction);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.functionArray, R.layout.spinnerstyle);
		spnFunction.setAdapter(adapter);
		
		btnSubmit= (UbiActionButton) findViewById(R.id.btnSubmit);
		
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks stop at the first blank field, so only one required-field dialog appears
				// per press; whitespace-only input counts as blank.
				if(edtName.getText().toString().trim().equals("")){
					//name is required, show error
					showMessage(getString(R.string.required), getString(R.string.nameRequired));
				}else if(edtPhoneNo.getText().toString().trim().equals("")){
					//phone is required, show error
					showMessage(getString(R.string.required), getString(R.string.phoneRequired));
				}else if(edtEmailAddress.getText().toString().trim().equals("")){
					//address is required, show error
					showMessage(getString(R.string.required), getString(R.string.addressRequired));
				}else{
					composeMail();
				}
			}
		});
		
	}
	
	
	private void setUp118Fonts(){
		UbiTextView title = (UbiTextView)findViewById(R.id.txtTitle);
		title.setVisibility(View.GONE);
	}
	
	/**
	 * Posting to the handler means the dialog appears on the main thread after the current click
	 * handling finishes.
	 */
	private void showMessage(final String title, final String message){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mActive){
					DialogUtils.showMessageDialog(ImproveListing.this,title, message);
				}else{
					Logger.LOG("ERROR", "Can't display dialog, activity isn't currently on screen");
				}
			}
		});
	}
	
	private void composeMail(){
		try {
			
			String body;
			String greeting = getString(R.string.dearSir)+"<br>";
			
			// The body is built as HTML and later converted with Html.fromHtml, so line breaks
			// must be written as <br> tags.
			body = PlaceHolderString.getString(this.getResources(), R.string.listingMailDetail_format) + " <b>" +companyName +"</b>" + ".<br><br>";
			body +=""+"<b>"+getString(R.string.address)+ " : "+"</b>"+companyAddress+"<br><br>";
			body +=getString(R.string.regards)+"<br>";
			// Typed text is HTML-encoded so it appears as typed.
			body+=TextUtils.htmlEncode(edtName.getText().toString())+"<br>"; 
			// The spinner text comes from a resource array rather than user input, so it is added
			// without encoding.
			body+=spnFunction.getSelectedItem().toString()+"<br>"; 
			body+=TextUtils.htmlEncode(edtPhoneNo.getText().toString())+"<br>"; 
			body+=TextUtils.htmlEncode(edtEmailAddress.getText().toString()); 
			body+="<br><br>"+getString(R.string.sentFrom); 
			
			String[] email = new String[1];
			// EXTRA_EMAIL expects an array of addresses; this one holds a single configured
			// recipient.
			email[0] = DynamicApplicationConfiguration.getInstance().getPublisherParams().getCompanyListingEmail();
			
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, email);
		    emailIntent.putExtra( android.content.Intent.EXTRA_SUBJECT,PlaceHolderString.getString(this.getResources(), R.string.listingMailSub_format) );
		    // Html.fromHtml turns the markup into styled text, so email apps receive formatted
		    // text rather than raw tags.
		    emailIntent.putExtra( android.content.Intent.EXTRA_TEXT, Html.fromHtml(greeting +  body )); 
		    // The message/rfc822 type limits the chooser to apps that handle email messages.
		    emailIntent.setType("message/rfc822");
		    startActivity(Intent.createChooser(emailIntent, getString(R.string.b_nb_compose_notify_email_intent_chooser_msg)));
			
		} catch (Exception e) {
			// Covers failures such as no app accepting the intent; the user then gets the
			// external-app error dialog.
			new SystemReport(this, e, "ImproveListing", SystemReport.SEVERE);
			showMessage(getString(R.string.il_error_external_app), getString(R.string.il_error_external_app_message));
		}
	}

}
