package com.mellabex.library.viewsutils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.mellabex.library.R;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.utils.LocaleUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Index 0 is labelled "today". Index i is today plus i days, so values run from 0 to 364.
 */
public class UbiDatePicker extends NumberPicker
{
	
	/**
	 * Number of days held in the NumberPicker spinner.
	 */
	private final static int NUM_OF_DAYS_TO_BE_DISPLAYED = 365;
	
	/**
	 * The dates are passed to the NumberPicker string array to set the showing values.
	 */
	private String[] mDates = null;
	
	public UbiDatePicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Labels are built once, at construction, and do not move forward if the view outlives
		// midnight.
		mDates = getDatesForTimerPicker();
		setMaxValue(mDates.length - 1);
		setMinValue(0);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setDisplayedValues(mDates);
		setWrapSelectorWheel(false);
	}
	
	/**
	 * Sets the currently selected value of the DatePicker to the number of days between today and
	 * the given date.
	 * 
	 * @param toDate is the Date object which is the date that the NumberPicker will set as the selected
	 * one.
	 */
	public void setDate(Date toDate)
	{
		Calendar cal = Calendar.getInstance(LocaleUtils.getAppLocale());
		cal.setTime(toDate);
		
		Calendar today = Calendar.getInstance(LocaleUtils.getAppLocale());
		
		// Counts whole local days since the epoch (UTC milliseconds shifted by the zone and DST
		// offsets) and takes the difference. A date in the past maps to 0 (today). With wrapping
		// off, NumberPicker clamps values above 364.
		long toDay = (cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 86400000L;
		long todayDay = (today.getTimeInMillis() + today.get(Calendar.ZONE_OFFSET) + today.get(Calendar.DST_OFFSET))
				/ 86400000L;
		int noOfDays = (int) Math.max(0L, toDay - todayDay);
		
		setValue(noOfDays);
	}
	
	/**
	 * Returns the currently selected date displayed in the DatePicker.
	 * 
	 * @return Date object which corresponds to the pointing number.
	 */
	public Date getDate()
	{
		Date todayDate = null;
		
		if (getValue() == 0)
		{
			todayDate = getTodayDate();
		}
		else
		{
			Calendar cal = Calendar.getInstance(LocaleUtils.getAppLocale());
			// Adds one day per step from the current moment, so the returned Date keeps the
			// current time of day.
			for (int i = 1; i <= getValue(); i++)
			{
				cal.add(Calendar.DAY_OF_YEAR, 1);
			}
			
			todayDate = cal.getTime();
		}
		
		return todayDate;
	}
	
	private String[] getDatesForTimerPicker()
	{
		String[] dates = new String[NUM_OF_DAYS_TO_BE_DISPLAYED];
		
		dates[0] = MellabexLib.app.getResources().getString(R.string.today);
		
		DateFormat sdf = new SimpleDateFormat(MellabexLib.app.getResources().getString(
				R.string.time_picker_date_format), LocaleUtils.getAppLocale());
		Calendar calendar = Calendar.getInstance(LocaleUtils.getAppLocale());
		for (int indexOfDateToBeAdded = 1; indexOfDateToBeAdded < dates.length; indexOfDateToBeAdded++)
		{
			Calendar newCalendar = (Calendar) calendar.clone();
			newCalendar.add(Calendar.DAY_OF_YEAR, indexOfDateToBeAdded);
			
			dates[indexOfDateToBeAdded] = sdf.format(newCalendar.getTime());
		}
		
		return dates;
	}
	
	private Date getTodayDate()
	{
		Calendar cal = Calendar.getInstance(LocaleUtils.getAppLocale());
		return cal.getTime();
	}
}
