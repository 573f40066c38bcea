package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.mellabex.library.model.DefaultAccount;
import com.mellabex.library.model.PhoneNumber;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MellabexServerCommunications;

/**
 * This command is for getting DefaultAccountDetails
 * including Phone number from SIM Card
 * */

public class GetDefaultAccountDetailsNetworkCommand implements NetworkCommandInterface {

	private Context mContext = null;
	private NetworkCommandResponseInterface mResponseHandler;
	
	@Override
	public void execute(Context inContext,
			NetworkCommandResponseInterface withReturnResponseHandler,
			Object... andArgsIfAny) {
		
		// Any arguments are ignored, and this command runs without a network request.
		mContext = inContext;
		mResponseHandler = withReturnResponseHandler;
		(new DefaultAccountCreatorAsync()).execute();
	}

	/**
	 * This class will create a default account, also extract the Phone number
	 * from SIM card, if possible
	 * 
	 * 
	 * */
	private class DefaultAccountCreatorAsync extends AsyncTask<Void, Void, DefaultAccount>{

		@Override
		protected DefaultAccount doInBackground(Void... params) {
			DefaultAccount defaultUserAccount = CommonUtils.getDefaultAccountOfPhone(mContext);

			// A missing device account still yields an empty one, so the handler always receives a
			// non-null DefaultAccount.
			if(defaultUserAccount == null)
			{
				defaultUserAccount = new DefaultAccount();
			}
			/**
			 * Setting the default user account with the Telephone number
			 * as the one found registered on the Device
			 * 
			 * */
			PhoneNumber phoneDetails = new PhoneNumber();
			// A failure reading the SIM number, such as a SecurityException without permission, is
			// only logged. The account then keeps an empty PhoneNumber.
			try {
				TelephonyManager tMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
				String  phoneNumber = tMgr.getLine1Number();

				if(phoneNumber != null && !phoneNumber.equalsIgnoreCase("")){
					/**
					 * If the phone number contains any country code, then initialize the
					 * phoneDetails with the given number and parse the country code.
					 * 
					 * */
					Log.d("newlog1", "doInBackground: "+phoneNumber);
					// Only numbers containing "+" go through country-code parsing. Others are
					// stored as read.
					if(phoneNumber.contains("+"))
					{
						phoneDetails = MellabexServerCommunications.removeCountryCodeFromPhoneNumber(phoneNumber);
					}
					else
					{
						phoneDetails.setNumber(phoneNumber);
					}
				}
			} catch (Exception e) {
				Logger.LOG_E("DefaultAccountCreatorAsync", e);
			} 
			defaultUserAccount.setPhoneNumber(phoneDetails);
			return defaultUserAccount;
		}

		@Override
		protected void onPostExecute(DefaultAccount defaultAccount) {
			super.onPostExecute(defaultAccount);
			// The status is always 0 here, since this command has no failure code.
			mResponseHandler.onNetworkCommandCompletedExecution(0, defaultAccount);
		}
	}

}
