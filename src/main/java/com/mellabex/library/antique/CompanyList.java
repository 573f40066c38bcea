/*
 * Lists the companies held in the shared FindCompany.cabCompanyList, with an extra footer row for
 * adding one. Tapping a company opens CompanyDetails with that entry and its index, and tapping
 * the footer opens AddNewCompany. The adapter is attached from a runnable posted to mHandler.
 * Errors during setup are reported to SystemReport and shown in a dialog, but only while the
 * activity is resumed, as tracked by mActive.
 */
package com.mellabex.library.antique;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mellabex.library.R;
import com.mellabex.library.UbiActivity;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.company.AddNewCompany;
import com.mellabex.library.company.CompanyDetails;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.CabCompaniesListAdapter;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.io.Serializable;

public class CompanyList extends UbiActivity
{
	private ListView lstCabCompany = null;
	private Handler mHandler = null;
	/**
	 * Set in onResume and cleared in onPause; showMessage reads it when its posted runnable runs,
	 * not when the runnable is posted.
	 */
	private boolean mActive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// this activity shouldn't transition
		getWindow().setWindowAnimations(0);

		setContentView(R.layout.c_company_list);
		setActionBarTitle(getString(R.string.cl_localcabcompanies));
		initUI();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mActive = true;

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mActive = false;
	}

	private void initUI()
	{
		if(MellabexLib.is118())
			setUp118Fonts();
		
		lstCabCompany = (ListView) findViewById(R.id.lstCabComanies);

		// add the properly shaped selector
		lstCabCompany.setSelector((DynamicDrawables.getListSelectorShape(this.getResources())));

		// Created before the try block so that showMessage, called from the catch, has a handler
		// to post to.
		mHandler = new Handler();

		try
		{
			// add the 'add new' footer - add before setAdapter()
			UbiTextView txtNewCompany = new UbiTextView(this, null);
			txtNewCompany.setText(getString(R.string.addNewCompany));
			txtNewCompany.setGravity(Gravity.CENTER);
			txtNewCompany.setTextColor(getResources().getColor(R.color.black));
			txtNewCompany.setTextSize(16);
			txtNewCompany.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			txtNewCompany.setPadding(0, 15, 0, 15);
			// The footer takes the position just after the last company, which is what the click
			// handler below relies on to tell the two apart.
			lstCabCompany.addFooterView(txtNewCompany);

			// Posting defers creating the adapter until after initUI and onCreate return, so it
			// reads FindCompany.cabCompanyList as it is at that moment.
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					CabCompaniesListAdapter companyAdapter = new CabCompaniesListAdapter(CompanyList.this, FindCompany.cabCompanyList);
					lstCabCompany.setAdapter(companyAdapter);
				}
			});

			// listen for clicks
			lstCabCompany.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int index, long id)
				{
					// Positions up to size minus one are companies and anything higher is the
					// footer; with three companies, positions 0 to 2 open details and position 3
					// opens AddNewCompany.
					if(index <= FindCompany.cabCompanyList.size() - 1)	// an existing company was clicked
					{
						Intent i = new Intent(CompanyList.this, CompanyDetails.class);
						i.putExtra("listDataIndex", index);	// store the selected index
						i.putExtra("companyData", (Serializable) FindCompany.cabCompanyList.get(index));
						CompanyList.this.startActivity(i);
					}
					else	// the 'add new' footer was clicked
					{
						Intent i = new Intent(CompanyList.this, AddNewCompany.class);
						CompanyList.this.startActivity(i);
					}
				}
			});
		}
		catch (Exception e)
		{
			new SystemReport(this, e, "CompanyList", SystemReport.SEVERE);
			showMessage(getString(R.string.cl_error), getString(R.string.cl_error_cant_load_companies));
		}
	}
	
	private void setUp118Fonts()
	{
		// Hidden when MellabexLib.is118() is true, so that layout shows no title text.
		UbiTextView txtTitle = (UbiTextView) findViewById(R.id.txtTitle);
		txtTitle.setVisibility(View.GONE);
	}

	private void showMessage(final String title, final String message)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(CompanyList.this);
				AlertDialog alert = builder.create();

				alert.setTitle(title);
				alert.setMessage(message);

				// The OK button has an empty listener, so pressing it only dismisses the dialog.
				alert.setButton(getString(R.string.rb_ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});

				if (mActive)
				{
					alert.show();
				}
				else
				{
					Logger.LOG("ERROR", "Can't display dialog, activity isn't currently on screen");
				}
			}
		});
	}
}
