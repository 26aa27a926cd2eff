/*
 * Holds a single int constant, preferences, equal to 2131165184.
 */
package com.beltavio.resources;

public final class Xmls {
  public static final int preferences = 2131165184;
}
