/*
 * Models an application report and uploads queued reports. Two constructors only forward to
 * UbiAnalytics and leave every field unset. The full constructor fills the fields that toJSON
 * serialises. sendQueuedReportsASync reads queued reports from DBHelper, posts each one as JSON,
 * and clears the queue only if every post returned non-empty content. DoSendSystemReportsTask runs
 * that work on an AsyncTask background thread.
 */
package com.mellabex.library.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.mellabex.library.R;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.data.DBHelper;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class SystemReport {

	/**
	 * Same numeric values as the levels in java.util.logging.Level.
	 */
	public static final Integer SEVERE  = 1000;
	public static final Integer WARNING = 900;
	public static final Integer INFO    = 800;
	public static final Integer CONFIG  = 700;
	public static final Integer FINE    = 500;
	public static final Integer FINER   = 400;
	public static final Integer FINEST  = 300;

	private String mAppName;
	private Integer mAppVersion;
	private String mTitle;
	private String mMessage;
	private String mDetails;
	private Integer mLevel;
	private Date mCreated;

	public SystemReport(Context context, Exception exception, String customMessage, Integer level) {
	  // Nothing is stored, so every getter except getAppVersion returns null for reports built
	  // this way.
	  UbiAnalytics.getInstance().trackException(exception);
	}

	public SystemReport(Context context,
			String title,
			Integer level,
			String message,
			String details) {
	  UbiAnalytics.getInstance().trackEvent("exceptions", details);
	}

	public SystemReport(Context context, Integer appVersion, Integer level, String title, String message, String details, long created) {
		// The app name is read from resources, so a Context is required.
		mAppName = context.getString(R.string.app_name);
		mAppVersion = appVersion;
		mLevel = level;
		mTitle = title;
		mMessage = message;
		mDetails = details;
		mCreated = new Date(created);
	}

	public String    getAppName()    { return mAppName; }
	public int       getAppVersion() { return mAppVersion; }
	public Integer   getLevel()      { return mLevel; }
	public String    getDetails()    { return mDetails; }
	public String    getTitle()      { return mTitle; }
	public Date      getCreated()    { return mCreated; }
	public String    getMessage()    { return mMessage; }

	public static JSONObject toJSON(SystemReport report) {
		JSONObject jsonParam = new JSONObject();
		try {
			jsonParam.put("systemReportAppName"    , report.getAppName());
			jsonParam.put("systemReportAppVersion" , report.getAppVersion());
			jsonParam.put("systemReportLevel"      , report.getLevel());
			jsonParam.put("systemReportTitle"      , report.getTitle());
			jsonParam.put("systemReportMessage"    , report.getMessage());
			jsonParam.put("systemReportDetails"    , report.getDetails());
			jsonParam.put("systemReportCreated"    , report.getCreated());
		} catch (Exception e) {
			// Returns null on failure; in sendQueuedReportsASync, calling toString on that null
			// throws, and the inner catch logs it, leaving result "" and marking the batch failed.
			jsonParam = null;
		}
		return jsonParam;
	}

	public static void sendQueuedReportsASync(Context context) {
		List<SystemReport> reports;
		boolean noError = true;

		// Send reports one at a time
		reports = DBHelper.getInstance(context).getReports(context);

		// With an empty queue noError stays true, so emptyReportsQueue still runs.
		if (reports.size() > 0) {
			try {
				for (int i = 0; i < reports.size(); i++) {
					String result = "";
					try {
						// The HTTP call runs on the calling thread, which is why the task below
						// invokes this method from doInBackground.
						result = HTTPUtils.doHTTPPostRequest("https://api.service.example/systemReports/", toJSON(reports.get(i)).toString()).getContent();
					} catch (Exception e) {
						Logger.LOG("ERROR", e.toString());
					}
					Logger.LOG("submit report version result", result);
					// A null or blank response counts as a failure, but the loop goes on sending
					// the remaining reports.
					if (result == null || (result.trim().equals(""))) {
						noError = false;
					}
				}
			} catch (Exception e) {
				// If there was an exception, don't purge messages
				noError = false;
			}
		}
		// All-or-nothing: one failed report keeps the whole queue, so reports that were already
		// sent are posted again on the next run.
		if (noError) {
			DBHelper.getInstance(context).emptyReportsQueue();
		}
	}

	public static class DoSendSystemReportsTask extends AsyncTask<Void, Integer, Void> {

		private Context context;

		public DoSendSystemReportsTask(Context context) {
			super();
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... point) {
			try {
				// Any exception escaping the send is logged here so the background task ends
				// normally and returns null.
				sendQueuedReportsASync(context);
			} catch (Exception e) {
				Logger.LOG("UbiC/SystemReport", e.toString());
			}
			return null;
		}

	}
}
