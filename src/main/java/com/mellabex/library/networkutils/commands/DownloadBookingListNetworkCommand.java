/*
 * Downloads and saves the booking list on a new thread, then calls the optional handler with 0.
 * Arguments are ignored, and the handler runs on that background thread rather than the UI thread.
 */
package com.mellabex.library.networkutils.commands;

import android.content.Context;

import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.MellabexServerCommunications;

public class DownloadBookingListNetworkCommand implements NetworkCommandInterface {

	private NetworkCommandResponseInterface mResponseHandler = null;

	@Override
	public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object... andArgsIfAny) {
		mResponseHandler = withReturnResponseHandler;
		new DownloadBookingListThread().start();
	}
	
	class DownloadBookingListThread extends Thread {
		@Override
		public void run() {
			MellabexServerCommunications.downloadAndSaveBookingList();
			// If the download throws, the thread ends before the handler is called.
			if (mResponseHandler != null)
				mResponseHandler.onNetworkCommandCompletedExecution(0);
		}
	}
}
