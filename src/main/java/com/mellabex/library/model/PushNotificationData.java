package com.mellabex.library.model;

/**
 * A container to hold push notification data which is sent from the server.
 *
 */
public class PushNotificationData {

    // Message types that can be received from server
    public static final int MESSAGE_TYPE_ORDER_CONFIRMATION = 115;

    // Messge
    private String mMessage;

    // Message type (int)
    private int mMessageType;

    // Message notification reference string
    private String mMessageNotifRef;

    // Message should be acknowledged by customer
    private boolean mRequireAcknowledgement;

    // How long should message be displayed to customer
    private int mDisplayTime;

    // Sound to be played
    private String mSoundName;

    // Number of times to repeat the sound
    private int mSoundRepeat;

    // Booking id
    private int mBookingId;

    //Title of push message
    private String title;

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String msg) {
        this.mMessage = msg;
    }

    /**
     * Compare against MESSAGE_TYPE_ORDER_CONFIRMATION. Any other value is stored and returned as
     * given, and it is 0 until set.
     */
    public int getMessageType() {
        return mMessageType;
    }

    public void setMessageType(int type) {
        this.mMessageType = type;
    }

    public String getNotifRef() {
        return mMessageNotifRef;
    }

    public void setNotifRef(String ref) {
        this.mMessageNotifRef = ref;
    }

    /**
     * False until set.
     */
    public boolean requiresAcknowldegement() {
        return mRequireAcknowledgement;
    }

    public void setRequiresAcknowledgement(boolean is) {
        this.mRequireAcknowledgement = is;
    }

    /**
     * Stored as given with no unit enforced here, and 0 until set.
     */
    public int getDisplayTime() {
        return mDisplayTime;
    }

    public void setDisplayTime(int displayT) {
        this.mDisplayTime = displayT;
    }

    public String getSoundName() {
        return mSoundName;
    }

    public void setSoundName(String name) {
        this.mSoundName = name;
    }

    public int getSoundRepeat() {
        return mSoundRepeat;
    }

    /**
     * 0 until set, so no repeat is recorded unless the sender supplies one.
     */
    public void setSoundRepeat(int r) {
        this.mSoundRepeat = r;
    }

    public int getBookingId() {
        return mBookingId;
    }

    public void setBookingId(int id) {
        this.mBookingId = id;
    }

    /**
     * Null until set, the same as the message and the sound name.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
