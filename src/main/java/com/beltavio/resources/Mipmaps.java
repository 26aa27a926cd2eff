/*
 * Holds 13 int constants, 2130903040 to 2130903052, each one greater than the field before it in
 * name order; for example app_icon_beltavio is 2130903040 and spot_app_icon_passion is 2130903052.
 * There are no methods or state, and as compile-time constants the values are copied into the
 * classes that read them.
 */
package com.beltavio.resources;

public final class Mipmaps {
  public static final int app_icon_beltavio = 2130903040;
  
  public static final int app_icon_beltavio_96_xhdpi = 2130903041;
  
  public static final int app_icon_ezm_white = 2130903042;
  
  public static final int name_the_png__spot_app_icon = 2130903043;
  
  public static final int put_app_icon_hdpi_with_72_here = 2130903044;
  
  public static final int put_app_icon_ldpi_with_36_here = 2130903045;
  
  public static final int put_app_icon_mdpi_with_48_here = 2130903046;
  
  public static final int put_app_icon_nodpi_with_512_here = 2130903047;
  
  public static final int put_app_icon_xhdpi_with_96_here = 2130903048;
  
  public static final int put_app_icon_xxhdpi_with_144_here = 2130903049;
  
  public static final int spot_app_icon = 2130903050;
  
  public static final int spot_app_icon_beltavio = 2130903051;
  
  public static final int spot_app_icon_passion = 2130903052;
}
