package com.mellabex.library.model.dynamicAppConfigModels;

import android.content.Context;

/**
 * Interface for model classes which read and write saved configuration data.
 */
public interface AppConfigInterface {

    /**
     * Refreshes model fields from stored configuration.
     */
    void reloadAllData(Context context);

    /**
     * Writes the model's own values to storage.
     */
    void commitAllData(Context context);
}
