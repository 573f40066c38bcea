package com.mellabex.library.networkutils.commands;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.mellabex.library.MellabexLib;
import com.mellabex.library.location.MyLocation;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceData;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.MellabexServerCommunications;

/**
 * Saves the home address on a plain background thread, then refreshes dependent data before
 * reporting.
 */
public class SaveHomeAddressNetworkCommand implements NetworkCommandInterface
{
    public static final int FAILURE = 0;
    public static final int SUCCESS = 1;
    PlaceData mAddress = null;
    NetworkCommandResponseInterface mResponseHandler;

    /**
     * Execute the network command
     *
     * @param inContext                  The current context
     * @param withReturnResponseHandler  The response handler to return the data when the execution is completely done
     * @param andArgsIfAny               The arguments of the command. The first argument is the PlaceData to save
     *                                   as the home address
     */
    @Override
    public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object... andArgsIfAny)
    {
        mResponseHandler = withReturnResponseHandler;

        // Without arguments no thread starts and the handler is never called. A non-PlaceData
        // first argument throws ClassCastException here.
        if((andArgsIfAny != null) && (andArgsIfAny.length > 0))
        {
            mAddress = (PlaceData) andArgsIfAny[0];

            new SaveHomeAddressExecutorThread().start();
        }
    }//end method execute
    
    /**
     * Executor thread object to save the home address on the server
     *
     */
	class SaveHomeAddressExecutorThread extends Thread
	{
	    /**
	     * Runs on the worker thread, so the response handler is also called off the UI thread.
	     */
	    @Override
	    public void run()
	    {
	        boolean status = MellabexServerCommunications.saveHomeAddress(mAddress);
	        
	        // With no handler the address is still saved, but the follow-up downloads are skipped.
	        if(mResponseHandler != null)
	        {
                if(status)
                {
                    // Public places near the current location and the customer details are both
                    // downloaded on this thread before SUCCESS is reported.
                    MellabexServerCommunications.downloadPublicPlacesAndSaveIt(MellabexLib.app, new LatLng(MyLocation.getLocationLat(), MyLocation.getLocationLong()));
                    Customer.downloadCustomerDetailsFromServer();
                    mResponseHandler.onNetworkCommandCompletedExecution(SUCCESS);
                }
                else
                {
                    mResponseHandler.onNetworkCommandCompletedExecution(FAILURE);
                }
	        }
	    }//end method run
	}//end inner class SaveHomeAddressExecutorThread    
}
