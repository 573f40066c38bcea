/*
 * Handles C2DM broadcasts, which are either registration results or pushed messages. A
 * registration result stores or clears the registration id in CommonUtils; a new id is then sent
 * to the server on a background task, whose result sets the server-notified flag. A pushed message
 * is parsed from its '$'-separated payload into a PushNotificationData. If the screen is off, it
 * becomes a status-bar notification that opens Notifications and may cancel itself after the
 * payload's display time. If the screen is on, Notifications is started directly; both paths hand
 * it the raw payload string.
 */
package com.mellabex.library.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.mellabex.library.R;
import com.mellabex.library.analytics.UbiAnalytics;
import com.mellabex.library.antique.Notifications;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.PushNotificationData;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MessageBoard;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

@Deprecated
public class C2DMReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        UbiAnalytics.getInstance();
        Logger.LOG("UbiC", "notifications " + intent.toString());

        // Only these two action strings are handled; any other action falls through and does
        // nothing.
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);

        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {

            // The raw payload is kept next to the parsed data because both launch paths pass that
            // string, not the parsed object, to Notifications under the "message" extra.
            String data = intent.getExtras().getString("payload");
            // Parsing catches its own exceptions, so this is never null even for a malformed
            // payload; it holds whatever fields were read before any failure.
            final PushNotificationData notif = extractNotificationFromPayload(data);

            //when the screen is off the message goes to the status bar, otherwise the activity is opened directly
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!pm.isScreenOn()) {

                final NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                CharSequence tickerText = PlaceHolderString
                        .getString(context.getResources(), R.string.notif_title_format);
                CharSequence contentTitle = DynamicApplicationConfiguration.getInstance().getPublisherParams()
                        .getCompanyName();
                CharSequence contentText = notif.getMessage();

                Bitmap largeIcon = getResizedNotificationIcon(context);
                NotificationCompat.Builder mBuilder = null;
                int smallIcon = R.drawable.ic_launcher;
                // Android vibration pattern: wait 0 ms, vibrate 100 ms, pause 200 ms, then vibrate
                // 300 ms.
                long[] vibrate = {0, 100, 200, 300};

                mBuilder = new NotificationCompat.Builder(context)
                        .setLargeIcon(largeIcon)
                        .setSmallIcon(smallIcon)
                        .setContentTitle(contentTitle)
                        .setTicker(tickerText)
                        .setVibrate(vibrate)
                        .setAutoCancel(true)
                        .setContentText(contentText);
                // A custom sound is set only for a non-empty sound name. The raw resource name is
                // that name plus "statusbar", so sound name "ding" resolves to raw/dingstatusbar.
                if (notif.getSoundName() != null && !notif.getSoundName().equals("")) {
                    Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + notif.getSoundName() + "statusbar");
                    mBuilder.setSound(sound);
                }

                Intent notificationIntent = new Intent(context.getApplicationContext(),
                        Notifications.class);
                notificationIntent.putExtra("message",data);
                // This status-bar path passes play_sound false, while the direct-launch path below
                // passes true.
                notificationIntent.putExtra("play_sound", false);

                // The stack builder object will contain an artificial back stack for the
                // started Activity.
                // This ensures that navigating backward from the Activity leads out of
                // your application to the Home screen.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                // Adds the back stack for the Intent (but not the Intent itself)
                stackBuilder.addParentStack(Notifications.class);

                // Adds the Intent that starts the Activity to the top of the stack
                stackBuilder.addNextIntent(notificationIntent);
                // Every notification from here uses request code 0 with FLAG_UPDATE_CURRENT and
                // the same target activity. They therefore share one PendingIntent, and a newer
                // message replaces the "message" extra of any earlier notification still shown.
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );

                mBuilder.setContentIntent(resultPendingIntent);
                // The booking id is the notification id, so a second message with the same booking
                // id replaces the first notification instead of adding another.
                notificationManager.notify(notif.getBookingId(),mBuilder.build());
                // Display time is in seconds: D5 in the payload cancels the notification 5000 ms
                // after it is posted. Zero or a negative value leaves it until the user dismisses
                // it.
                if (notif.getDisplayTime() > 0) {

                    // A Handler created here binds to the thread running onReceive, which is the
                    // main looper for a manifest receiver, so the cancel runs there.
                    final Handler handler = new Handler();
                    final Runnable action = new Runnable() {
                        @Override
                        public void run() {
                            notificationManager.cancel(notif.getBookingId());
                        }
                    };
                    handler.postDelayed(action, notif.getDisplayTime() * 1000);
                }
            }else{
                // Before the activity opens, an order-confirmation message also posts an empty
                // message with code 0 to the MessageBoard.
                if(notif.getMessageType() == PushNotificationData.MESSAGE_TYPE_ORDER_CONFIRMATION){
                    MessageBoard.getInstance().postMessage("", 0);
                }
                Intent activityIntent = new Intent(context, Notifications.class);
                activityIntent.putExtra("message",data);
                activityIntent.putExtra("play_sound", true);
                // Starting an activity from a receiver's context, which is not an Activity,
                // requires FLAG_ACTIVITY_NEW_TASK.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activityIntent);
            }
            Logger.LOG("DEBUG", "message received with data "+data);
        }
    }

    /**
     * The extras are checked in a fixed order: error, then unregistered, then registration_id. An
     * error is only logged, an unregistration clears the stored id to an empty string, and only a
     * new id is stored and reported to the server.
     */
    private void handleRegistration(Context context, Intent intent) {
        String registration = intent.getStringExtra("registration_id");
        Logger.LOG("UbiC/C2DMReceiver", "registration is "+registration);
        if (intent.getStringExtra("error") != null) {
            Logger.LOG("UbiC/C2DMReceiver", "registration is "+intent.getStringExtra("error"));
        } else if (intent.getStringExtra("unregistered") != null) {
            Logger.LOG("UbiC/C2DMReceiver", "registration is "+intent.getStringExtra("unregistered"));
            CommonUtils.setNotificationRegistrationId("");
        } else if (registration != null) {

            CommonUtils.setNotificationRegistrationId(registration);
            // The task's onPostExecute records whether the server accepted the id, so the stored
            // flag follows the outcome of this send.
            AsyncTaskExecutor.execute(new SendRegIdToServerTask(context), new Void[0]);
        }
    }

    /**
     * Runs on the background thread of SendRegIdToServerTask and returns true only on an HTTP 200.
     * Nothing is sent, and false is returned, unless the customer has a non-empty first name and
     * is logged in. IOExceptions are only logged, while every other failure also files a severe
     * SystemReport.
     */
    private static boolean callUpdateNotificationASync(Context context) {
        boolean success = false;
        if (!Customer.getFirstName().equals("") && Customer.isLoggedIn()) {
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
            // The token sent is the one stored by handleRegistration just before this task was
            // started.
            nameValuePairs.add(new BasicNameValuePair("notificationToken",
                    CommonUtils.getNotificationRegistrationId()));
            nameValuePairs.add(new BasicNameValuePair("platform", "Android"));
            nameValuePairs.add(new BasicNameValuePair("notifIsDriver", "no"));
            nameValuePairs.add(new BasicNameValuePair("gcmToken", "true"));
            try {
                MyHttpResponse result = HTTPUtils.doHTTPPostRequestWithToken(
                        "https://api.ridebooking.example/pushNotification/updateNotificationToken/?", nameValuePairs);
                if (result.getStatusCode() == 200) {
                    success = true;
                } else {
                    Logger.LOG("ERROR", "callUpdateNotification status code is "
                            + result.getStatusCode() + " and content is " + result.getContent());
                }
            } catch (ClientProtocolException e) {
                new SystemReport(context, e, "C2DMReceiver", SystemReport.SEVERE);
                Logger.LOG("ERROR", e.toString());
            } catch (IllegalStateException e) {
                new SystemReport(context, e, "C2DMReceiver", SystemReport.SEVERE);
                Logger.LOG("ERROR", e.toString());
            } catch (IOException e) {
                Logger.LOG("ERROR", e.toString());
            } catch (Exception e) {
                new SystemReport(context, e, "C2DMReceiver", SystemReport.SEVERE);
                Logger.LOG("ERROR", e.toString());
            }
        }
        return success;
    }

    public static class SendRegIdToServerTask extends AsyncTask<Void, Integer, Boolean> {
        private Context context;

        public SendRegIdToServerTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The context is only used for building SystemReports on failure.
            return callUpdateNotificationASync(context);
        }

        /**
         * A skipped or failed send stores false, so the flag is reset rather than left from an
         * earlier success.
         */
        protected void onPostExecute(Boolean success) {
            if (success) {
                CommonUtils.setServerNotifiedOfRegistrationId(true);
            } else {
                CommonUtils.setServerNotifiedOfRegistrationId(false);
            }
        }
    }

    /**
     * Posts the acknowledgement for one message reference; its result is not used after it
     * finishes.
     */
    public static class SendAcknowledgementToServerTask extends AsyncTask<String, Integer, Boolean> {
        private Context context;

        public SendAcknowledgementToServerTask(Context context) {
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... messageRef) {
            // Only the first argument is used, so the task must be executed with at least one
            // string.
            return notifyMessageAcknowledgedASync(context, messageRef[0]);
        }

        protected void onPostExecute(Boolean success) {
        }
    }

    /**
     * The message reference is appended to the request URL path and the body is sent as an empty
     * string. Success means status 200, and failures are logged and reported the same way as in
     * callUpdateNotificationASync.
     */
    private static boolean notifyMessageAcknowledgedASync(Context context, String messageRef) {
        boolean success = false;
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("messageId", messageRef));
        try {
            MyHttpResponse result = HTTPUtils.doHTTPPostRequestWithToken(
                    "https://api.ridebooking.example/pushNotification/acknowledgeMessage/" + messageRef, "");
            if (result.getStatusCode() == 200) {
                success = true;
            } else {
                Logger.LOG("ERROR", "notifyMessageAcknowledged status code is "
                        + result.getStatusCode() + " and content is " + result.getContent());
            }
        } catch (ClientProtocolException e) {
            new SystemReport(context, e, "C2DMReceiver", SystemReport.SEVERE);
            Logger.LOG("ERROR", e.toString());
        } catch (IllegalStateException e) {
            new SystemReport(context, e, "C2DMReceiver", SystemReport.SEVERE);
            Logger.LOG("ERROR", e.toString());
        } catch (IOException e) {
            Logger.LOG("ERROR", e.toString());
        } catch (Exception e) {
            new SystemReport(context, e, "C2DMReceiver", SystemReport.SEVERE);
            Logger.LOG("ERROR", e.toString());
        }
        return success;
    }

    public static PushNotificationData extractNotificationFromPayload(String payload) {
        PushNotificationData notif = new PushNotificationData();

        // Any exception stops the loop but keeps the fields already set. Examples are a null
        // payload, a non-numeric number, or an empty section from "$$" failing on charAt(0).
        try {
            // sections are separated by '$', each one starts with a letter giving its field
            String[] payloadSections = payload.split("\\$");
            // Starting at 1 discards whatever precedes the first '$', including the empty string
            // when the payload begins with '$'.
            for (int i = 1; i < payloadSections.length; i++) {
                if (payloadSections[i].charAt(0) == 'M') {
                    notif.setMessage(payloadSections[i].substring(1));
                    // Turns the two-character sequence backslash-n sent in the payload into a real
                    // line break.
                    String message = notif.getMessage().replace("\\n", "\n");
                    notif.setMessage(message);
                }
                if (payloadSections[i].charAt(0) == 'I') {
                    notif.setMessageType(Integer.parseInt(payloadSections[i].substring(1)));
                }
                if (payloadSections[i].charAt(0) == 'N') {
                    notif.setNotifRef(payloadSections[i].substring(1));
                }
                if (payloadSections[i].charAt(0) == 'A') {
                    int ack = Integer.parseInt(payloadSections[i].substring(1));
                    // Only the value 1 requires acknowledgement; A0, A2 or any other number gives
                    // false.
                    notif.setRequiresAcknowledgement((ack == 1) ? true : false);
                }
                if (payloadSections[i].charAt(0) == 'D') {
                    notif.setDisplayTime(Integer.parseInt(payloadSections[i].substring(1)));
                }
                if (payloadSections[i].charAt(0) == 'S') {
                    notif.setSoundName(payloadSections[i].substring(1));
                }
                if (payloadSections[i].charAt(0) == 'R') {
                    notif.setSoundRepeat(Integer.parseInt(payloadSections[i].substring(1)));
                }
                if (payloadSections[i].charAt(0) == 'B') {
                    notif.setBookingId(Integer.parseInt(payloadSections[i].substring(1)));
                }
            }
        } catch (Exception e) {
            Logger.LOG("ERROR", "in extractNotificationFromPayload" + e.toString());
        }
        return notif;
    }

    private Bitmap getResizedNotificationIcon(Context context) {
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_launcher);
        // The launcher drawable must be a BitmapDrawable or the cast throws. It is scaled with
        // filtering to 36 by 36 pixels, whatever the screen density.
        return Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), 36, 36, true);
    }
}
