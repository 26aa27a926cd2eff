/*
 * Holds one int constant, ua_selected_count, equal to 2131820544.
 */
package com.beltavio.resources;

public final class Plurals {
  public static final int ua_selected_count = 2131820544;
}
