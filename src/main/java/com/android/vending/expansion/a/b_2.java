/*
 * Declares a final class with no fields, methods or constructors.
 */
package com.android.vending.expansion.a;

public final class b_2 {}
