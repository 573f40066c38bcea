/*
 * Fetches the app configuration from the server and wraps its three raw parameter sets
 * (functionality, colours, publisher) in typed objects built with the given context. It then
 * copies those objects onto the shared DynamicApplicationConfiguration singleton. A null fetch
 * result is raised as an Exception whose message is the localized error title string.
 */
package com.mellabex.library.dynamicAppConfigs;

import android.content.Context;

import com.mellabex.library.R;
import com.mellabex.library.model.dynamicAppConfigModels.ApplicationConfigurationParams;
import com.mellabex.library.model.dynamicAppConfigModels.ApplicationInstanceParams;
import com.mellabex.library.model.dynamicAppConfigModels.DynamicApplicationConfiguration;
import com.mellabex.library.model.dynamicAppConfigModels.PublisherParams;
import com.mellabex.library.utils.MellabexServerCommunications;

public class DynamicApplicationConfigurationUpdateCommand {
	
	public static void fetchDataFromServer(Context mContext) throws Exception {
		DynamicApplicationConfiguration mAppConfig = MellabexServerCommunications
				.getApplicationConfiguration();
		// This is checked before any wrapping, so on failure the singleton keeps its current
		// parameters.
		if (mAppConfig == null) {
			throw new Exception(mContext.getString(R.string.err_mellabex_title));
		}
		// functionality
		ApplicationConfigurationParams functioninalityConfig = new ApplicationConfigurationParams(
				mContext, mAppConfig.getApplicationConfigParameter());
		mAppConfig.setAppConfigParams(functioninalityConfig);

		// colour
		ApplicationInstanceParams colorConfig = new ApplicationInstanceParams(
				mContext, mAppConfig.getApplicationInstanceParameters());
		mAppConfig.setAppInstanceParams(colorConfig);
		
		// publisher
		PublisherParams publisherConfig = new PublisherParams(mContext,
				mAppConfig.getPublisherParameters());
		mAppConfig.setPublisherParams(publisherConfig);
		// This runs last, so the singleton changes only after all three wrappers were built; an
		// exception from any constructor propagates and leaves the earlier configuration in place.
		resetAppConfigurationData(mAppConfig);

	}
	
	/**
	 * Reset the App Configuration data which will be common across the
	 * application
	 * 
	 * @param mAppConfig the freshly fetched configuration
	 */
	private static void resetAppConfigurationData(
			DynamicApplicationConfiguration mAppConfig) {
		DynamicApplicationConfiguration.getInstance().setAppConfigParams(
				mAppConfig.getAppConfigParams());
		DynamicApplicationConfiguration.getInstance().setAppInstanceParams(
				mAppConfig.getAppInstanceParams());
		DynamicApplicationConfiguration.getInstance().setPublisherParams(
				mAppConfig.getPublisherParams());
	}
}
