/*
 * Empty abstract base type with no fields or methods.
 */
package com.mellabex.library.model;

public abstract class MellaBexModel {
}
