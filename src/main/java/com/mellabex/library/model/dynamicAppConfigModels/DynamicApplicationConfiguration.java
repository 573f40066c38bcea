package com.mellabex.library.model.dynamicAppConfigModels;

import android.content.Context;

import com.mellabex.library.MellabexLib;

import java.util.ArrayList;

/**
 * Class used to implement singleton pattern for managing dynamic application configurations.
 */
public class DynamicApplicationConfiguration {
    /**
     * Placeholders built without a context. The constructor replaces all three with models loaded
     * from storage.
     */
    private ApplicationConfigurationParams appConfigParams = new ApplicationConfigurationParams();
    private ApplicationInstanceParams appInstanceParams = new ApplicationInstanceParams();
    private PublisherParams publisherParams = new PublisherParams();

    /**
     * These lists are kept apart from the models. Setting them saves nothing and reloads no model.
     */
    private ArrayList<AppConfig> publisherParameters = new ArrayList<>();
    private ArrayList<AppConfig> applicationConfigParameters = new ArrayList<>();
    private ArrayList<AppConfig> applicationInstanceParameters = new ArrayList<>();
    /**
     * Stays null until setLastUpdatedDate is called.
     */
    private String lastUpdateDate;

    // Declare the instance as static.
    private static DynamicApplicationConfiguration mThisConfiguration = null;

    /**
     * Declare the constructor as private so that the user can not instantiate DynamicApplicationConfiguration class.
     */
    private DynamicApplicationConfiguration() {
        // Needs MellabexLib.app to be set before the first getInstance call.
        this.loadSavedDataFrom(MellabexLib.app);
    }

    /**
     * Gets a instance of DynamicApplicationConfiguration.
     *
     * @return The instance of DynamicApplicationConfiguration.
     */
    public static DynamicApplicationConfiguration getInstance() {
        // Create the single instance on first use.
        if (mThisConfiguration == null) {
            // Creating the instance loads all three models, which also writes CSS colours to
            // shared preferences.
            mThisConfiguration = new DynamicApplicationConfiguration();
        }
        return mThisConfiguration;
    }

    /**
     * Gets application config parameters model.
     *
     * @return The application config parameters model.
     */
    public ApplicationConfigurationParams getAppConfigParams() {
        return appConfigParams;
    }

    /**
     * Sets application config parameters model.
     *
     * @param appConfigParams Application config parameters model.
     */
    public void setAppConfigParams(ApplicationConfigurationParams appConfigParams) {
        // Replaces the model without committing or reloading it. The other model setters behave
        // the same way.
        this.appConfigParams = appConfigParams;
    }

    /**
     * Gets application instance parameters model.
     *
     * @return The application instance parameters model.
     */
    public ApplicationInstanceParams getAppInstanceParams() {
        return appInstanceParams;
    }

    /**
     * Sets application instance parameters model.
     *
     * @param appInstanceParams Application instance parameters model.
     */
    public void setAppInstanceParams(ApplicationInstanceParams appInstanceParams) {
        this.appInstanceParams = appInstanceParams;
    }

    /**
     * Gets publisher parameters model.
     *
     * @return The publisher parameters.
     */
    public PublisherParams getPublisherParams() {
        return publisherParams;
    }

    /**
     * Sets publisher parameters for the given publisher parameter.
     *
     * @param publisherParams Publisher parameter.
     */
    public void setPublisherParams(PublisherParams publisherParams) {
        this.publisherParams = publisherParams;
    }

    /**
     * Gets application configuration parameter.
     *
     * @return The application configuration parameters.
     */
    public ArrayList<AppConfig> getApplicationConfigParameter() {
        return applicationConfigParameters;
    }

    /**
     * Sets application configuration parameter.
     *
     * @param applicationConfigParameter ArrayList of app config.
     */
    public void setApplicationConfigParameter(ArrayList<AppConfig> applicationConfigParameter) {
        this.applicationConfigParameters = applicationConfigParameter;
    }

    /**
     * Gets application instance parameters.
     *
     * @return The application instance parameters.
     */
    public ArrayList<AppConfig> getApplicationInstanceParameters() {
        return applicationInstanceParameters;
    }

    /**
     * Sets application instance parameters.
     *
     * @param applicationInstanceParameters ArrayList of app config.
     */
    public void setApplicationInstanceParameters(ArrayList<AppConfig> applicationInstanceParameters) {
        this.applicationInstanceParameters = applicationInstanceParameters;
    }

    /**
     * Gets publisher parameters.
     *
     * @return The publisher parameters.
     */
    public ArrayList<AppConfig> getPublisherParameters() {
        return publisherParameters;
    }

    /**
     * Sets publisher parameters.
     *
     * @param publisherParameters ArrayList of publisher parameters.
     */
    public void setPublisherParameters(ArrayList<AppConfig> publisherParameters) {
        this.publisherParameters = publisherParameters;
    }

    /**
     * Gets last updated date.
     *
     * @return The last updated date.
     */
    public String getLastUpdatedDate() {
        return lastUpdateDate;
    }

    /**
     * Sets last updated date.
     *
     * @param lastUpdateDate Last updated date.
     */
    public void setLastUpdatedDate(String lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    /**
     * Loads saved data for the three models.
     *
     * @param context Current context.
     */
    public void loadSavedDataFrom(Context context) {
        // Models built from a context only reload, and nothing is committed here. Building the
        // instance params runs processCssColours as part of its reload.
        this.setAppConfigParams(new ApplicationConfigurationParams(context));
        this.setAppInstanceParams(new ApplicationInstanceParams(context));
        this.setPublisherParams(new PublisherParams(context));
    }

}
