/*
 * Declares an empty public class that holds no state or behaviour.
 */
package com.mellabex.library.booking.search;

public class SearchCategoryResultsAdapter {
}
