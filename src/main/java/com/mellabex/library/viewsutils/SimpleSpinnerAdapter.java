/*
 * Builds spinner adapters from plain string arrays by wrapping each string in a map under the key
 * "name", bound to the rowDisplay text view. The closed spinner view uses static color-mode and
 * small-font settings shared by all instances, and shows only the part from the first "+" on;
 * drop-down rows show the full string with the screen background color and padding. Both views
 * inflate a new spinner_row on every call rather than reusing convertView.
 */
package com.mellabex.library.viewsutils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.textviews.UbiTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleSpinnerAdapter extends SimpleAdapter
{
	public static int LIGHT_COLOR_MODE = 0;
	public static int DARK_COLOR_MODE = 1;

	/**
	 * Static, so the last createSimpleSpinnerAdapter call with settings changes how every existing
	 * adapter draws on its next getView.
	 */
	public static boolean mIsSmallerFont = false;
	public static int mColorMode = DARK_COLOR_MODE;

	private Context mContext;

	public SimpleSpinnerAdapter(Context context, List< ? extends Map<String, ? >> data, int resource, String[] from, int[] to)
	{
		super(context, data, resource, from, to);
		mContext = context;
	}

	public static SimpleSpinnerAdapter createSimpleSpinnerAdapter(final Context context, String[] data, int colorMode, boolean isSmallFont)
	{
		// These writes persist: a later call to the two-argument factory keeps whatever mode and
		// font size were set here.
		mColorMode = colorMode;
		mIsSmallerFont = isSmallFont;

		return createSimpleSpinnerAdapter(context, data);
	}

	public static SimpleSpinnerAdapter createSimpleSpinnerAdapter(final Context context, String[] data)
	{

		SimpleSpinnerAdapter adapter = null;

		try
		{
			// Array order gives the spinner positions; an empty array gives an empty adapter.
			List<HashMap<String, String>> hashMapdata = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < data.length; i++)
			{
				HashMap<String, String> dataItem = new HashMap<String, String>();
				dataItem.put("name", data[i]);
				hashMapdata.add(dataItem);
			}

			adapter = new SimpleSpinnerAdapter(context, hashMapdata, R.layout.spinner, new String[]
			{ "name" }, new int[]
			{ R.id.rowDisplay });
		} catch (Exception e)
		{
			new SystemReport(MellabexLib.app, e, "SimpleSpinnerAdapter", SystemReport.SEVERE);
			Logger.LOG("UbiC/SimpleSpinnerAdapter", "Couldn't load view " + e.toString());
		}

		return adapter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = null;
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		if (inflater != null)
		{
			v = inflater.inflate(R.layout.spinner_row, null);
		}

		UbiTextView display = (UbiTextView) v.findViewById(R.id.rowDisplay);
		
		@SuppressWarnings("unchecked")
		HashMap<String, String> data = (HashMap<String, String>) getItem(position);
		// Dark mode draws black text and light mode draws white text. Any other mode value is
		// passed straight to setTextColor as a color int.
		if (mColorMode == DARK_COLOR_MODE)
		{
			display.setTextColor(Color.BLACK);
		}
		else if (mColorMode == LIGHT_COLOR_MODE)
		{
			display.setTextColor(Color.WHITE);
		}
		else
		{
			display.setTextColor(mColorMode);
		}
		
		if (mIsSmallerFont)
		{
			// 12 is in scaled pixels, the default unit of setTextSize.
			display.setTextSize(12);
			display.setGravity(Gravity.CENTER);
		}

		// Only the part starting at "+" is shown in the closed spinner
		String item = data.get("name");
		if (item.contains("+"))
		{
			// For example "ab+12" becomes "+12"; only the first "+" counts, and a string without
			// one is shown whole.
			item = item.substring(item.indexOf("+"));
		}

		display.setText(item);
		
		return v;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		View v = null;
		try
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

			if (inflater != null)
			{
				v = inflater.inflate(R.layout.spinner_row, null);
			}
			
			v.setBackgroundColor(DynamicColors.getScreenBackgroundColor());
			
			UbiTextView display = (UbiTextView) v.findViewById(R.id.rowDisplay);
			// 8 dp converted to pixels for the current screen density.
			int padding = UIUtils.dipToPixels(mContext.getResources(), 8f);
			display.setPadding(padding, padding, padding, padding);
			
			@SuppressWarnings("unchecked")
			HashMap<String, String> data = (HashMap<String, String>) getItem(position);
			// Unlike getView, the full name is shown here, with no "+" trimming and no color-mode
			// or font settings.
			display.setText(data.get("name"));
		}
		catch (Exception e)
		{
			new SystemReport(mContext, e, "SimpleSpinnerAdapter", SystemReport.SEVERE);
			Logger.LOG("UbiC/SimpleSpinnerAdapter", "Couldn't load drop down view " + e.toString());
		}

		return v;
	}
}
