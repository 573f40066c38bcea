/*
 * Adapts a list of company records into list rows that show the name, a joined address, a type
 * icon and a phone icon that places a call. The adapter keeps its own copy of the rows, taken in
 * the constructor and again in setData. getView fills either a recycled row or a freshly inflated
 * one. Tapping the phone icon does two things at once: the UI thread launches an ACTION_CALL
 * intent, and a worker thread records the company in the database and sends a call log. Any
 * exception while building a row is reported and shown in a dialog.
 */
package com.mellabex.library.viewsutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.mellabex.library.R;
import com.mellabex.library.data.DBHelper;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.model.CompanyData;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.textviews.UbiColouredTextView;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.util.ArrayList;
import java.util.List;

public class CabCompaniesListAdapter extends BaseAdapter {
	
	/**
	 * Private copy of the rows, so later changes to the caller's list have no effect until setData
	 * is called.
	 */
	private ArrayList<CompanyData> mDatarow = null;
	private Activity mActivity = null;

	public CabCompaniesListAdapter(Activity act, List<CompanyData> rows) {
		this.mActivity = act;
		// Copying a null list throws NullPointerException, so callers must pass a list, even if it
		// is empty.
		this.mDatarow = new ArrayList<CompanyData>(rows);
	}

	public void setData(List<CompanyData> rows){
		this.mDatarow = new ArrayList<CompanyData>(rows);
		// Makes the attached list view ask again for getCount and getView, so it picks up the new
		// copy.
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mDatarow.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatarow.get(position);
	}

	@Override
	public long getItemId(int location) {
		// The item id is the record's hashCode, so rows holding equal records get equal ids.
		return mDatarow.get(location).hashCode();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View v = view;
		try {
			// A row is inflated only when no recycled view is supplied; otherwise every field
			// below is overwritten, so no stale content remains.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) mActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.row_company_list, null);
			}

			final CompanyData data = (CompanyData) this.getItem(position);
			UbiTextView txtComany = (UbiTextView) v
					.findViewById(R.id.txtCompany);
			UbiColouredTextView txtAddress = (UbiColouredTextView) v
					.findViewById(R.id.txtAddress);
			UbiColouredTextView txtCall = (UbiColouredTextView) v
					.findViewById(R.id.txtCall);
			ImageView imgItem = (ImageView) v.findViewById(R.id.imgItem);
			ImageView imgStar = (ImageView) v.findViewById(R.id.imgStar);

			// The call icon is styled again on every bind because recycled rows reach this point
			// too.
			txtCall.setTypeface(IconFontUtils.FONT);
			txtCall.setTextColor(DynamicColors.getColouredItem());
			txtCall.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);
			txtCall.setText(mActivity.getString(R.string.icon_font_phone));

			if (data != null) {
				txtComany.setText(data.getCompanyName());
				// Parts are joined with single spaces; a null part shows as the text "null"
				// through string concatenation.
				txtAddress.setText(data.getCompanyAddress1()
						+ " " + data.getCompanyAddress2() + " "
						+ data.getCompanyCity() + " " + data.getCompanyState()
						+ " " + data.getCompanyCountry());
				// Icon choice works as follows: a non-blank company id with type "1" gives
				// cab_small, and any other type gives private_cab_small. A null or blank id (for
				// example " ", which trims to "") gives web_search_result.
				if (data.getCompanyId() != null
						&& !data.getCompanyId().equals(null)) {
					if (!data.getCompanyId().trim().equals("")) {
						if (data.getCompanyType().equals("1")) {
							imgItem.setBackgroundResource(R.drawable.cab_small);
						} else {
							imgItem.setBackgroundResource(R.drawable.private_cab_small);
						}
					} else {
						imgItem.setBackgroundResource(R.drawable.web_search_result);
					}
				} else {
					imgItem.setBackgroundResource(R.drawable.web_search_result);
				}		

				imgStar.setVisibility(View.GONE);

				// The listener captures this row's data; it is replaced on each bind, so a
				// recycled view always calls the current row's company.
				txtCall.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (!data.getOrderPhone().trim().equals(null)
								&& !data.getOrderPhone().trim().equals("")) {
							// The database write and call log run off the UI thread, and the dial
							// intent below starts without waiting for them.
							new Thread(new Runnable() {
								public void run() {
									if (data.getCompanyId() != null
											&& !data.getCompanyId().toString().trim().equals("")) {
										try{
											DBHelper.getInstance(mActivity).addCabCompany(data, 1);
											if (!data.getCompanyId().equals(
													null)
													&& !data.getCompanyId().toString().trim().equals("")) {		
												String[] str = {data.getCompanyId()};
												AsyncTaskExecutor
														.execute(
																new CommonUtils.DoSendCallLogTask(),
																str);
											}
										}catch(Exception e){
											// A failure here is only reported as a warning; the
											// call has already been placed.
											new SystemReport( mActivity, e, "CabCompaniesListAdapter", SystemReport.WARNING );
										}
									}
								}
							}).start();

							Intent mIntent = new Intent(Intent.ACTION_CALL, Uri
									.parse("tel:" + data.getOrderPhone()));
							mActivity.startActivity(mIntent);

						} else {
							Toast.makeText(
									mActivity,
									mActivity
											.getString(R.string.no_phone),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		} catch (Exception e) {
			// A failure while binding is reported as severe and also shown to the user. The row is
			// still returned, and it is null if inflation itself failed.
			new SystemReport( mActivity, e, "CabCompaniesListAdapter" ,SystemReport.SEVERE );
			showMessage(mActivity.getResources().getString(R.string.info),
					e.toString());
		}
		return v;
	}

	/**
	 * Shows a dialog whose single OK button has an empty handler, so pressing it just closes the
	 * dialog.
	 */
	private void showMessage(String title, String Message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		AlertDialog alert = builder.create();
		alert.setTitle(title);
		alert.setMessage(Message);
		alert.setButton(mActivity.getString(R.string.rb_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		alert.show();
	}

}
