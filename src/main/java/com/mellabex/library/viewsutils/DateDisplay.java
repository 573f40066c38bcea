/*
 * Turns Date values into display strings and does small time calculations around an ASAP cutoff
 * and a booking notice period. Most formatters build a Calendar for the given date and another for
 * the current instant, both in the app locale. They read weekday and month names from string
 * resources, zero-pad hour and minute, and choose a today, tomorrow or weekday-and-date prefix
 * through isDayOffset. The ASAP variants first turn null or any date earlier than ten minutes from
 * now into a single ASAP string. The two book-later methods share one rule that raises a chosen
 * booking time to at least now plus a notice period: one returns the Date, the other its text.
 */
package com.mellabex.library.viewsutils;

import android.content.Context;

import com.mellabex.library.R;
import com.mellabex.library.utils.LocaleUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateDisplay {

  /**
   * Returns the whole minutes until date, truncated, and 0 when date is now or already past.
   * Example: a date 150 seconds ahead gives 150000 / 60000 = 2. A null date throws
   * NullPointerException at getTime().
   */
  public static int getMinutesFromNow(Date date) {
    int result = 0;
    if (System.currentTimeMillis() < date.getTime()) {
      // The Date wrapper only carries the millisecond difference; diff.getTime() returns that same
      // long.
      Date diff = new Date(date.getTime() - System.currentTimeMillis());
      result = (int) (diff.getTime() / (60 * 1000));
    }
    return result;
  }

  /**
   * Reads the clock once and delegates, so the ten-minute rule below applies to the current
   * instant.
   */
  public static boolean isDateASAP(Date date) {
    return isDateASAP(date, new Date());
  }

  /**
   * True when date is strictly earlier than nowDate plus 600000 ms (ten minutes), so every past
   * date counts as ASAP. Example: nowDate 12:00:00 with date 12:09:59 gives true, and 12:10:00
   * gives false. The Calendars only round-trip the same millisecond values, so locale and time
   * zone do not change the result. The formatting methods below hold their own copy of this
   * threshold rather than calling here.
   */
  public static boolean isDateASAP(Date date, Date nowDate) {
    Calendar c = Calendar.getInstance(LocaleUtils.getAppLocale());
    c.setTime(date);

    Calendar now = Calendar.getInstance(LocaleUtils.getAppLocale());
    now.setTime(nowDate);

    boolean result = c.getTime().getTime() < (now.getTime().getTime() + (1000 * 60 * 10));
    return result;
  }

  /**
   * Returns now plus minutesETA minutes; zero gives now and a negative value gives a past instant.
   * The product is int arithmetic: 15 gives 900000 ms, and values above 35791 minutes exceed int
   * range before the long addition.
   */
  public static Date getASAPDate(int minutesETA) {
    Date now = new Date();
    Date asap = new Date(now.getTime() + (minutesETA * 60 * 1000));
    return asap;
  }

  /**
   * Builds a one-line label such as "<today>, 09:05" or "<monday> 14 <march>, 18:30". A null date,
   * and any date earlier than ten minutes from now, both return the b_tp_asap string, matching
   * isDateASAP. Only dates at least ten minutes ahead reach the formatting branches.
   */
  public static String getFormattedDateOneLine(Date dateO, Context context) {
    String result;

    if (dateO == null) {
      result = context.getResources().getString(R.string.b_tp_asap);
    } else
    {
      // c takes the app locale's calendar with the default time zone; every day, month, hour and
      // minute field read below comes from it.
      Calendar c = Calendar.getInstance(LocaleUtils.getAppLocale());
      c.setTime(dateO);
      // now is never moved here. It serves both the ASAP threshold and the isDayOffset checks, so
      // both use one clock reading.
      Calendar now = Calendar.getInstance(LocaleUtils.getAppLocale());
      if (c.getTime().getTime() < (now.getTime().getTime() + (1000 * 60 * 10)))
      {// less than 10 minutes from now its ASAP
        result = context.getResources().getString(R.string.b_tp_asap);
      } else {
        String date = "";
        String day = "";
        // The weekday name is only used when the date is neither today nor tomorrow; those two
        // cases use their own label instead.
        switch (c.get(Calendar.DAY_OF_WEEK)) {
          case Calendar.SUNDAY:
            day = context.getResources().getString(R.string.sunday);
            break;
          case Calendar.MONDAY:
            day = context.getResources().getString(R.string.monday);
            break;
          case Calendar.TUESDAY:
            day = context.getResources().getString(R.string.tuesday);
            break;
          case Calendar.WEDNESDAY:
            day = context.getResources().getString(R.string.wednesday);
            break;
          case Calendar.THURSDAY:
            day = context.getResources().getString(R.string.thursday);
            break;
          case Calendar.FRIDAY:
            day = context.getResources().getString(R.string.friday);
            break;
          case Calendar.SATURDAY:
            day = context.getResources().getString(R.string.saturday);
            break;
        }

        String month = "";
        // Calendar.MONTH is zero-based (JANUARY is 0); the named constants keep the cases aligned
        // with the month resources.
        switch (c.get(Calendar.MONTH)) {
          case Calendar.JANUARY:
            month = context.getResources().getString(R.string.january);
            break;
          case Calendar.FEBRUARY:
            month = context.getResources().getString(R.string.february);
            break;
          case Calendar.MARCH:
            month = context.getResources().getString(R.string.march);
            break;
          case Calendar.APRIL:
            month = context.getResources().getString(R.string.april);
            break;
          case Calendar.MAY:
            month = context.getResources().getString(R.string.may);
            break;
          case Calendar.JUNE:
            month = context.getResources().getString(R.string.june);
            break;
          case Calendar.JULY:
            month = context.getResources().getString(R.string.july);
            break;
          case Calendar.AUGUST:
            month = context.getResources().getString(R.string.august);
            break;
          case Calendar.SEPTEMBER:
            month = context.getResources().getString(R.string.september);
            break;
          case Calendar.OCTOBER:
            month = context.getResources().getString(R.string.october);
            break;
          case Calendar.NOVEMBER:
            month = context.getResources().getString(R.string.november);
            break;
          case Calendar.DECEMBER:
            month = context.getResources().getString(R.string.december);
            break;
        }

        String hour;
        // Zero-pads to two digits on a 24-hour clock: hour 7 becomes "07" and 19 stays "19".
        // Minutes use the same rule, so 7:05 renders as "07:05".
        if (c.get(Calendar.HOUR_OF_DAY) < 10) {
            hour = "0" + c.get(Calendar.HOUR_OF_DAY);
        } else {
            hour = "" + c.get(Calendar.HOUR_OF_DAY);
        }

        String minute;
        if (c.get(Calendar.MINUTE) < 10) {
            minute = "0" + c.get(Calendar.MINUTE);
        } else {
            minute = "" + c.get(Calendar.MINUTE);
        }


        // Days are matched by YEAR and DAY_OF_YEAR. The current day gets the today label and the
        // next day gets the tomorrow label. Any other day gets weekday, day of month and month,
        // e.g. "<monday> 14 <march>, ".
        if (isDayOffset(c, now, 0)) {
          date += context.getResources().getString(R.string.today) + ", ";
        } else if (isDayOffset(c, now, 1)) {
          date += context.getResources().getString(R.string.tomorrow) + ", ";
        }else if (c.get(Calendar.DAY_OF_YEAR)>now.get(Calendar.DAY_OF_YEAR)) {
          date += day + " " + c.get(Calendar.DAY_OF_MONTH) + " " + month + ", ";
        }else
        {
          date += day + " " + c.get(Calendar.DAY_OF_MONTH) + " " + month + ", ";
        }

        // The prefix always ends in ", " before HH:mm. For example, tomorrow at 09:05 gives
        // "<tomorrow>, 09:05".
        result = date + hour + ":" + minute;

      }
    }
    return result;
  }


  /**
   * Applies the same ASAP and day-label rules as getFormattedDateOneLine, but uses the b_tp_asap_2
   * string for ASAP. The day label and the time go on separate lines, e.g. "<tomorrow>" then
   * "09:05".
   */
  public static String getFormattedDateTwoLines(Date dateO, Context context) {
	    String result;

	    if (dateO == null) {
	      result = context.getResources().getString(R.string.b_tp_asap_2);
	    } else
	    {
	      Calendar c = Calendar.getInstance(LocaleUtils.getAppLocale());
	      c.setTime(dateO);
	      Calendar now = Calendar.getInstance(LocaleUtils.getAppLocale());
	      // The same ten-minute cutoff as the one-line form, so both variants switch to ASAP at
	      // the same instant for a given clock reading.
	      if (c.getTime().getTime() < (now.getTime().getTime() + (1000 * 60 * 10)))
	      {// less than 10 minutes from now its ASAP
	        result = context.getResources().getString(R.string.b_tp_asap_2);
	      } else {
	        String date = "";
	        String day = "";
	        switch (c.get(Calendar.DAY_OF_WEEK)) {
	          case Calendar.SUNDAY:
	            day = context.getResources().getString(R.string.sunday);
	            break;
	          case Calendar.MONDAY:
	            day = context.getResources().getString(R.string.monday);
	            break;
	          case Calendar.TUESDAY:
	            day = context.getResources().getString(R.string.tuesday);
	            break;
	          case Calendar.WEDNESDAY:
	            day = context.getResources().getString(R.string.wednesday);
	            break;
	          case Calendar.THURSDAY:
	            day = context.getResources().getString(R.string.thursday);
	            break;
	          case Calendar.FRIDAY:
	            day = context.getResources().getString(R.string.friday);
	            break;
	          case Calendar.SATURDAY:
	            day = context.getResources().getString(R.string.saturday);
	            break;
	        }

	        String month = "";
	        switch (c.get(Calendar.MONTH)) {
	          case Calendar.JANUARY:
	            month = context.getResources().getString(R.string.january);
	            break;
	          case Calendar.FEBRUARY:
	            month = context.getResources().getString(R.string.february);
	            break;
	          case Calendar.MARCH:
	            month = context.getResources().getString(R.string.march);
	            break;
	          case Calendar.APRIL:
	            month = context.getResources().getString(R.string.april);
	            break;
	          case Calendar.MAY:
	            month = context.getResources().getString(R.string.may);
	            break;
	          case Calendar.JUNE:
	            month = context.getResources().getString(R.string.june);
	            break;
	          case Calendar.JULY:
	            month = context.getResources().getString(R.string.july);
	            break;
	          case Calendar.AUGUST:
	            month = context.getResources().getString(R.string.august);
	            break;
	          case Calendar.SEPTEMBER:
	            month = context.getResources().getString(R.string.september);
	            break;
	          case Calendar.OCTOBER:
	            month = context.getResources().getString(R.string.october);
	            break;
	          case Calendar.NOVEMBER:
	            month = context.getResources().getString(R.string.november);
	            break;
	          case Calendar.DECEMBER:
	            month = context.getResources().getString(R.string.december);
	            break;
	        }

	        String hour;
	        if (c.get(Calendar.HOUR_OF_DAY) < 10) {
	            hour = "0" + c.get(Calendar.HOUR_OF_DAY);
	        } else {
	            hour = "" + c.get(Calendar.HOUR_OF_DAY);
	        }

	        String minute;
	        if (c.get(Calendar.MINUTE) < 10) {
	            minute = "0" + c.get(Calendar.MINUTE);
	        } else {
	            minute = "" + c.get(Calendar.MINUTE);
	        }


	        // The labels carry no trailing comma here because the newline, not ", ", separates
	        // them from the time.
	        if (isDayOffset(c, now, 0)) {
	          date += context.getResources().getString(R.string.today);
	        } else if (isDayOffset(c, now, 1)) {
	          date += context.getResources().getString(R.string.tomorrow);
	        }else if (c.get(Calendar.DAY_OF_YEAR)>now.get(Calendar.DAY_OF_YEAR)) {
	          date += day + " " + c.get(Calendar.DAY_OF_MONTH) + " " + month;
	        }else
	        {
	          date += day + " " + c.get(Calendar.DAY_OF_MONTH) + " " + month;
	        }

	        result = date+"\n"+hour + ":" + minute;

	      }
	    }
	    return result;
	  }



  /**
   * Formats like getFormattedDateOneLine but without the ten-minute ASAP check, so imminent and
   * past dates still show a day label and time. Example: a date five minutes ago today gives
   * "<today>, HH:mm". A null date gives an empty string instead of the ASAP text.
   */
  public static String getFormattedDateOneLineNotASAP(Date dateO, Context context) {
    String result;

    if (dateO == null) {
      result = "";
    } else {
      Calendar c = Calendar.getInstance(LocaleUtils.getAppLocale());
      c.setTime(dateO);
      Calendar now = Calendar.getInstance(LocaleUtils.getAppLocale());
      String date = "";
      String day = "";
      switch (c.get(Calendar.DAY_OF_WEEK)) {
        case Calendar.SUNDAY:
          day = context.getResources().getString(R.string.sunday);
          break;
        case Calendar.MONDAY:
          day = context.getResources().getString(R.string.monday);
          break;
        case Calendar.TUESDAY:
          day = context.getResources().getString(R.string.tuesday);
          break;
        case Calendar.WEDNESDAY:
          day = context.getResources().getString(R.string.wednesday);
          break;
        case Calendar.THURSDAY:
          day = context.getResources().getString(R.string.thursday);
          break;
        case Calendar.FRIDAY:
          day = context.getResources().getString(R.string.friday);
          break;
        case Calendar.SATURDAY:
          day = context.getResources().getString(R.string.saturday);
          break;
      }

      String month = "";
      switch (c.get(Calendar.MONTH)) {
        case Calendar.JANUARY:
          month = context.getResources().getString(R.string.january);
          break;
        case Calendar.FEBRUARY:
          month = context.getResources().getString(R.string.february);
          break;
        case Calendar.MARCH:
          month = context.getResources().getString(R.string.march);
          break;
        case Calendar.APRIL:
          month = context.getResources().getString(R.string.april);
          break;
        case Calendar.MAY:
          month = context.getResources().getString(R.string.may);
          break;
        case Calendar.JUNE:
          month = context.getResources().getString(R.string.june);
          break;
        case Calendar.JULY:
          month = context.getResources().getString(R.string.july);
          break;
        case Calendar.AUGUST:
          month = context.getResources().getString(R.string.august);
          break;
        case Calendar.SEPTEMBER:
          month = context.getResources().getString(R.string.september);
          break;
        case Calendar.OCTOBER:
          month = context.getResources().getString(R.string.october);
          break;
        case Calendar.NOVEMBER:
          month = context.getResources().getString(R.string.november);
          break;
        case Calendar.DECEMBER:
          month = context.getResources().getString(R.string.december);
          break;
      }

      String hour = "";
      if (c.get(Calendar.HOUR_OF_DAY) < 10) {
          hour = "0" + c.get(Calendar.HOUR_OF_DAY);
      } else {
          hour = "" + c.get(Calendar.HOUR_OF_DAY);
      }

      String minute = "";
      if (c.get(Calendar.MINUTE) < 10) {
          minute = "0" + c.get(Calendar.MINUTE);
      } else {
          minute = "" + c.get(Calendar.MINUTE);
      }

      // No label exists for past days, so any earlier day that is not today gets the
      // weekday-and-date form, e.g. "<sunday> 13 <march>, 10:00".
      if (isDayOffset(c, now, 0)) {
        date += context.getResources().getString(R.string.today) + ", ";
      } else if (isDayOffset(c, now, 1)) {
        date += context.getResources().getString(R.string.tomorrow) + ", ";
      } else if (c.get(Calendar.DAY_OF_YEAR) > now.get(Calendar.DAY_OF_YEAR)) {
        date +=
                day + " " + c.get(Calendar.DAY_OF_MONTH) + " "
                        + month + ", ";
      } else {
        date +=
                day + " " + c.get(Calendar.DAY_OF_MONTH) + " "
                        + month + ", ";
      }

      result = date + hour + ":" + minute;
    }
    return result;
  }


  /**
   * Short date format without time: today, tomorrow or day of week, day of month and month.
   */
  public static String getFormattedDateShort(Date dateO, Context context) {
	    String result = "";

	    // There is no ASAP check here either, so past dates are formatted as well; null gives the
	    // empty string.
	    if (dateO == null) {
	      result = "";
	    }else
	    {
	      Calendar c = Calendar.getInstance(LocaleUtils.getAppLocale());
	      c.setTime(dateO);
	      Calendar now = Calendar.getInstance(LocaleUtils.getAppLocale());
	      String date = "";
	      String day = "";
	      switch (c.get(Calendar.DAY_OF_WEEK))
	      {
	        case Calendar.SUNDAY:
	          day = context.getResources().getString(R.string.sunday);
	          break;
	        case Calendar.MONDAY:
	          day = context.getResources().getString(R.string.monday);
	          break;
	        case Calendar.TUESDAY:
	          day = context.getResources().getString(R.string.tuesday);
	          break;
	        case Calendar.WEDNESDAY:
	          day = context.getResources().getString(R.string.wednesday);
	          break;
	        case Calendar.THURSDAY:
	          day = context.getResources().getString(R.string.thursday);
	          break;
	        case Calendar.FRIDAY:
	          day = context.getResources().getString(R.string.friday);
	          break;
	        case Calendar.SATURDAY:
	          day = context.getResources().getString(R.string.saturday);
	          break;
	      }

	      String month = "";
	      switch (c.get(Calendar.MONTH)) {
	        case Calendar.JANUARY:
	          month = context.getResources().getString(R.string.january);
	          break;
	        case Calendar.FEBRUARY:
	          month = context.getResources().getString(R.string.february);
	          break;
	        case Calendar.MARCH:
	          month = context.getResources().getString(R.string.march);
	          break;
	        case Calendar.APRIL:
	          month = context.getResources().getString(R.string.april);
	          break;
	        case Calendar.MAY:
	          month = context.getResources().getString(R.string.may);
	          break;
	        case Calendar.JUNE:
	          month = context.getResources().getString(R.string.june);
	          break;
	        case Calendar.JULY:
	          month = context.getResources().getString(R.string.july);
	          break;
	        case Calendar.AUGUST:
	          month = context.getResources().getString(R.string.august);
	          break;
	        case Calendar.SEPTEMBER:
	          month = context.getResources().getString(R.string.september);
	          break;
	        case Calendar.OCTOBER:
	          month = context.getResources().getString(R.string.october);
	          break;
	        case Calendar.NOVEMBER:
	          month = context.getResources().getString(R.string.november);
	          break;
	        case Calendar.DECEMBER:
	          month = context.getResources().getString(R.string.december);
	          break;
	      }

	      // Both the today and the tomorrow labels match by YEAR as well as DAY_OF_YEAR.
	      if ((c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) && (c.get(Calendar.YEAR)==now.get(Calendar.YEAR))) {
	        date += context.getResources().getString(R.string.today);
	      } else if (isDayOffset(c, now, 1)) {
	        date += context.getResources().getString(R.string.tomorrow);
	      }else if (c.get(Calendar.DAY_OF_YEAR)>now.get(Calendar.DAY_OF_YEAR)) {
	        date += day + " " + c.get(Calendar.DAY_OF_MONTH) + " " + month;
	      }else
	      {
	        date += day + " " + c.get(Calendar.DAY_OF_MONTH) + " " + month;
	      }
	      // Unlike the other formatters, the result has no time and no trailing separator, e.g.
	      // "<tomorrow>" or "<friday> 18 <june>".
	      result = date;
	    }

	    return result;
	  }


  /**
   * Omits any label for today, so a date later today gives only the time, such as "16:40".
   * Tomorrow gives "<tomorrow> <at> 16:40" with no comma, and any other day gives "<wednesday>
   * <at> 14 <march>, 16:40". No ASAP check applies, and null returns an empty string.
   */
  public static String getFormattedDateOneLineNotASAPNotToday(Date dateO, Context context) {
    String result;

    if (dateO == null) {
      result = "";
    } else {
      Calendar c = Calendar.getInstance(LocaleUtils.getAppLocale());
      c.setTime(dateO);
      Calendar now = Calendar.getInstance(LocaleUtils.getAppLocale());
      String date = "";
      String day = "";
      switch (c.get(Calendar.DAY_OF_WEEK)) {
        case Calendar.SUNDAY:
          day = context.getResources().getString(R.string.sunday);
          break;
        case Calendar.MONDAY:
          day = context.getResources().getString(R.string.monday);
          break;
        case Calendar.TUESDAY:
          day = context.getResources().getString(R.string.tuesday);
          break;
        case Calendar.WEDNESDAY:
          day = context.getResources().getString(R.string.wednesday);
          break;
        case Calendar.THURSDAY:
          day = context.getResources().getString(R.string.thursday);
          break;
        case Calendar.FRIDAY:
          day = context.getResources().getString(R.string.friday);
          break;
        case Calendar.SATURDAY:
          day = context.getResources().getString(R.string.saturday);
          break;
      }

      String month = "";
      switch (c.get(Calendar.MONTH)) {
        case Calendar.JANUARY:
          month = context.getResources().getString(R.string.january);
          break;
        case Calendar.FEBRUARY:
          month = context.getResources().getString(R.string.february);
          break;
        case Calendar.MARCH:
          month = context.getResources().getString(R.string.march);
          break;
        case Calendar.APRIL:
          month = context.getResources().getString(R.string.april);
          break;
        case Calendar.MAY:
          month = context.getResources().getString(R.string.may);
          break;
        case Calendar.JUNE:
          month = context.getResources().getString(R.string.june);
          break;
        case Calendar.JULY:
          month = context.getResources().getString(R.string.july);
          break;
        case Calendar.AUGUST:
          month = context.getResources().getString(R.string.august);
          break;
        case Calendar.SEPTEMBER:
          month = context.getResources().getString(R.string.september);
          break;
        case Calendar.OCTOBER:
          month = context.getResources().getString(R.string.october);
          break;
        case Calendar.NOVEMBER:
          month = context.getResources().getString(R.string.november);
          break;
        case Calendar.DECEMBER:
          month = context.getResources().getString(R.string.december);
          break;
      }

      String hour = "";
      if (c.get(Calendar.HOUR_OF_DAY) < 10) {
          hour = "0" + c.get(Calendar.HOUR_OF_DAY);
      } else {
          hour = "" + c.get(Calendar.HOUR_OF_DAY);
      }

      String minute = "";
      if (c.get(Calendar.MINUTE) < 10) {
          minute = "0" + c.get(Calendar.MINUTE);
      } else {
          minute = "" + c.get(Calendar.MINUTE);
      }

      if (isDayOffset(c, now, 0)) {
        // Appending nothing leaves date empty, so the result is just hour and minute.
        date += "";
      } else if (isDayOffset(c, now, 1)) {
        date +=
                context.getResources().getString(R.string.tomorrow) + " " + context.getResources().getString(R.string.at) + " ";
      } else if (c.get(Calendar.DAY_OF_YEAR) > now.get(Calendar.DAY_OF_YEAR)) {
        date +=
                day + " " + context.getResources().getString(R.string.at) + " " + c.get(Calendar.DAY_OF_MONTH)
                        + " " + month + ", ";
      } else {
        date +=
                day + " " + context.getResources().getString(R.string.at) + " " + c.get(Calendar.DAY_OF_MONTH)
                        + " " + month + ", ";
      }

      result = date + hour + ":" + minute;
    }
    return result;
  }

  /**
   * The SHORT time style takes its pattern from the app locale, including 12- or 24-hour form and
   * the AM/PM marker, and uses the default time zone. A new DateFormat is built on each call.
   */
  public static String getTimeWithoutDate(Date date) {
	    String result;

	    DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, LocaleUtils.getAppLocale());
	    result = df.format(date);
	    return result;
  }

  /**
   * A fixed pattern gives a two-digit day, a two-digit month and a four-digit year, e.g. the 5th
   * of March gives "05/03/" followed by the year. This method uses the default locale, not the app
   * locale. A null date throws at date.getTime().
   */
  public static String getDateWithoutTime(Date date) {
    String result;

    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    result = sdf.format(date.getTime());
    return result;
  }

  /**
   * Chooses the booking time with the same rule as getDateForBookLater, then formats it in 12-hour
   * time. Example: with noticeTime 30 at 10:00, a 10:15 booking is raised to 10:30, giving
   * "10:30", the AM marker, then the today string; an 11:00 booking is kept. A booking exactly
   * equal to now plus the notice is kept because after() is strict.
   */
  public static String getDateTimeForBookLater(Date currentBookingDate, int noticeTime, Context context) {
    String result;

    Calendar now = Calendar.getInstance(LocaleUtils.getAppLocale());
    Calendar c = Calendar.getInstance(LocaleUtils.getAppLocale());

    Calendar nowWithNoticeAdded = Calendar.getInstance(LocaleUtils.getAppLocale());
    // Calendar.add carries across hour and day boundaries. A 90-minute notice at 23:00 lands on
    // 00:30 of the next day, and the check below then gives the tomorrow label.
    nowWithNoticeAdded.add(Calendar.MINUTE, noticeTime);

    if ((currentBookingDate==null) || (nowWithNoticeAdded.getTime().after(currentBookingDate))){
      c.setTime(nowWithNoticeAdded.getTime());
    }else
    {
      c.setTime(currentBookingDate);
    }

    // Today and tomorrow are judged against now, which was read before the notice was added, not
    // against the raised time.
    if (isDayOffset(c, now, 0)) {
        result = android.text.format.DateFormat.format("hh:mm a", c.getTime()) + " " + context.getResources().getString(R.string.today);
      } else if (isDayOffset(c, now, 1)) {
        result = android.text.format.DateFormat.format("hh:mm a", c.getTime()) + " " + context.getResources().getString(R.string.tomorrow);
      } else {
    	  // Any other day shows time, AM/PM marker, abbreviated month and two-digit day, with no
    	  // today or tomorrow word.
    	  result = ""+android.text.format.DateFormat.format("hh:mm a MMM dd", c.getTime());
      }

    return result;
  }

  /**
   * Returns the later of currentBookingDate and now plus noticeTime minutes, and uses now plus
   * notice when no booking is given. A negative noticeTime moves that lower bound into the past.
   * When the booking is kept, the same Date object passed in is returned.
   */
  public static Date getDateForBookLater(Date currentBookingDate, int noticeTime) {
    Calendar nowWithNoticeAdded = Calendar.getInstance(LocaleUtils.getAppLocale());
    nowWithNoticeAdded.add(Calendar.MINUTE, noticeTime);

    Date resultDate = null;
    if ((currentBookingDate==null) || (nowWithNoticeAdded.getTime().after(currentBookingDate))){
      resultDate = nowWithNoticeAdded.getTime();
    }else
    {
      resultDate = currentBookingDate;
    }

    return resultDate;
  }

  /**
   * True when c falls on the calendar day that lies days after now, comparing only YEAR and
   * DAY_OF_YEAR, so 23:59 and 00:01 of the next day count as one day apart. now is cloned so the
   * caller's Calendar is not moved. The add rolls the year: with now on a year's last day and days
   * 1, d lands on day 1 of the next year, so a date there matches as tomorrow.
   */
  private static boolean isDayOffset(Calendar c, Calendar now, int days) {
    Calendar d = (Calendar) now.clone();
    d.add(Calendar.DAY_OF_YEAR, days);
    return c.get(Calendar.YEAR) == d.get(Calendar.YEAR)
            && c.get(Calendar.DAY_OF_YEAR) == d.get(Calendar.DAY_OF_YEAR);
  }
}
