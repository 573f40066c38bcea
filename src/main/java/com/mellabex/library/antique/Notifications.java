package com.mellabex.library.antique;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.mellabex.library.R;
import com.mellabex.library.model.PlaceHolderString;
import com.mellabex.library.model.PushNotificationData;
import com.mellabex.library.receivers.C2DMReceiver;
import com.mellabex.library.utils.AsyncTaskExecutor;
import com.mellabex.library.utils.Logger;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

/**
 * Displays a pushed notification message in a simple alert dialog,
 * optionally playing the notification sound when the ringer is in normal mode.
 */
@Deprecated public class Notifications extends Activity
{
	public static final String MESSAGE = "message";
	public static final String PLAY_SOUND = "play_sound";
	private MediaPlayer mMP;
	private PushNotificationData mNotif;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// this activity shouldn't transition in or out because it should launch almost immediately
		getWindow().setWindowAnimations(0);
		setContentView(R.layout.notifications);

		Bundle data = getIntent().getExtras();

		// Sound defaults to on when the intent carries no extras.
		boolean playSound = true;

		// TODO : get rid of redundent intent data
		if (data != null)
		{
			mNotif = C2DMReceiver.extractNotificationFromPayload(data.getString(MESSAGE));
			playSound = data.getBoolean(PLAY_SOUND);
		}

		// build the UI
		initUI();

		// sounds only if a sound is specified in the notification & user opted play sound & non zero repeat
		if (playSound && mNotif != null && mNotif.getSoundName() != null && !mNotif.getSoundName().equals("") && mNotif.getSoundRepeat() > 0)
		{
			try
			{
				playSound();
			}
			catch (Exception e)
			{
				Logger.LOG("UbiC/Notifications", "onCreate(): " + e.toString());
			}
		}
	}

	private void initUI()
	{
		// With no message the screen finishes. If the notification itself is null, nothing is left
		// to schedule, so return before reading the display time.
		if (mNotif != null && mNotif.getMessage() != null)
		{
			showDialog(mNotif.getMessage());
		}
		else
		{
			finish();
			if (mNotif == null)
			{
				return;
			}
		}

		// auto close the screen if system specifies a displaytime interval
		if (mNotif.getDisplayTime() > 0)
		{
			// Display time is in seconds and postDelayed takes milliseconds, so 5 becomes 5000 ms.
			Handler h = new Handler();

			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					closeScreen();
				}
			};

			h.postDelayed(r, mNotif.getDisplayTime() * 1000);
		}
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;

		// Back closes the screen through closeScreen; any other key is reported as unhandled.
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				closeScreen();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}

	private void showDialog(String message)
	{
		setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);

		DialogUtils.showMessageDialog(this, PlaceHolderString.getString(getResources(), R.string.notif_title_format), message,
				new DialogResponseHandlerInterface()
				{
					@Override
					public void onConfirmationSelection(Object arg)
					{
						// stop sound
						try
						{
							// The catch covers a player that was never created because no sound
							// was started.
							mMP.stop();
							mMP.release();
						}
						catch (Exception e)
						{
							Logger.LOG("UbiC/Notifications", e.toString());
						}

						// Send acknowledgement request to the Server
						if (mNotif.requiresAcknowldegement())
						{
							// The notification reference is the only argument sent with the
							// acknowledgement.
							AsyncTaskExecutor.execute(new C2DMReceiver.SendAcknowledgementToServerTask(Notifications.this), new String[] { mNotif.getNotifRef() });
						}

						closeScreen();
					}

					@Override
					public void onCancellationSelection()
					{
						closeScreen();
					}
				});
	}

	private void closeScreen()
	{
		try
		{
			finish();
		}
		catch (Exception e)
		{
			// this should occur if the activity has already been closed
			Logger.LOG("UbiC/Notifications", "the activity has already been closed" + e.toString());
		}
	}

	private void playSound()
	{
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Sound plays only in normal ringer mode. Silent and vibrate skip it entirely, including
		// the stop timer.
		if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
		{
			// Typically if the user has sound enabled play the sound

			long soundLength = 0;

			try
			{
				int soundRef = getResources().getIdentifier(mNotif.getSoundName(), "raw", getPackageName());
				Logger.LOG("UbiC/Notifications", "soundRef is " + soundRef);

				// getIdentifier returns 0 when no raw resource has that name, so nothing plays and
				// no stop is scheduled.
				if (soundRef == 0)
				{
					return;
				}

				mMP = MediaPlayer.create(Notifications.this, soundRef);
				mMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(final MediaPlayer mp)
					{
						mp.release();
					}
				});
				mMP.setVolume(0.5f, 0.5f);
				// Looping repeats the sound until the timer below stops it.
				mMP.setLooping(true);
				mMP.start();
				soundLength = mMP.getDuration();
			}
			catch (IllegalStateException e1)
			{
				Logger.LOG("UbiC/Notifications", e1.toString());
			}

			// auto stop the sound after the number of repeats the system specifies
			Handler h = new Handler();

			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						mMP.stop();
						mMP.release();
					}
					catch (Exception e)
					{
						Logger.LOG("UbiC/Notifications", e.toString());
					}
				}
			};

			// Duration is in milliseconds, so 3 repeats of a 2000 ms sound stop after 6000 ms. If
			// creating the player failed, soundLength stays 0 and the stop runs at once.
			h.postDelayed(r, mNotif.getSoundRepeat() * soundLength);
		}
	}
}
