/*
 * Resolves Android string resources and fills in their format placeholders with values chosen per
 * resource id. Most ids get the publisher's company name from the dynamic application
 * configuration. Some get the OS release and app version, or fixed numbers, and a few get the
 * caller's arguments. Both public getString overloads go through one dispatcher, which matches the
 * id against a chain of known ids. An unmatched id is returned as the raw resource text. Two ids
 * take a currency path that can move the currency symbol after its amount.
 */
package com.mellabex.library.model;

import android.content.res.Resources;
import android.os.Build;

import com.mellabex.library.R;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.utils.CurrencyUtils;

public class PlaceHolderString {

    /**
     * Caller arguments reach only the ids that forward them: the referral info, within-20-minutes,
     * ETA days and select-publisher strings. Every other id ignores them.
     */
    public static String getString(Resources resource, int stringId, Object... args) {
        return replacePlaceholdersWithValues(resource, stringId, args);
    }

    /**
     * Passes a one-element array holding null, so an id that forwards caller arguments is
     * formatted with that single null argument.
     */
    public static String getString(Resources resource, int stringId) {
        return replacePlaceholdersWithValues(resource, stringId, new Object[]{null});
    }

    private static String replacePlaceholdersWithValues(Resources resource, int stringId, Object... args) {
        String string;
        // The company name is read on every call, even for ids that never use it.
        String publisherName = DynamicApplicationConfiguration.getInstance().getPublisherParams().getCompanyName();
        if (stringId == R.string.notif_title_format) {
            string = format(resource, stringId, publisherName);
        } else if (stringId == R.string.pdg_facebook_link_format) {
            string = format(resource, stringId, publisherName);
        } else if (stringId == R.string.pdg_facebook_unlink_format) {
            string = format(resource, stringId, publisherName);
        } else if (stringId == R.string.autv_description_format) {
            string = format(resource, stringId, publisherName);
        } else if (stringId == R.string.b_m_mailNotifyMeBody_format) {
            // The name is passed twice because this format string fills two placeholders with it.
            string = format(resource, stringId, publisherName, publisherName);
        } else if (stringId == R.string.b_su_prepaid_login_message_format) {
            string = format(resource, stringId, publisherName);
        } else if (stringId == R.string.rb_shareAppChooserTitle_format) {
            string = format(resource, stringId, publisherName);
        } else if (stringId == R.string.ab_email_subject_format) {
            // Concatenating with "" turns each value into a String; the format receives publisher
            // name, Android release and app version, in that order.
            String androidVersion = "" + Build.VERSION.RELEASE;
            String appVersion = "" + resource.getString(R.string.version);
            string = format(resource, stringId, publisherName, androidVersion, appVersion);
        } else if (stringId == R.string.newletter_format) {
            string = format(resource, stringId, publisherName);
        } else if (stringId == R.string.improveListing_format) {
            string = format(resource, stringId, publisherName);
        } else if (stringId == R.string.listingMailSub_format) {
            string = format(resource, stringId, publisherName);
        } else if (stringId == R.string.listingMailDetail_format) {
            string = format(resource, stringId, publisherName);
        } else if (stringId == R.string.lr_oauthserver_error_email_message_format) {
            string = format(resource, stringId, publisherName);
        } else if (stringId == R.string.lr_oauthserver_error_email_login_message_format) {
            // The name is supplied three times, once for each placeholder in this format.
            string = format(resource, stringId, publisherName, publisherName, publisherName);
        } else if (stringId == R.string.errRagistrationDuplicate_format) {
            string = format(resource, stringId, publisherName);
        } else if (stringId == R.string.retreivePasswordScreenDescription_format) {
            string = format(resource, stringId, publisherName);
        } else if (stringId == R.string.retreivePasswordScreenMessage2_format) {
            string = format(resource, stringId, publisherName);
        } else if (stringId == R.string.pr_unlink_message_format) {
            string = format(resource, stringId, publisherName);
        } else if (stringId == R.string.refferal_info_message_format) {
            // Caller arguments go to the currency path unchanged, so they must come as
            // currency-symbol and number pairs in that order.
            string = formatStringWithCurrencySymbols(resource, stringId, args);
        } else if (stringId == R.string.p_csc_instructions_format) {
            // The customer's currency and the fixed amount 1 form one symbol-amount pair. With
            // symbol S this renders as S1, or as 1S when the symbol belongs on the right.
            String currency = Customer.getCustomerCurrency();
            int cardRegistrationTransactionAmount = 1;
            string = formatStringWithCurrencySymbols(resource, stringId, currency, cardRegistrationTransactionAmount);
        } else if (stringId == R.string.b_btfb_confirming_message_format) {
            string = format(resource, stringId, publisherName);
        } else if (stringId == R.string.b_nb_within_20_minutes_format) {
            string = format(resource, stringId, args);
        } else if (stringId == R.string.ab_version_format) {
            string = format(resource, stringId, resource.getString(R.string.version));
        } else if (stringId == R.string.err_password_too_short_format) {
            // The minimum password length of 5 fills the number in the error message.
            int minNumOfChars = 5;
            string = format(resource, stringId, minNumOfChars);
        } else if (stringId == R.string.b_su_quoting_no_price_format) {
            string = format(resource, stringId, publisherName);
        } else if (stringId == R.string.login_error_missing_info_message_format) {
            string = format(resource, stringId, publisherName);
        } else if (stringId == R.string.eta_days_format) {
            string = format(resource, stringId, args);
        } else if (stringId == R.string.select_publisher_message_format) {
            string = format(resource, stringId, args);
        } else {
            // Any other id needs no substitution and is returned as stored.
            string = resource.getString(stringId);
        }

        return string;
    }

    private static String format(Resources resource, int stringId, Object... args) {
        return resource.getString(stringId, args);
    }

    /**
     * When the symbol goes on the left, the resource is formatted as is. Otherwise every literal
     * "%s%d" in the pattern becomes "%d%s" and each argument pair is swapped to match. For
     * example, "Earn %s%d" with (S, 5) gives "Earn 5S" instead of "Earn S5". This branch uses
     * String.format with the default locale rather than the Resources formatting.
     */
    private static String formatStringWithCurrencySymbols(Resources resource, int stringId, Object... args) {
        String string;
        final boolean currencySymbolToTheLeft = CurrencyUtils.shouldCurrencySymbolDisplayedOnLeftSide();
        if (!currencySymbolToTheLeft) {
            String formatString = resource.getString(stringId);
            formatString = formatString.replaceAll("%s%d", "%d%s");
            Object[] reversedArgs = swap(args);
            string = String.format(formatString, reversedArgs);
        } else {
            string = format(resource, stringId, args);
        }
        return string;
    }

    /**
     * Swaps each adjacent pair, so (a, b, c, d) becomes (b, a, d, c); it expects an even number of
     * arguments.
     */
    private static Object[] swap(Object... args) {
        Object[] result = new Object[args.length];
        for (int i = 0; i < args.length; i += 2) {
            result[i] = args[i + 1];
            result[i + 1] = args[i];
        }
        return result;
    }
}
