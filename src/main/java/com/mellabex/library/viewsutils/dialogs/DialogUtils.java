package com.mellabex.library.viewsutils.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mellabex.library.R;
import com.mellabex.library.booking.views.ServiceLevelInfo;
import com.mellabex.library.dynamicAppConfigs.DynamicColors;
import com.mellabex.library.dynamicAppConfigs.DynamicDrawables;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.utils.LocaleUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.viewsutils.UbiDatePicker;
import com.mellabex.library.viewsutils.UbiEditText;
import com.mellabex.library.viewsutils.UbiTimePicker;
import com.mellabex.library.viewsutils.buttons.UbiActionButton;
import com.mellabex.library.viewsutils.buttons.UbiStandardButton;
import com.mellabex.library.viewsutils.textviews.UbiDialogTextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * These are static helpers that build and show dialogs. Most button callbacks dismiss the dialog
 * first and then call the handler. onConfirmationSelection receives null for plain confirmations,
 * a String for the voucher and password prompts, and a Calendar for the date/time picker.
 */
public class DialogUtils {

	/**
	 * Show a custom message dialog with a single button to the user.
	 * 
	 * @param context instance used to show the dialog
	 * @param title title of the dialog
	 * @param message message of the dialog
	 */
	public static void showMessageDialog(Context context, String title, String message) {
		// This variant takes no handler. The button only dismisses the dialog and nothing is
		// reported.
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(title);
		dialog.setContentView(R.layout.error_one_button);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// Set the message
		UbiDialogTextView messageTV = (UbiDialogTextView) dialog.findViewById(R.id.message);
		messageTV.setText(message);

		// Set the background color
		ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
		contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor());

		// Set the button
		UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.yes);
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		// A failing show() is ignored, for instance when the context's window is no longer valid.
		// The caller is not told.
		try {
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows a non-cancellable message dialog.
	 * 
	 * Shown on middle of screen including user provided message and a SINGLE BUTTON with value "OK".
	 * 
	 * Action in case of selecting the above button must be performed completely on the DIALOG RESPONSE HANDLER.
	 * 
	 * @param context instance used to show the dialog
	 * @param title optional title of the dialog; use null if this field is not to be used
	 * @param message mandatory message of the dialog
	 * @param withResponseHandler DialogResponseHandlerInterface for selected button of dialog
	 */
	public static void showNonCancellableMessageDialog(Context context, String title, String message, //
			final DialogResponseHandlerInterface withResponseHandler) {
	// Initialize dialog
	final Dialog dialog = new Dialog(context);
	dialog.setTitle(title);
	dialog.setContentView(R.layout.error_one_button);

	// Set the layout
	dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

	// Make dialog non cancellable
	dialog.setCancelable(false);

	// Set the message
	UbiDialogTextView messageTV = (UbiDialogTextView) dialog.findViewById(R.id.message);
	messageTV.setText(message);

	// Set the background color
	ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
	contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor());

	// Set the button
	UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.yes);
	yes.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			dialog.dismiss();
			// The handler is called without a null check, so it is required here. Because the
			// dialog cannot be cancelled, this button is the only way out.
			withResponseHandler.onConfirmationSelection(null);
		}
	});
	try {
		dialog.show();
	} catch (Exception e) {
	}
	}

	/**
	 * Shows a cancellable message dialog.
	 * 
	 * Shown on middle of screen including user provided message and a SINGLE BUTTON with value "OK".
	 * 
	 * Action in case of selecting the above button must be performed completely on the DIALOG RESPONSE HANDLER.
	 * 
	 * @param context instance used to show the dialog
	 * @param title optional title of the dialog; use null if this field is not to be used
	 * @param message mandatory message of the dialog
	 * @param withResponseHandler DialogResponseHandlerInterface for selected button of dialog
	 */
	public static void showMessageDialog(Context context, String title, String message, //
			final DialogResponseHandlerInterface withResponseHandler) {
	// Initialize dialog
	final Dialog dialog = new Dialog(context);
	dialog.setTitle(title);
	dialog.setContentView(R.layout.error_one_button);

	// Set the layout
	dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

	// Set the message
	UbiDialogTextView messageTV = (UbiDialogTextView) dialog.findViewById(R.id.message);
	messageTV.setText(message);

	// Set the background color
	ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
	contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor());

	// Set the button
	UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.yes);
	yes.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			dialog.dismiss();
			// Here the handler may be null. Back or an outside touch reports
			// onCancellationSelection, while the button reports onConfirmationSelection(null).
			if (withResponseHandler != null) {
				withResponseHandler.onConfirmationSelection(null);
			}
		}
	});
	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface arg0) {
			dialog.dismiss();
			if (withResponseHandler != null) {
				withResponseHandler.onCancellationSelection();
			}
		}
	});
	try {
		dialog.show();
	} catch (Exception e) {
	}
	}

	/**
	 * Shows a dialog having a title, a message and two buttons with values YES and NO to its user.
	 * 
	 * Shown on middle of screen.
	 * 
	 * Action in case of selecting the above buttons must be performed completely on the DIALOG RESPONSE HANDLER.
	 * 
	 * @param usingContext-instance
	 *            used to show the dialog
	 * @param withTitle-optional
	 *            title of the dialog; use null if this field is not to be used
	 * @param withMessage
	 *            -message of the dialog (mandatory)
	 * @param withResponseHandler-DialogResponseHandlerInterface
	 *            for selected button of dialog
	 */
	public static void showTwoButtonDialog(Context usingContext, String withTitle, String withMessage, //
			final DialogResponseHandlerInterface withResponseHandler) {
	// Initialize dialog
	final Dialog dialog = new Dialog(usingContext);
	dialog.setTitle(withTitle);
	dialog.setContentView(R.layout.error_two_buttons);

	// Set the layout
	dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

	// Set the message
	UbiDialogTextView messageTV = (UbiDialogTextView) dialog.findViewById(R.id.message);
	messageTV.setText(withMessage);

	// Set the background color
	ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);

	contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor());

	// Set the buttons
	UbiStandardButton no = (UbiStandardButton) dialog.findViewById(R.id.no);
	no.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			dialog.dismiss();
			// The No button and cancellation both report onCancellationSelection, so the caller
			// cannot tell them apart. The handler is required.
			withResponseHandler.onCancellationSelection();
		}
	});
	UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.yes);
	yes.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			dialog.dismiss();
			withResponseHandler.onConfirmationSelection(null);
		}
	});
	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface arg0) {
			dialog.dismiss();
			withResponseHandler.onCancellationSelection();
		}
	});

	try {
		dialog.show();
	} catch (Exception e) {
		// Unlike the other message dialogs, show() failures here are logged rather than dropped
		// silently.
		Logger.LOG("UbiC/DialogUtils", "showTwoButtonDialog(): " + e.toString());
	}
	}

	/**
	 * Shows a dialog having a title, a message and two buttons with custom button titles to its user.
	 * 
	 * Shown on middle of screen.
	 * 
	 * Action in case of selecting the above buttons must be performed completely on the DIALOG RESPONSE HANDLER.
	 * 
	 * @param usingContext instance used to show the dialog
	 * @param withTitle title of the dialog
	 * @param withMessage message of the dialog
	 * @param leftButtonTitle custom title for the left dialog button
	 * @param rightButtonTitle custom title for the right dialog button
	 * @param isCancellable Flag used to define cancellable behavior of the dialog
	 * @param withResponseHandler DialogResponseHandlerInterface for selected button of dialog
	 */
	public static void showTwoButtonDialogWithCustomButtonTitles(Context usingContext, String withTitle,
			String withMessage, String leftButtonTitle, String rightButtonTitle, boolean isCancellable,
			final DialogResponseHandlerInterface withResponseHandler) {
		// Initialize dialog
		final Dialog dialog = new Dialog(usingContext);
		dialog.setTitle(withTitle);
		dialog.setContentView(R.layout.error_two_buttons);

		// Set the layout
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// Set the message
		UbiDialogTextView messageTV = (UbiDialogTextView) dialog.findViewById(R.id.message);
		messageTV.setText(withMessage);

		// Set the background color
		ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);

		contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor());

		// Set the buttons
		UbiStandardButton no = (UbiStandardButton) dialog.findViewById(R.id.no);
		no.setText(leftButtonTitle);
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				withResponseHandler.onCancellationSelection();
			}
		});
		UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.yes);
		yes.setText(rightButtonTitle);
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				withResponseHandler.onConfirmationSelection(null);
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				dialog.dismiss();
				withResponseHandler.onCancellationSelection();
			}
		});

		// When false, Back and outside touches cannot close the dialog, so the cancel listener
		// above never fires. Only the two buttons report a choice.
		dialog.setCancelable(isCancellable);
		try {
			dialog.show();
		} catch (Exception e) {
			Logger.LOG("UbiC/DialogUtils", "showTwoButtonDialog(): " + e.toString());
		}
	}

	/**
	 * Shows cancellable dialog having a title, a message and two buttons with custom button titles to its user.
	 * 
	 * Shown on middle of screen.
	 * 
	 * Action in case of selecting the above buttons must be performed completely on the DIALOG RESPONSE HANDLER.
	 * 
	 * @param usingContext instance used to show the dialog
	 * @param withTitle title of the dialog
	 * @param withMessage message of the dialog
	 * @param leftButtonTitle custom title for the left dialog button
	 * @param rightButtonTitle custom title for the right dialog button
	 * @param withResponseHandler DialogResponseHandlerInterface for selected button of dialog
	 */
	public static void showTwoButtonDialogWithCustomButtonTitles(Context usingContext, String withTitle,
			String withMessage, String leftButtonTitle, String rightButtonTitle,
			final DialogResponseHandlerInterface withResponseHandler) {
		// This convenience overload always makes the dialog cancellable.
		DialogUtils.showTwoButtonDialogWithCustomButtonTitles(usingContext, withTitle, withMessage, //
				leftButtonTitle, rightButtonTitle, true, withResponseHandler);
	}

	/**
	 * Shows a dialog having a title, a message and two buttons with custom titles, using the tall layout.
	 * 
	 * Action in case of selecting the above buttons must be performed completely on the DIALOG RESPONSE HANDLER.
	 * 
	 * @param usingContext-instance
	 *            used to show the dialog
	 * @param withTitle-title
	 *            of the dialog
	 * @param withMessage
	 *            -message of the dialog
	 * @param leftButtonTitle
	 *            -custom title for the dialog's
	 *            left button
	 * @param rightButtonTitle-custom
	 *            title for the dialog's right button
	 * @param withResponseHandler
	 *            -DialogResponseHandlerInterface for selected button of dialog
	 */
	public static void showTwoTallButtonDialog(Context usingContext, String withTitle, String withMessage, //
			String leftButtonTitle, String rightButtonTitle, final DialogResponseHandlerInterface withResponseHandler) {
	// Initialize dialog
	final Dialog dialog = new Dialog(usingContext);
	// No window width or cancel listener is set here. The dialog stays cancellable by default, so
	// Back closes it without notifying the handler.
	dialog.setTitle(withTitle);
	dialog.setContentView(R.layout.error_two_buttons_tall);

	// Set the message
	UbiDialogTextView messageTV = (UbiDialogTextView) dialog.findViewById(R.id.message);
	messageTV.setText(withMessage);

	// Set the background color
	ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);

	contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor());

	// Set the buttons
	UbiStandardButton no = (UbiStandardButton) dialog.findViewById(R.id.no);
	no.setText(leftButtonTitle);
	no.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			dialog.dismiss();
			withResponseHandler.onCancellationSelection();
		}
	});
	UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.yes);
	yes.setText(rightButtonTitle);
	yes.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			dialog.dismiss();
			withResponseHandler.onConfirmationSelection(null);
		}
	});

	try {
		dialog.show();
	} catch (Exception e) {
	}
	}

	/*
	 * Show a dialog asking the user for a voucher code.
	 */
	public static void showVoucherCodeDialog(Context context, String voucherCode, //
			final DialogResponseHandlerInterface withResponseHandler) {
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(context.getResources().getString(R.string.b_su_voucher));
		dialog.setContentView(R.layout.p_card_cvv_dialog);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// Set background color
		LinearLayout contentBack = (LinearLayout) dialog.findViewById(R.id.mainLL);
		contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor());

		// Set the description text
		UbiDialogTextView description = (UbiDialogTextView) dialog.findViewById(R.id.description);
		description.setText(context.getResources().getString(R.string.b_su_voucher_enter));

		// Set the editText field
		((UbiEditText) dialog.findViewById(R.id.code)).setVisibility(View.GONE);
		final UbiEditText code = (UbiEditText) dialog.findViewById(R.id.code2);
		code.setVisibility(View.VISIBLE);
		if (voucherCode != null) {
			code.setText(voucherCode);
		}

		// Add the onclickListeners
		UbiStandardButton no = (UbiStandardButton) dialog.findViewById(R.id.no);
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				withResponseHandler.onCancellationSelection();
			}
		});
		UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.ok);
		yes.setText(context.getResources().getString(R.string.confirm));
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				// The value is trimmed and may be an empty string. The caller must validate it.
				withResponseHandler.onConfirmationSelection(code.getText().toString().trim());
			}
		});
		try {
			dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Shows a dialog containing details for the service levels.
	 * 
	 * @param context - instance used to show dialog
	 * @param serviceLevelInfo details for service levels
	 */
	public static void showServiceLevelInfoDialog(Context context, List<String[]> serviceLevelInfo) {
	// Building the view is inside the try as well, so any failure while creating or filling the
	// dialog is silently dropped.
	try {
		final Dialog dialog = new Dialog(context);
		ServiceLevelInfo view = new ServiceLevelInfo(context);
		dialog.setContentView(view);
		dialog.setTitle(R.string.b_sli_title);

		view.setServiceLevelsInfo(serviceLevelInfo);
		view.getDoneButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.show();
	} catch (Exception e) {
	}
	}

	/**
	 * Shows a datePickerDialog.
	 * The date of the Picker is set to the argument date
	 * @param forDate intial date of picker
	 * @param defaultETAMinutes delta time (minutes) for validation
	 * @param inContext context of the dialog
	 * @param withResponseHandler handler that handles click responses
	 */
	public static void showDateTimerPicker(final Date forDate, final int defaultETAMinutes, final Context inContext,
			final DialogResponseHandlerInterface withResponseHandler) {
		DialogUtils.showDateTimerPicker(forDate, defaultETAMinutes, false, inContext, withResponseHandler);
	}

	/**
	 * Shows a datePickerDialog.
	 * The date of the Picker is set to the argument date.
	 * If argument forceCancelButtonInsteadOfAsap is true then the button will always show the Cancel label.
	 * @param forDate initial date of picker
	 * @param defaultETAMinutes delta mins used for validation
	 * @param forceCancelButtonInsteadOfAsap label of the cancel button always visible
	 * @param inContext context of the dialog
	 * @param withResponseHandler handler that handles click responses
	 */
	public static void showDateTimerPicker(final Date forDate, //
			final int defaultETAMinutes, final boolean forceCancelButtonInsteadOfAsap,//
			final Context inContext, //
			final DialogResponseHandlerInterface withResponseHandler) {
	// Initialize dialog
	final Dialog dialog = new Dialog(inContext);

	dialog.setContentView(R.layout.b_timerpicker_v2);
	dialog.setTitle(inContext.getString(R.string.b_nb_timer_title));

	// Set the width of the dialog
	dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

	// Set the background color
	RelativeLayout contentBack = (RelativeLayout) dialog.findViewById(R.id.mainSV);
	contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor());

	// Set custom message
	final TextView messageTV = (TextView) dialog.findViewById(R.id.b_timepicker_messageTV);

	// Get references to date/time pickers
	final UbiDatePicker datePicker = (UbiDatePicker) dialog.findViewById(R.id.b_timerpicker_datepicker);
	final UbiTimePicker timePicker = (UbiTimePicker) dialog.findViewById(R.id.b_timerpicker_timerpicker);

	// Set the time picker values
	Date roundedDate = roundMinutes(forDate);

	// Both pickers start from the rounded value, so the initial selection is always at least a few
	// minutes after forDate.
	datePicker.setDate(roundedDate);
	timePicker.setTime(roundedDate);

	// Btn ok
	final UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.yes);
	yes.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// The dialog is dismissed before the pickers are read. Their values are still
			// available after dismissal because the views are only detached.
			dialog.dismiss();

			// The result takes the day from the date picker and the hour and minute from the time
			// picker. The handler receives a Calendar, not a Date.
			Date selectedDate = datePicker.getDate();
			Calendar selectedCal = Calendar.getInstance(LocaleUtils.getAppLocale());
			selectedCal.setTime(selectedDate);

			// Set values from timePicker
			selectedCal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentSelectedHour());
			selectedCal.set(Calendar.MINUTE, timePicker.getCurrentSelectedMinute());

			withResponseHandler.onConfirmationSelection(selectedCal);
		}
	});

	// Btn cancel or ASAP
	final UbiStandardButton no = (UbiStandardButton) dialog.findViewById(R.id.no);

	// Determine whether to show cancel or asap as the button value
	float minThresholdForAsap = 0;
	try {
		// An unparseable threshold leaves minThresholdForAsap at 0. In that case any positive ETA
		// selects the Cancel branch, and an ETA of 0 or less selects ASAP.
		minThresholdForAsap = Float.parseFloat(DynamicApplicationConfiguration.getInstance().getPublisherParams()
				.getAsapThresholdMins());
	} catch (NumberFormatException e) {
	}

	// Cancel is shown when the ETA exceeds the configured threshold, or when the caller forces it.
	// This Cancel only dismisses the dialog and never calls the handler. ASAP in the else branch
	// reports onCancellationSelection instead, so callers must treat that callback as "as soon as
	// possible".
	if (defaultETAMinutes > minThresholdForAsap || forceCancelButtonInsteadOfAsap) {
		// If there is a ETA show Cancel
		no.setText(inContext.getString(R.string.cancel));
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		// The branch above can be entered only because the flag is forced. The earliest-time
		// message is written only when the ETA itself is above the threshold; otherwise messageTV
		// keeps its layout visibility.
		if (defaultETAMinutes > minThresholdForAsap) {
			// Show the min date
			Calendar earliestTimeCal = Calendar.getInstance();
			earliestTimeCal.add(Calendar.MINUTE, defaultETAMinutes);
			// The pattern gives abbreviated weekday, two-digit day, abbreviated month and 24-hour
			// time. It formats in the default locale, unlike the Calendars here, which use
			// LocaleUtils.getAppLocale().
			SimpleDateFormat format = new SimpleDateFormat("E dd MMM HH:mm");
			String earlistDateTimeStr = format.format(earliestTimeCal.getTime());
			messageTV.setVisibility(View.VISIBLE);
			messageTV.setText(inContext.getString(R.string.b_nb_timer_earliest_time) + " " + earlistDateTimeStr);
		}
	} else {
		// If there is NO ETA then show asap as the default value
		no.setText(inContext.getString(R.string.b_nb_timer_asap));
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				withResponseHandler.onCancellationSelection();
			}
		});
		messageTV.setVisibility(View.GONE);
	}

	// Check if starting date is before min date (Colour the ok button and
	// prevent click
	Calendar currentCal = Calendar.getInstance(LocaleUtils.getAppLocale());
	// Seconds and milliseconds are taken from the current clock and the picked date. They are not
	// cleared before the comparison.
	Calendar selectedCal = Calendar.getInstance(LocaleUtils.getAppLocale());
	selectedCal.setTime(datePicker.getDate());
	selectedCal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentSelectedHour());
	selectedCal.set(Calendar.MINUTE, timePicker.getCurrentSelectedMinute());
	// The earliest acceptable moment is now plus defaultETAMinutes, as in the time-changed
	// listener below.
	currentCal.add(Calendar.MINUTE, defaultETAMinutes);
	if (selectedCal.before(currentCal)) {
		yes.setBackgroundColor(DynamicColors.getDisabledButtonColor());
		yes.setEnabled(false);
	} else {
		// The transparent colour is set first to clear the disabled colour from a previous state
		// before the action drawable is applied.
		yes.setBackgroundColor(Color.TRANSPARENT);
		yes.setBackgroundDrawable(DynamicDrawables.getButtonAction(inContext.getResources()));
		yes.setEnabled(true);
	}

	// Add listeners when they change (update the min time each time)
	datePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// When the day changes, the time picker is set again from the date picker's value.
			timePicker.setTime(datePicker.getDate());
		}
	});
	timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			// Update the ok button whenever the selected time changes
			Calendar currentCal = Calendar.getInstance(LocaleUtils.getAppLocale());
			// The earliest acceptable moment is now plus defaultETAMinutes. The lenient Calendar
			// carries minutes past 59 into the next hour. For example, 14:50 plus 20 gives 15:10.
			currentCal.set(Calendar.MINUTE, currentCal.get(Calendar.MINUTE) + defaultETAMinutes);

			// Check if starting date is before min date
			Calendar selectedCal = Calendar.getInstance(LocaleUtils.getAppLocale());
			selectedCal.setTime(datePicker.getDate());
			selectedCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
			// The minute reported by the listener is multiplied by 5, so it is read as a count of
			// 5-minute steps. For example, 3 becomes :15 and 11 becomes :55.
			selectedCal.set(Calendar.MINUTE, minute * 5);
			if (selectedCal.before(currentCal)) {
				yes.setBackgroundColor(DynamicColors.getDisabledButtonColor());
				yes.setEnabled(false);
			} else {
				yes.setBackgroundColor(Color.TRANSPARENT);
				yes.setBackgroundDrawable(DynamicDrawables.getButtonAction(inContext.getResources()));
				yes.setEnabled(true);
			}
		}
	});

	// Unlike the other dialogs, show() here is not guarded. No cancel listener is set, so Back or
	// touching outside closes the picker without calling the handler.
	dialog.show();
	}

	/**
	 * Shows the no-coverage dialog and asks to call the company
	 * 
	 * @param context Context of the calling activity
	 * @param phoneNumber String with contact number
	 */
	public static void showNoCoverageDialogForCompanies(final Context context, final String phoneNumber) {
	// Initialize dialog
	final Dialog dialog = new Dialog(context);
	dialog.setTitle(context.getString(R.string.journey_not_available_online));
	dialog.setContentView(R.layout.dialog_nocoverage);

	// Set the message
	UbiDialogTextView messageTV = (UbiDialogTextView) dialog.findViewById(R.id.message);
	String message = context.getString(R.string.no_coverage_message);
	messageTV.setText(message);

	// Set the background color
	ScrollView contentBack = (ScrollView) dialog.findViewById(R.id.mainSV);
	contentBack.setBackgroundColor(DynamicColors.getDialogMessageBackgroundColor());

	// Set the button
	UbiStandardButton no = (UbiStandardButton) dialog.findViewById(R.id.cancel);
	no.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dialog.dismiss();
		}
	});

	// Set the buttons
	UbiActionButton yes = (UbiActionButton) dialog.findViewById(R.id.callB);
	// The label is rendered from HTML as the bold call text, a line break, then the number.
	Spanned callButtonText = Html.fromHtml("<CENTER><B>" + context.getString(R.string.call_to_book) + "</B><BR />"
			+ phoneNumber + "" + "</CENTER>");
	yes.setText(callButtonText);
	yes.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_CALL);
			// ACTION_CALL places the call directly and needs the CALL_PHONE permission. The dialog
			// is dismissed only after startActivity returns, so an exception there leaves it open.
			intent.setData(Uri.parse("tel:" + phoneNumber));
			context.startActivity(intent);
			dialog.dismiss();
		}
	});

	try {
		dialog.show();
	} catch (Exception e) {
	}
	}

	/**
	* Open dialog for password confirmation.
	* On positive button press returns this value to handler.
	* 
	* @param context app context
	* @param withResponseHandler  handle dialog's values
	*/
	public static void showPasswordPrompt(final Context context, final DialogResponseHandlerInterface withResponseHandler) {
	AlertDialog.Builder alert = new AlertDialog.Builder(context);
	final EditText edittext = new EditText(context);
	edittext.setSingleLine(true);
	alert.setMessage("Enter Your password");
	alert.setTitle("Password");
	alert.setView(edittext);
	// Only Check and Cancel can close the prompt, so the handler always receives exactly one
	// callback.
	alert.setCancelable(false);

	alert.setPositiveButton("Check", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			// The raw text is passed untrimmed. The handler runs before dismissal, unlike the
			// other dialogs in this class.
			withResponseHandler.onConfirmationSelection(edittext.getText().toString());
			dialog.dismiss();
		}
	});

	alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			withResponseHandler.onCancellationSelection();
			dialog.dismiss();
		}
	});

	alert.show();
	}

	/**
	 * Moves a date forward to the next multiple of 5 minutes (a full 5 minutes if already on one)
	 * and clears seconds and milliseconds. Used by the date/time picker dialog.
	 * @param date->date which will be adjusted.
	 * @return the adjusted date object.
	 */
	private static Date roundMinutes(Date date) {
	Calendar calendar = Calendar.getInstance();
	calendar.setTime(date);

	// The offset is computed from the minute-of-hour only. For example, 10:07:42 gives mod 2, adds
	// 3 minutes and becomes 10:10:00. 10:10 gives mod 0 and becomes 10:15, never staying on 10:10.
	// 10:58 rolls over to 11:00, because Calendar.add carries into the hour and day.
	int minutes = date.getMinutes();

	int mod = minutes % 5;

	calendar.add(Calendar.MINUTE, (mod == 0 ? 5 : (5 - mod)));

	// Seconds and milliseconds are zeroed so the picker value lands exactly on the 5-minute mark.
	calendar.set(Calendar.SECOND, 0);
	calendar.set(Calendar.MILLISECOND, 0);

	return calendar.getTime();
	}
}
