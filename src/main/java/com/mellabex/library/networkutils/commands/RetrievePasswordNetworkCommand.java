/*
 * Sends a password-reminder request for a user name to the server in the background and turns the
 * HTTP outcome into a dialog title and message. execute stores the context and handler in fields,
 * then starts DoRequestPasswordTask only when the first argument is a non-empty string. The task
 * shows a progress dialog, calls requestPasswordASync off the main thread, and on completion
 * either shows a success dialog or reports failure to the handler with the message text. The title
 * doubles as the outcome flag: any title other than the localized error string counts as success.
 * If no usable user name is given, nothing runs and the handler is never called.
 */
package com.mellabex.library.networkutils.commands;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.mellabex.library.R;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.networkutils.NetworkCommandInterface;
import com.mellabex.library.networkutils.NetworkCommandResponseInterface;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.HTTPUtils;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.utils.MyHttpResponse;
import com.mellabex.library.utils.SystemReport;
import com.mellabex.library.viewsutils.MyProgressDialog;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

import java.net.SocketException;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class RetrievePasswordNetworkCommand implements NetworkCommandInterface
{
    /**
     * Codes passed to the response handler; STATUS_SUCCESSFUL is sent only when the user confirms
     * the success dialog.
     */
    public static final int STATUS_FAILED = 0;
    public static final int STATUS_SUCCESSFUL = 1;

    /**
     * Set by execute before the task starts and read later by the task and its callbacks, so the
     * task depends on execute having filled them.
     */
    private Context mContext = null;
    private NetworkCommandResponseInterface mResponseHandler = null;
    /**
     * Read both by requestPasswordASync for the '@' check and by the task as the name to send.
     */
    private String mUserName = "";

    /**
     * Execute the network command
     *
     * @param inContext                 The current context
     * @param withReturnResponseHandler The response handler to return the data when the execution is completely done
     * @param andArgsIfAny              The arguments of the command. The first argument is the user name whose
     *                                  password should be retrieved
     */
    @Override
    public void execute(Context inContext, NetworkCommandResponseInterface withReturnResponseHandler, Object... andArgsIfAny)
    {
        mContext = inContext;
        mResponseHandler = withReturnResponseHandler;

        // Without at least one argument the command does nothing at all.
        if((andArgsIfAny != null) && (andArgsIfAny.length > 0))
        {
            mUserName = (String) andArgsIfAny[0];

            // A null or empty name is skipped silently, so no progress dialog appears and no
            // callback fires.
            if((mUserName != null) && (!mUserName.equalsIgnoreCase("")))
            {
                // Do request password
                AsyncTaskExecutor.execute(new DoRequestPasswordTask());
            }
        }
    }//end method execute

    /**
     * Request a password reminder for the given user name from the server
     *
     * @return The title and the message to show to the user
     */
    private String[] requestPasswordASync(String username)
    {
        // Element 0 is the dialog title and element 1 the message; every branch and catch below
        // overwrites both before returning.
        String[] message = { mContext.getString(R.string.error), "Unknown Error" };

        // Do the server confirmation communication
        try
        {
            // The name is URI-encoded so characters such as '@', '+' or '&' cannot break the query
            // string.
            MyHttpResponse response = HTTPUtils.doHTTPGetRequest("https://api.taxiservice.example/auth/sendPasswordReminder/?username=" + Uri.encode(username) + "&resetCode=true");

            Logger.LOG("status code for request password", "is " + response.getStatusCode());

            if (response.getStatusCode() == 200)
            {
                if(mUserName.contains("@"))
                {
                    message[0] = mContext.getString(R.string.retreivePasswordScreenMessageTitle);
                    message[1] =  mContext.getString(R.string.retreivePasswordScreenMessage1) + " " +
                            mContext.getString(R.string.email) + " " +
                            PlaceHolderString.getString(mContext.getResources(), R.string.retreivePasswordScreenMessage2_format);
                }
                else
                {
                    message[0] = mContext.getString(R.string.retreivePasswordScreenMessageTitle);
                    message[1] =  mContext.getString(R.string.retreivePasswordScreenMessage1) + " " +
                            mContext.getString(R.string.sms) + " " +
                            PlaceHolderString.getString(mContext.getResources(), R.string.retreivePasswordScreenMessage2_format);
                }
            }
            else if (response.getStatusCode() == 404)
            {
                // On 404 the shown message is the server's JSON "text" field, or an empty string
                // when the body is empty or lacks that field; a malformed body throws
                // JSONException, which falls through to the generic error below.
                String content = response.getContent();
                String contentShow = "";

                if((content != null) && (!content.equals("")))
                {
                    JSONObject json = new JSONObject(content);

                    if (json.has("text"))
                    {
                        contentShow = json.getString("text");
                    }
                }

                message[0] = mContext.getString(R.string.error);
                message[1] = contentShow;
            }
            else
            {
                message[0] = mContext.getString(R.string.error);
                message[1] = mContext.getString(R.string.retreivePasswordError);
            }
        }
        catch(UnknownHostException | SocketException e)
        {
            // Unreachable host or socket failures give the no-connection message and send no
            // system report.
            message[0] = mContext.getString(R.string.error);
            message[1] = mContext.getString(R.string.err_no_connection);
        }
        catch(Exception e)
        {
            // Any other failure is filed as a severe system report before the generic error text
            // is shown.
            new SystemReport(mContext, e, "LoginRegister", SystemReport.SEVERE);
            message[0] = mContext.getString(R.string.error);
            message[1] = mContext.getString(R.string.retreivePasswordError);
        }

        return message;
    }//end method requestPasswordASync

    // ################################### Request Password Async Task

    /**
     * This is a dummy object to contain the doing of request the password operation
     */
    private class DoRequestPasswordTask extends AsyncTask<Void, Integer, String[]>
    {
        /**
         * Created in onPreExecute on the UI thread and dismissed in onPostExecute.
         */
        MyProgressDialog myProgressDialog = null;

        @Override
        protected void onPreExecute()
        {
            myProgressDialog = new MyProgressDialog(mContext);
            myProgressDialog.showTitle(mContext.getResources().getString(R.string.waitWhileProcessing));
            myProgressDialog.showMessage(mContext.getResources().getString(R.string.pdg_request_password));
        }

        @Override
        protected String[] doInBackground(Void... username)
        {
            String[] ss;

            try
            {
                // The name comes from the field, not from the task's parameters.
                ss = requestPasswordASync(mUserName);
            }
            catch(Exception e)
            {
                new SystemReport(mContext, e, "LoginRegister", SystemReport.SEVERE);
                Logger.LOG("ERROR", e.toString());
                ss = new String[]{ mContext.getString(R.string.error), mContext.getString(R.string.retreivePasswordError) };
            }

            return ss;
        }

        @Override
        protected void onPostExecute(String[] message)
        {
            // Dismissal is guarded so that an exception here cannot stop the handler from being
            // notified below.
            try
            {
                myProgressDialog.dismiss();
            }
            catch(Exception e)
            {
                Logger.LOG("ERROR", e.toString());
            }

            // Success is decided only by comparing the title with the localized error string, so
            // the error title must stay equal to R.string.error.
            if (!message[0].equals(mContext.getString(R.string.error)))
            {
                //If the returned message is success then we show nicer dialog
                DialogUtils.showNonCancellableMessageDialog(mContext, message[0], message[1], new DialogResponseHandlerInterface()
                {

                    @Override
                    public void onConfirmationSelection(Object arg)
                    {
                        mResponseHandler.onNetworkCommandCompletedExecution(STATUS_SUCCESSFUL);
                    }

                    @Override
                    public void onCancellationSelection()
                    {
                        // Cancelling the dialog is reported as failure, without a message.
                        mResponseHandler.onNetworkCommandCompletedExecution(STATUS_FAILED);
                    }
                });
            }
            else
            {
                // Failures pass the message text along with the status; after a 404 without a
                // "text" field this text is empty.
                mResponseHandler.onNetworkCommandCompletedExecution(STATUS_FAILED, message[1]);
            }
        }
    }//end inner private class DoRequestPasswordTask

    // ################################### END Request Password Async Task
}
