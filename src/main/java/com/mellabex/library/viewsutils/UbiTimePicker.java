package com.mellabex.library.viewsutils;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Time picker whose minute wheel moves in steps of 5 minutes. The wheel holds the step index
 * (0 to 11), so the minute that TimePicker and its OnTimeChangedListener report is a step count;
 * getCurrentSelectedMinute() gives real minutes. Needs android:timePickerMode="spinner".
 */
public class UbiTimePicker extends TimePicker
{
	private static final int MINUTE_STEP = 5;

	public UbiTimePicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		String[] minutes = new String[60 / MINUTE_STEP];
		for (int i = 0; i < minutes.length; i++)
		{
			minutes[i] = String.format("%02d", i * MINUTE_STEP);
		}

		NumberPicker minutePicker = (NumberPicker) findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(minutes.length - 1);
		minutePicker.setDisplayedValues(minutes);
	}

	/**
	 * Selects the hour and the 5-minute step of the given date; minutes are cut down to the step,
	 * so 10:17 shows 10:15.
	 */
	public void setTime(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		setCurrentMinute(cal.get(Calendar.MINUTE) / MINUTE_STEP);
	}

	public int getCurrentSelectedHour()
	{
		return getCurrentHour();
	}

	public int getCurrentSelectedMinute()
	{
		return getCurrentMinute() * MINUTE_STEP;
	}
}
