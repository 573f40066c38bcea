package com.mellabex.library.model.dynamicAppConfigModels;

/**
 * One configuration entry from the server, parsed by Gson. valueType ("boolean", "text" or
 * "numeric") says which of the value fields holds the value.
 */
public class AppConfig {
    private String name;
    private String valueType;
    private boolean valueBoolean;
    private String valueText;
    private double valueNumeric;

    public String getName() {
        return name;
    }

    public String getValueType() {
        return valueType;
    }

    public boolean isValueBoolean() {
        return valueBoolean;
    }

    public String getValueText() {
        return valueText;
    }

    public double getValueNumeric() {
        return valueNumeric;
    }
}
