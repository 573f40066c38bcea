/*
 * Declares an empty public view class with no fields, constructors or methods.
 */
package com.mellabex.library.booking.views;

public class CategoryLocationOverlay  {
}
