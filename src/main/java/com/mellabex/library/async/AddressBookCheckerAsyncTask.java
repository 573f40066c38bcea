/*
 * Looks up in the background whether a phone number is already in the device contacts, then acts
 * on the main thread. If the number is found, it is dialled at once. If not, a two-button dialog
 * offers either dialling it or opening the platform's insert-contact screen prefilled with it. The
 * number is the one given to the constructor, or the company contact number from CommonUtils when
 * none was given, and this choice is made again at each step.
 */
package com.mellabex.library.async;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.mellabex.library.R;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

public class AddressBookCheckerAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private Context mContext = null;
    /**
     * Stays null when the one-argument constructor is used; every step checks for null and then
     * falls back to the company contact number.
     */
    private String mPhnoNo = null;

    public AddressBookCheckerAsyncTask(Context context) {
        this.mContext = context;
    }

    public AddressBookCheckerAsyncTask(Context context, String numberToCall) {
        this.mContext = context;
        this.mPhnoNo = numberToCall;
    }

    /**
     * Runs off the main thread, so the contacts lookup does not block the UI; its result is passed
     * to onPostExecute.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        // without an explicit number, the company contact number is checked
        if (mPhnoNo == null)
            return CommonUtils.checkIfPhoneNumberExistsInContacts(CommonUtils.getCompanyContactPhoneNumber(), mContext);
        else
            return CommonUtils.checkIfPhoneNumberExistsInContacts(mPhnoNo, mContext);
    }

    @Override
    protected void onPostExecute(Boolean isPresentInAdressBook) {
        super.onPostExecute(isPresentInAdressBook);
        // A number that is not in the contacts leads to the dialog; a number that is found is
        // dialled without asking.
        if (!isPresentInAdressBook) {
            promptToSaveNumberInContacts();
        } else {
            if (mPhnoNo == null)
                CommonUtils.callAPhoneNumber(CommonUtils.getCompanyContactPhoneNumber(), mContext);
            else
                CommonUtils.callAPhoneNumber(mPhnoNo, mContext);
        }

    }

    private void promptToSaveNumberInContacts() {
        // Both dialog handlers end in either dialling the number or opening the insert screen, and
        // neither repeats the contacts lookup.
        DialogUtils.showTwoButtonDialogWithCustomButtonTitles(mContext, mContext.getString(R.string.save_to_address_book), mContext.getString(R.string.save_to_address_book_popup_message),
                mContext.getString(R.string.save), mContext.getString(R.string.call_without_saving), false, new DialogResponseHandlerInterface() {
                    @Override
                    public void onConfirmationSelection(Object param) {
                        if (mPhnoNo == null)
                            CommonUtils.callAPhoneNumber(CommonUtils.getCompanyContactPhoneNumber(), mContext);
                        else
                            CommonUtils.callAPhoneNumber(mPhnoNo, mContext);
                    }

                    @Override
                    public void onCancellationSelection() {
                        saveToAddressBook();
                    }
                }
        );
    }

    private void saveToAddressBook() {
        // The contact name comes from the publisher config: a company name of Blue gives Blue
        // Taxi, while a null or empty name gives just Taxi.
        String ownerName = DynamicApplicationConfiguration.getInstance().getPublisherParams().getCompanyName();
        if (ownerName == null || ownerName.equalsIgnoreCase(""))
            ownerName = "Taxi";
        else
            ownerName = ownerName + " Taxi";
        String phNo;
        if (mPhnoNo == null)
            phNo = CommonUtils.getCompanyContactPhoneNumber();
        else
            phNo = mPhnoNo;

        Intent intent = null;
        try {
            // ACTION_INSERT with the contacts content type opens the platform's new-contact
            // editor, prefilled from the name and phone extras; the user finishes the save there.
            intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, ownerName);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phNo);
            mContext.startActivity(intent);

        } catch (ActivityNotFoundException e) {
            // If no app handles the intent, the exception message is shown as a toast; the
            // empty-string prefix turns a null message into the text null instead of passing null.
            Toast.makeText(mContext, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
