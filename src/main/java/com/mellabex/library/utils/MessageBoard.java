/*
 * Routes event notifications to at most one Android Handler per event id, kept in one process-wide
 * instance. postMessage delivers to whichever handler is registered for that id. Whether or not a
 * handler was there, it also records the event id and the current time. registerHandler checks
 * that record, so a handler registering up to 2000 ms after the same event was posted still
 * receives it.
 */
package com.mellabex.library.utils;

import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import java.util.Calendar;

public class MessageBoard {

	private static MessageBoard mThisMessageBoard = null;
	
	public final static int EVENT_PUSH_NOTIFICATION_BOOKING_CONFIRMED_RECEIVED = 0;

	/**
	 * -1 means nothing has been posted yet; the only defined event id is 0, so it cannot match.
	 */
	private int mLastReceivedEvent = -1;
	private long mLastReceivedEventTimeStamp = 0;
	
	private SparseArray<Handler> mRegisteredHandlers = null;
	
	private MessageBoard(){
		mRegisteredHandlers = new SparseArray<Handler>();
	}

	public static final MessageBoard getInstance(){
		if (null == mThisMessageBoard){
			mThisMessageBoard = new MessageBoard();
		}

		return mThisMessageBoard;
	}

	public void registerHandler(Handler client, int onEventMessage){
		mRegisteredHandlers.put(onEventMessage, client);
		
		// Replay path: the earlier payload is not kept, so the replayed message carries an empty
		// string.
		if (wasThisEventFiredRecently(onEventMessage)) {
			postMessage("", onEventMessage);
		}
	}
	
	public void unRegisterHandler(int onEventMessage){
		// Storing null instead of removing the entry makes later lookups return null, so
		// postMessage skips delivery for this id.
		mRegisteredHandlers.put(onEventMessage, null);
	}
	
	public void postMessage(String msg, int onEventMessage){
		
		Handler target = mRegisteredHandlers.get(onEventMessage);
        
        if (target != null) {
	        Message message = new Message();
	        message.what = onEventMessage;
	        message.obj = msg;
        
            target.sendMessage(message);
        }
        
        // Recorded even when no handler was registered, which is what lets a later registerHandler
        // replay the event.
        mLastReceivedEvent = onEventMessage;
        mLastReceivedEventTimeStamp = Calendar.getInstance(LocaleUtils.getAppLocale()).getTimeInMillis();
	}

	public boolean isThisHandlerRegisteredForEvent(Handler handler, int whatEvent){
		
		Handler registeredHandler = mRegisteredHandlers.get(whatEvent);
		
		if (registeredHandler != null) {
			// Reference comparison, so an equal but different Handler object returns false.
			if (registeredHandler == handler) {
				return true;
			}
		}
		
		return false;
	}
	
	private boolean wasThisEventFiredRecently(int thisEvent){
		if (mLastReceivedEvent == thisEvent){
			long now = Calendar.getInstance(LocaleUtils.getAppLocale()).getTimeInMillis();
			if ((now - mLastReceivedEventTimeStamp) <= 2000) {
				return true;
			}
		}
		
		return false;
	}
}
