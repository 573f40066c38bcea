package com.mellabex.library.data;

/**
 * Declares no fields or methods, so its instances carry no state.
 */
public class Country
{
}
