/*
 * Hidden settings screen that first shows a password prompt and closes unless the entry matches
 * TOKEN. On a match it loads the preferences XML and wires click handlers. These handlers refresh
 * the push token, request a test push, or share the current dynamic configuration as plain text
 * through an ACTION_SEND chooser. Every share handler builds its text at click time from
 * DynamicApplicationConfiguration, so it reflects whatever configuration is loaded then.
 */
package com.mellabex.library.staticAppConfigs;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.mellabex.library.R;
import com.mellabex.library.model.Customer;
import com.mellabex.library.model.dynamicAppConfigModels.AppConfig;
import com.mellabex.library.model.dynamicAppConfigModels.ApplicationConfigurationParams;
import com.mellabex.library.model.dynamicAppConfigModels.ApplicationInstanceParams;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.model.dynamicAppConfigModels.PublisherParams;
import com.mellabex.library.push.UbiGCMClient;
import com.mellabex.library.utils.CommonUtils;
import com.mellabex.library.utils.MellabexServerCommunications;
import com.mellabex.library.viewsutils.dialogs.DialogResponseHandlerInterface;
import com.mellabex.library.viewsutils.dialogs.DialogUtils;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class AppPreferenceActivity extends PreferenceActivity {

	/**
	 * Compared with the entered text ignoring case.
	 */
	private static final String TOKEN = "YOUR_SETTINGS_PASSWORD";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The screen stays empty until the prompt returns. A cancelled prompt or a wrong entry
		// finishes the activity.
		DialogUtils.showPasswordPrompt(this, new DialogResponseHandlerInterface() {
			@Override
			public void onConfirmationSelection(Object selection) {
				String token = (String) selection;
				
				if (token != null && token.equalsIgnoreCase(TOKEN)) {
					// Must precede initialize, because findPreference returns null until the XML
					// has been added.
					addPreferencesFromResource(R.xml.preferences);
					initialize();
				} else {
					Toast.makeText(AppPreferenceActivity.this, "Incorrect", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			
			@Override
			public void onCancellationSelection() {
				finish();
			}
		});
	}
	
	private void initialize() {
		Preference apiKey = findPreference("applicationApiKey");
		// The summary shows only the first 15 characters of the key string.
		apiKey.setSummary(getString(R.string.api_key).substring(0, 15));
		
		// refresh push notification token
		Preference refreshToken = findPreference("applicationRefreshToken");
		refreshToken.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (!Customer.isLoggedIn()) {
					Toast.makeText(AppPreferenceActivity.this, "not logged in", Toast.LENGTH_SHORT).show();
				} else {
					// The token request runs off the UI thread. The "refreshed" toast appears at
					// once and does not wait for the request to complete.
					new Thread() {
						public void run() {
							UbiGCMClient.reQuestTokenAgain(AppPreferenceActivity.this);
						}
					}.start();
					
					Toast.makeText(AppPreferenceActivity.this, "refreshed", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});
		
		// test push notification
		Preference testPushToken = findPreference("applicationTestPush");
		testPushToken.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (!Customer.isLoggedIn()) {
					Toast.makeText(AppPreferenceActivity.this, "not logged in", Toast.LENGTH_SHORT).show();
				} else {
					String registrationId = CommonUtils.getNotificationRegistrationId();
					// The test push is requested only when a registration id is stored. The "push
					// requested" toast is shown in either case.
					if (registrationId != null && !registrationId.equalsIgnoreCase("")) {
						new Thread() {
							public void run() {
								MellabexServerCommunications.testPushNotification();
							}
						}.start();
					}
					
					Toast.makeText(AppPreferenceActivity.this, "push requested", Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});
		
		// feature configurations
		Preference appConfig = findPreference("applicationShowConfig");
		appConfig.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Returning true marks the click as handled, so no default preference action
				// follows.
				shareIntent(generateAppConfiguration());
				return true;
			}
		});
		
		Preference instanceConfig = findPreference("applicationInstanceConfig");
		instanceConfig.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				shareIntent(generateAppInstance());
				return true;
			}
		});
		
		Preference publisherParam = findPreference("applicationPublisherParam");
		publisherParam.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				shareIntent(generatePublisherParams());
				return true;
			}
		});
	}

	private String generatePublisherParams() {
		PublisherParams publisherParams = DynamicApplicationConfiguration.getInstance().getPublisherParams();
		ArrayList<AppConfig> appConfigParams = publisherParams.getPublisherParameters();
		return generateConfiguration("App Publisher Parameters", appConfigParams);
	}
	
	private String generateAppInstance() {
		ApplicationInstanceParams applicationInstanceParams = DynamicApplicationConfiguration.getInstance().getAppInstanceParams();
		// Unlike the other two, instance params are shared through their own toString, not
		// generateConfiguration.
		return applicationInstanceParams.toString();
	}
	
	private String generateAppConfiguration() {
		ApplicationConfigurationParams applicationConfigurationParams = DynamicApplicationConfiguration.getInstance().getAppConfigParams();
		ArrayList<AppConfig> appConfigParams = applicationConfigurationParams.getApplicationConfigParameter();

		return generateConfiguration("Main App Configuration", appConfigParams);
	}
	
	/**
	 * Produces the title, a blank line, then one "name = value" line per entry whose type is
	 * boolean, text or numeric, matched ignoring case. Other types are left out. For example,
	 * entries (flag, boolean, true) and (x, date) give "Title\n\nflag = true\n". An empty list
	 * gives just the title and two newlines.
	 */
	private String generateConfiguration(String title, ArrayList<AppConfig> appConfigParams) {
		StringBuilder configs = new StringBuilder();
		configs.append(title + "\n\n");
		
		if (appConfigParams.size() > 0) {
			for (AppConfig appConfig : appConfigParams) {
				if (appConfig.getValueType().equalsIgnoreCase("boolean")) {
					configs.append(appConfig.getName() + " = " + appConfig.isValueBoolean() + "\n");
				} else if (appConfig.getValueType().equalsIgnoreCase("text")) {
					configs.append(appConfig.getName() + " = " + appConfig.getValueText() + "\n");
				} else if (appConfig.getValueType().equalsIgnoreCase("numeric")) {
					configs.append(appConfig.getName() + " = " + appConfig.getValueNumeric() + "\n");
				}
			}
		}
		
		return configs.toString();
	}

	private void shareIntent(String content) {
		  // An implicit ACTION_SEND with type text/plain lets the user pick any app that accepts
		  // plain text.
		  Intent sendIntent = new Intent();
		  sendIntent.setAction(Intent.ACTION_SEND);
		  sendIntent.putExtra(Intent.EXTRA_TEXT, content);
		  sendIntent.setType("text/plain");
		  startActivity(sendIntent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		// The action bar Up button, enabled in onCreate, closes the screen instead of navigating
		// to a parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
}
