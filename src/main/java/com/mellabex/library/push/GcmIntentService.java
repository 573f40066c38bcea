/*
 * Turns incoming push messages into status-bar notifications on the IntentService worker thread.
 * onHandleIntent sends a plain "mp_message" string to displayNotification. Any other GCM data
 * message goes through extractNotificationFromPayload into processGCMData. That method either
 * broadcasts an initialization signal or, for a positive booking id, builds a notification whose
 * tap opens NewBookingV2 with the matching booking attached. Pushes flagged for acknowledgement
 * are confirmed to the server on an AsyncTask, and extractNotificationFromPayloadOld parses an
 * older '$'-delimited text format into the same data object.
 */
package com.mellabex.library.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mellabex.library.R;
import com.mellabex.library.booking.BookingUtils;
import com.mellabex.library.booking.NewBookingV2;
import com.mellabex.library.model.BookingData;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.PushNotificationData;
import com.mellabex.library.push.receivers.GcmBroadcastReceiver;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MellabexServerCommunications;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * When the service is finished, it calls {@code completeWakefulIntent()} on
 * {@code GcmBroadcastReceiver}.
 */
public class GcmIntentService extends IntentService {
    /**
     * Compared with the event id rendered as a string in processGCMData; a push with this id only
     * triggers the INIT_PUSH_RECEIVED broadcast and never shows a notification.
     */
    private static final String INITIALIZATION_PUSH_EVENT_ID = "1000";
    private static final int ORDER_ACCEPTED_EVENT_ID = 115;
    /**
     * Booking pushes with this event id add the "rating" extra to the NewBookingV2 intent.
     */
    public static final Integer RATING_PUSH_EVENT_ID = 150;
    /**
     * Booking pushes with this event id add the "driver_tracking" extra to the NewBookingV2
     * intent.
     */
    public static final Integer DRIVER_STARTED_JOB_EVENT_ID = 116;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && !extras.equals("")) {
            // An "mp_message" string is shown as-is under the default title; it skips payload
            // parsing, booking lookup and acknowledgement.
            if (extras.containsKey("mp_message")) {
                String gcmMsg = intent.getExtras().getString("mp_message");
                if (gcmMsg != null && !gcmMsg.equals("")) {
                    displayNotification(gcmMsg);
                }
            } else {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
                // Only plain data messages (type "gcm") are parsed; other GCM message types such
                // as deleted-message or send-error notices are dropped.
                String messageType = gcm.getMessageType(intent);
                if ("gcm".equals(messageType)) {
                    processGCMData(intent.getExtras());
                }
            }

            // Runs after either branch so the receiver that started this service is told the work
            // has finished.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Initialization pushes are matched first, so an init push that also carries a booking id
     * still shows nothing. Acknowledgement is decided separately from both branches, so it is sent
     * for init pushes and for pushes with booking id 0 as well.
     */
    private void processGCMData(Bundle extras) {
        PushNotificationData notif = extractNotificationFromPayload(extras);

        if (notif != null && INITIALIZATION_PUSH_EVENT_ID.equals(String.valueOf(notif.getMessageType()))) {
            sendInitializationPushReceivedBroadcast();
        } else if (notif != null && notif.getBookingId() > 0) {
            createAndDisplayNotification(notif);
        }

        if (notif != null && notif.requiresAcknowldegement()) {
            SendAcknowledgementToServerTask task = new SendAcknowledgementToServerTask();
            task.execute(notif.getNotifRef());
        }
    }

    /**
     * Posts the notification under the booking id, so a newer push for the same booking replaces
     * the older one, and the timed cancel removes whatever is then shown under that id.
     */
    private void createAndDisplayNotification(final PushNotificationData notif) {
        String ns = Context.NOTIFICATION_SERVICE;
        final NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
        CharSequence titleText = notif.getTitle();
        CharSequence contentText = notif.getMessage();

        Bitmap largeIcon = getResizedNotificationIcon();
        int smallIcon = R.drawable.ic_notif_icon;
        // Vibration pattern: wait 0 ms, vibrate 100 ms, pause 200 ms, vibrate 300 ms.
        long[] vibrate = new long[]{0, 100, 200, 300};
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setLargeIcon(largeIcon)
                        .setSmallIcon(smallIcon)
                        .setContentTitle(titleText)
                        .setTicker(titleText)
                        .setVibrate(vibrate)
                        .setAutoCancel(true)
                        .setContentText(contentText);


        if (notif.getSoundName() != null && !notif.getSoundName().equals("")) {
            // Sound names map to raw resources with a "statusbar" suffix, e.g. sound "horn" plays
            // res/raw/hornstatusbar.
            Uri soundUri = Uri.parse("android.resource://" +
                    getPackageName() + "/raw/" + notif.getSoundName() + "statusbar");
            mBuilder.setSound(soundUri);
        }

        // Looks for the booking first in the cached booking list, then in the current journey,
        // keeping the latter only when its id matches the push.
        String jsonResp = CommonUtils.getBookingListJSON();
        ArrayList<BookingData> bookingList =
                BookingUtils.parseBookingListResponse(this, jsonResp);

        BookingData pendingBooking = BookingUtils.getBookingDataForThisBookingFromList
                (bookingList, notif.getBookingId());

        if (pendingBooking == null) {
            pendingBooking = BookingData.loadCurrentJourneyNew();
            if (pendingBooking.getId() != notif.getBookingId()) {
                pendingBooking = null;
            }
        }

        Customer.setChangedBooking(true);

        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(this,
                NewBookingV2.class);

        // Without a matching booking the intent carries no booking or push extras, and the tap
        // simply opens NewBookingV2.
        if (pendingBooking != null) {
            notifyIntent.putExtra("com.mellabex.library.model.BookingData", pendingBooking);
            notifyIntent.putExtra("from_push", true);
            // Event and booking ids travel as strings, e.g. event 150 and booking 42 become "150"
            // and "42".
            notifyIntent.putExtra("event_id", String.valueOf(notif.getMessageType()));
            notifyIntent.putExtra("booking_id", String.valueOf(notif.getBookingId()));
            if (notif.getMessageType() == RATING_PUSH_EVENT_ID) {
                notifyIntent.putExtra("rating", true);
            } else if (notif.getMessageType() == DRIVER_STARTED_JOB_EVENT_ID) {
                notifyIntent.putExtra("driver_tracking", true);
            }
        }

        // Placing the declared parents of NewBookingV2 beneath it means Back from the opened
        // screen walks up that parent chain instead of leaving the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(NewBookingV2.class);
        stackBuilder.addNextIntent(notifyIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification from this service share
        // one PendingIntent, and each new call overwrites its extras with the latest booking's.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        notificationManager.notify(notif.getBookingId(), mBuilder.build());

        // display_time is in seconds: a value of 5 cancels the notification 5000 ms after posting.
        // The Runnable goes to the main looper because the worker thread running this method may
        // stop once onHandleIntent returns.
        if (notif.getDisplayTime() > 0) {
            Handler h = new Handler(Looper.getMainLooper());
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    notificationManager.cancel(notif.getBookingId());
                }
            };
            h.postDelayed(r, notif.getDisplayTime() * 1000);
        }
    }

    /**
     * Builds a PushNotificationData from the bundle's string extras, with each missing field left
     * as empty text, 0 or false. Returns null for a null bundle or when any step throws, e.g. a
     * "requires_ack" key whose value is not a String makes getString return null and
     * equalsIgnoreCase throw.
     */
    public PushNotificationData extractNotificationFromPayload(Bundle input) {
        PushNotificationData notif = null;

        if (input != null) {
            notif = new PushNotificationData();
            try {
                // push Refid
                String pushRefId = "";
                // push Text
                String pushText = "";
                // push bookingId
                int pushBookingId = 0;
                // push displayTime
                int pushDisplayTime = 0;
                // push SoundName
                String pushSoundName = "";
                // push Message Type
                int pushMessageType = 0;
                int pushSoundRepeat = 0;
                // push requiresAcknowledgement
                boolean pushRequireAcknowledgement = false;


                // push Refid
                if (input.containsKey("ref")) {
                    pushRefId = input.getString("ref");
                }

                // push text
                if (input.containsKey("text")) {
                    pushText = input.getString("text");
                }

                // push BookingId
                if (input.containsKey("booking_id")) {
                    // A missing, non-numeric or non-String value leaves the booking id at 0, which
                    // processGCMData treats as having no booking.
                    try {
                        pushBookingId = Integer.parseInt(input.getString("booking_id"));
                    } catch (NumberFormatException e) {
                        /*Do nothing*/
                    }
                }

                // push DisplayTime
                if (input.containsKey("display_time")) {
                    // An unparseable value leaves 0, so the notification is never cancelled
                    // automatically.
                    try {
                        pushDisplayTime = Integer.parseInt(input.getString("display_time"));
                    } catch (NumberFormatException e) {
                        /*Do nothing*/
                    }
                }

                if (input.containsKey("sound")) {
                    pushSoundName = input.getString("sound");
                }

                if (input.containsKey("event_id")) {
                    try {
                        // A bad event_id leaves type 0, which matches none of the event constants.
                        pushMessageType = Integer.parseInt(input.getString("event_id"));
                    } catch (NumberFormatException e) {
                        /*Do nothing*/
                    }
                }

                if (input.containsKey("sound_repeat_times")) {
                    try {
                        pushSoundRepeat = Integer.parseInt(input.getString("sound_repeat_times"));
                    } catch (NumberFormatException e) {
                        /*Do nothing*/
                    }
                }


                // push Requires_ack
                if (input.containsKey("requires_ack")) {
                    // Any value other than "false", in any letter case, turns acknowledgement on;
                    // for example "0" or "no" still require an ack, while a missing key means no
                    // ack.
                    if (input.getString("requires_ack").equalsIgnoreCase("false")) {
                        pushRequireAcknowledgement = false;
                    } else {
                        pushRequireAcknowledgement = true;
                    }
                }

                notif.setMessage(pushText);
                notif.setBookingId(pushBookingId);
                notif.setDisplayTime(pushDisplayTime);
                notif.setMessageType(pushMessageType);
                notif.setNotifRef(pushRefId);
                notif.setRequiresAcknowledgement(pushRequireAcknowledgement);
                notif.setSoundName(pushSoundName);
                notif.setSoundRepeat(pushSoundRepeat);

                String msg = notif.getMessage();
                // Text up to the first '.' becomes the title and the rest becomes the body:
                // "Driver arrived.See you soon. Thanks" gives title "Driver arrived" and body "See
                // you soon. Thanks". Without any '.', the whole text is the body under the default
                // title.
                if (msg != null && msg.contains(".")) {
                    String title = msg.substring(0, msg.indexOf('.'));
                    msg = msg.substring(msg.indexOf('.') + 1);

                    notif.setMessage(msg);
                    notif.setTitle(title);
                } else {
                    notif.setMessage(msg);
                    notif.setTitle(PlaceHolderString.getString(getResources(), R.string.notif_title_format));
                }
            } catch (Exception e) {
                Logger.LOG("ERROR", "in extractNotificationFromPayload" + e.toString());
                notif = null;
            }
        }

        return notif;
    }

    @Deprecated
    public PushNotificationData extractNotificationFromPayloadOld(String input) {
        PushNotificationData notif = new PushNotificationData();

        try {
            String[] inputs = input.split("\\$");
            for (int i = 1; i < inputs.length; i++) {
                if (inputs[i].charAt(0) == 'M') {
                    notif.setMessage(inputs[i].substring(1));
                    // Turns literal backslash-n sequences in the text into real line breaks.
                    String msg = notif.getMessage().replace("\\n", "\n");
                    notif.setMessage(msg);
                }

                if (inputs[i].charAt(0) == 'I') {
                    notif.setMessageType(Integer.parseInt(inputs[i].substring(1)));
                }

                if (inputs[i].charAt(0) == 'N') {
                    notif.setNotifRef(inputs[i].substring(1));
                }

                if (inputs[i].charAt(0) == 'A') {
                    int requiresAck = Integer.parseInt(inputs[i].substring(1));
                    if (requiresAck == 1) {
                        notif.setRequiresAcknowledgement(true);
                    } else {
                        notif.setRequiresAcknowledgement(false);
                    }
                }

                if (inputs[i].charAt(0) == 'D') {
                    int displayTime = Integer.parseInt(inputs[i].substring(1));
                    notif.setDisplayTime(displayTime);
                }

                if (inputs[i].charAt(0) == 'S') {
                    notif.setSoundName(inputs[i].substring(1));
                }

                if (inputs[i].charAt(0) == 'R') {
                    int soundRepeat = Integer.parseInt(inputs[i].substring(1));
                    notif.setSoundRepeat(soundRepeat);
                }

                if (inputs[i].charAt(0) == 'B') {
                    int bookingId = Integer.parseInt(inputs[i].substring(1));
                    notif.setBookingId(bookingId);
                }

                if (inputs[i].charAt(0) == 'T') {
                    notif.setTitle(inputs[i].substring(1));
                }
            }

            //If no title was sent, extract it from the message
            if (notif.getTitle() == null || notif.getTitle().equals("")) {
                // A title from a T field wins; the split at the first '.' is used only when no
                // title arrived.
                String msg = notif.getMessage();
                if (msg != null && msg.contains(".")) {
                    String title = msg.substring(0, msg.indexOf('.'));
                    msg = msg.substring(msg.indexOf('.') + 1);

                    notif.setMessage(msg);
                    notif.setTitle(title);
                } else {
                    notif.setMessage(msg);
                    notif.setTitle(PlaceHolderString.getString(getResources(), R.string.notif_title_format));
                }
            }
        } catch (Exception e) {
            Logger.LOG("ERROR", "in extractNotificationFromPayload" + e.toString());
            notif = null;
        }

        return notif;
    }

    /**
     * Sends the acknowledgement for the first ref passed in, off the calling thread; onPostExecute
     * ignores the Boolean outcome, so a failed ack is not retried here.
     */
    private class SendAcknowledgementToServerTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... messageRef) {
            return MellabexServerCommunications.notifyPushMessageAcknowledgedASync(GcmIntentService.this, messageRef[0]);
        }

        @Override
        protected void onPostExecute(Boolean statusCode) {
        }
    }

    /**
     * Scales the launcher icon to 36x36 pixels with filtering; the cast expects ic_launcher to
     * resolve to a bitmap drawable.
     */
    private Bitmap getResizedNotificationIcon() {
        android.content.res.Resources res = this.getResources();
        Drawable dr = res.getDrawable(R.drawable.ic_launcher);
        Bitmap iconNotif = ((BitmapDrawable) dr).getBitmap();

        return Bitmap.createScaledBitmap(iconNotif, 36, 36, true);
    }

    /**
     * Shows free text under the default title; the tap opens NewBookingV2 without extras, through
     * the same shared PendingIntent slot that booking notifications use.
     */
    private void displayNotification(String msg) {
        String ns = Context.NOTIFICATION_SERVICE;
        final NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
        CharSequence titleText = PlaceHolderString.getString(getResources(), R.string.notif_title_format);
        CharSequence contentText = msg;

        Bitmap largeIcon = getResizedNotificationIcon();
        int smallIcon = R.drawable.ic_notif_icon;
        long[] vibrate = new long[]{0, 100, 200, 300};

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setLargeIcon(largeIcon)
                        .setSmallIcon(smallIcon)
                        .setContentTitle(titleText)
                        .setTicker(contentText)
                        .setVibrate(vibrate)
                        .setAutoCancel(true)
                        .setContentText(contentText);
        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(this,
                NewBookingV2.class);

        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(NewBookingV2.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notifyIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);

        // The id is the current millisecond time narrowed to int (its low 32 bits), so successive
        // messages normally appear as separate notifications instead of replacing one another.
        Calendar c = Calendar.getInstance();
        int notifId = (int) c.getTimeInMillis();

        notificationManager.notify(notifId, mBuilder.build());
    }

    /**
     * The broadcast has no extras, so listeners learn only that an initialization push arrived.
     */
    private void sendInitializationPushReceivedBroadcast() {
        // Creates an Intent with only the Action Statement
        Intent broadcastIntent = new Intent("com.mellabex.library.INIT_PUSH_RECEIVED");
        // Broadcasts the Intent to receivers in this app.
        sendBroadcast(broadcastIntent);
    }
}
