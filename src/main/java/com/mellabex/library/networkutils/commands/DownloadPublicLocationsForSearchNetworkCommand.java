/*
 * Starts a plain thread that downloads the public places around the LatLng given as the first
 * argument and saves them. The handler is not kept, so nothing reports when the download is done.
 */
package com.mellabex.library.networkutils.commands;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.MellabexServerCommunications;

public class DownloadPublicLocationsForSearchNetworkCommand implements NetworkCommandInterface {
	
	private Context mContext = null;
	private LatLng mPlace = null;
	
	@Override
	public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object... andArgsIfAny) {
		mContext = inContext;
		
		// With null or empty arguments no thread starts. A first argument that is not a LatLng
		// fails the cast here.
		if (andArgsIfAny != null && andArgsIfAny.length > 0) {
			mPlace = (LatLng)andArgsIfAny[0];
			new DownloadPublicLocationsThread().start();
		}
	}
	
	private class DownloadPublicLocationsThread extends Thread {
		@Override
		public void run() {
			MellabexServerCommunications.downloadPublicPlacesAndSaveIt(mContext, mPlace);
		}
	}	
	
}
