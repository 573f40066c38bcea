package com.mellabex.library.model;

/**
 * A country of the country lists: its server id, name, ISO short code and dialling prefix
 * (without "+").
 */
public class Country
{
    private int country_id;
    private String country_name;
    private String country_code;
    private String countryphoneprefix;

    public Country(int country_id, String country_name, String country_code, String countryphoneprefix)
    {
        this.country_id = country_id;
        this.country_name = country_name;
        this.country_code = country_code;
        this.countryphoneprefix = countryphoneprefix;
    }

    public int getCountry_id()
    {
        return country_id;
    }

    public String getCountry_name()
    {
        return country_name;
    }

    public String getCountry_code()
    {
        return country_code;
    }

    public String getCountryphoneprefix()
    {
        return countryphoneprefix;
    }
}
