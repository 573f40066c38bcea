/*
 * Saves a place as a favourite on a background task, then downloads the user's locations again so
 * the local copy follows the change. execute stores the context and arguments in fields that the
 * task reads later. Failures go to SystemReport and the log, not to a caller.
 */
package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.os.AsyncTask;

import com.mellabex.library.model.PlaceData;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.utils.MellabexServerCommunications;

public class AddPlaceToFavouritesNetworkCommand implements NetworkCommandInterface {
	private Context mContext = null;

	private PlaceData mPlace = null;
	private Boolean mIsAddToServer = true;

	/**
	 * @param _context              Context
	 * @param _returnResponseHandler NetworkCommandResponseInterface
	 * @param _argsIfAny PlaceData, Boolean
	 */
	@Override
	public void execute(Context _context, NetworkCommandResponseInterface _returnResponseHandler, Object... _argsIfAny) {
		mContext = _context;

		// Needs at least two arguments: a PlaceData and a Boolean passed on to the save call. With
		// fewer, or with a null place, nothing runs. The response handler is neither kept nor
		// called.
		if(_argsIfAny != null && _argsIfAny.length > 1){

            mPlace = (PlaceData) _argsIfAny[0];
            mIsAddToServer = (Boolean) _argsIfAny[1];

			if(mPlace != null){
				AsyncTaskExecutor.execute(new AddPlaceToFavouriteAsyncTask());
			}
		}
	}

	/*
	TASK BLOCK STARTS
	 */

	private class AddPlaceToFavouriteAsyncTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... _afterRegistration) {
			try{
                // The download runs only if the save did not throw.
                MellabexServerCommunications.saveFavouitePlace(mPlace, mIsAddToServer);
                MellabexServerCommunications.downloadUserLocationsAndSaveIt(mContext);
                return true;

			}catch (Exception e){
				new SystemReport(mContext, e, "AddPlaceToFavouritesNetworkCommand", SystemReport.SEVERE);
				Logger.LOG("UbiC/AddPlaceToFavouritesNetworkCommand", "AddPlaceToFavouriteAsyncTask(): "+e.toString());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean _response) {
			super.onPostExecute(_response);
		}

	}

	/*
	TASK BLOCK ENDS
	 */
}
