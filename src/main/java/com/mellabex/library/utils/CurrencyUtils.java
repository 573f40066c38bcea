package com.mellabex.library.utils;

import com.mellabex.library.model.Customer;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Formats prices with their currency symbol, placed on the side the app locale uses.
 */
public class CurrencyUtils {

	/**
	 * Two decimals, e.g. 12.5 with "£" gives "£12.50" (or "12.50£" where the symbol goes right).
	 */
	public static String getFormattedCurrencyWithSymbol(double amount, String currency) {
		String value = String.format(LocaleUtils.getAppLocale(), "%.2f", amount);
		return shouldCurrencySymbolDisplayedOnLeftSide() ? currency + value : value + currency;
	}

	/**
	 * A price range, e.g. "£10.00 - £12.00".
	 */
	public static String getFormattedCurrencyWithSymbol(Double min, Double max, String currency) {
		return getFormattedCurrencyWithSymbol(min, currency) + " - " + getFormattedCurrencyWithSymbol(max, currency);
	}

	/**
	 * The customer's cab credit balance, in the customer's currency.
	 */
	public static String getFormattedCurrencyWithSymbolForCabCreditRow(float balance) {
		return getFormattedCurrencyWithSymbol(balance, Customer.getCustomerCurrency());
	}

	/**
	 * True when the app locale writes the currency symbol before the amount.
	 */
	public static boolean shouldCurrencySymbolDisplayedOnLeftSide() {
		DecimalFormat format = (DecimalFormat) NumberFormat.getCurrencyInstance(LocaleUtils.getAppLocale());
		return format.getPositivePrefix().length() > 0;
	}
}
