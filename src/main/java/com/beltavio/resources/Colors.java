/*
 * Holds 183 named int constants and nothing else; code elsewhere reads them as Colors.<name>, and
 * there is no method to call and no mutable state to share. Their values are all distinct and
 * together fill every number from 2131558400 to 2131558582. That span overlaps none of the spans
 * used by Dimens, Ids, Integers, Mipmaps, Plurals, Raws or Xmls in this package. Fields are listed
 * in name order, but values follow that order only in two runs, with a handful of names placed at
 * either end of the span, so each value must be read from its field rather than counted from its
 * position.
 */
package com.beltavio.resources;

/**
 * Being final with no declared constructor, the class gets Java's default public no-argument
 * constructor, yet an instance holds nothing of its own because every member is static. Each field
 * is a compile-time constant, so javac copies its literal into any class that reads it, and a
 * changed value reaches a caller only once that caller is recompiled.
 */
public final class Colors {
  /**
   * The first name in order holds 2131558558: names beginning abc_ take 2131558558 through
   * 2131558577, above the main run, except abc_input_method_navigation_guard and the three
   * abc_search_url_text_ state variants, which sit at the low end.
   */
  public static final int abc_background_cache_hint_selector_material_dark = 2131558558;
  
  public static final int abc_background_cache_hint_selector_material_light = 2131558559;
  
  public static final int abc_btn_colored_borderless_text_material = 2131558560;
  
  public static final int abc_color_highlight_material = 2131558561;
  
  public static final int abc_hint_foreground_material_dark = 2131558562;
  
  public static final int abc_hint_foreground_material_light = 2131558563;
  
  /**
   * 2131558403 is among the four lowest values (2131558400 to 2131558403), far below its abc_
   * neighbours at 2131558558 and up, so the gap between adjacent lines is not a fixed step.
   */
  public static final int abc_input_method_navigation_guard = 2131558403;
  
  public static final int abc_primary_text_disable_only_material_dark = 2131558564;
  
  public static final int abc_primary_text_disable_only_material_light = 2131558565;
  
  public static final int abc_primary_text_material_dark = 2131558566;
  
  public static final int abc_primary_text_material_light = 2131558567;
  
  /**
   * abc_search_url_text holds 2131558568 while the _normal, _pressed and _selected variants below
   * it hold 2131558404 to 2131558406; related names are not numerically related, and no value can
   * be derived from another by arithmetic.
   */
  public static final int abc_search_url_text = 2131558568;
  
  public static final int abc_search_url_text_normal = 2131558404;
  
  public static final int abc_search_url_text_pressed = 2131558405;
  
  public static final int abc_search_url_text_selected = 2131558406;
  
  public static final int abc_secondary_text_material_dark = 2131558569;
  
  public static final int abc_secondary_text_material_light = 2131558570;
  
  public static final int abc_tint_btn_checkable = 2131558571;
  
  public static final int abc_tint_default = 2131558572;
  
  public static final int abc_tint_edittext = 2131558573;
  
  public static final int abc_tint_seek_thumb = 2131558574;
  
  public static final int abc_tint_spinner = 2131558575;
  
  public static final int abc_tint_switch_thumb = 2131558576;
  
  public static final int abc_tint_switch_track = 2131558577;
  
  /**
   * From here the values climb by exactly one per field in name order, 2131558407 here up to
   * 2131558557 at yellow, skipping only the fields whose values sit at either end of the span; for
   * example aioGreen is 2131558409 and black is 2131558427.
   */
  public static final int accent_material_dark = 2131558407;
  
  public static final int accent_material_light = 2131558408;
  
  public static final int aioGreen = 2131558409;
  
  public static final int aioGreenTransparentDark = 2131558410;
  
  public static final int aioGreenTransparentLight = 2131558411;
  
  public static final int aioGreenTransparentMiddle = 2131558412;
  
  public static final int appLauncherContentBackground = 2131558413;
  
  public static final int appLauncherContentFontColor = 2131558414;
  
  public static final int appLauncherSectionSeparatorColor = 2131558415;
  
  public static final int appLauncherTitleBackground = 2131558416;
  
  public static final int appLauncherTitleFontColor = 2131558417;
  
  public static final int appYourPassionGreen = 2131558418;
  
  public static final int app_color_poi_navi_symbols = 2131558419;
  
  public static final int app_color_primary = 2131558420;
  
  public static final int app_color_secondary = 2131558421;
  
  public static final int app_color_transparent_primary = 2131558422;
  
  public static final int background_floating_material_dark = 2131558423;
  
  public static final int background_floating_material_light = 2131558424;
  
  public static final int background_material_dark = 2131558425;
  
  public static final int background_material_light = 2131558426;
  
  /**
   * A caller writing Colors.black gets the literal 2131558427 baked into its own compiled class,
   * so editing the number here while leaving that caller unbuilt leaves it on 2131558427.
   */
  public static final int black = 2131558427;
  
  public static final int bright_foreground_disabled_material_dark = 2131558428;
  
  public static final int bright_foreground_disabled_material_light = 2131558429;
  
  public static final int bright_foreground_inverse_material_dark = 2131558430;
  
  public static final int bright_foreground_inverse_material_light = 2131558431;
  
  public static final int bright_foreground_material_dark = 2131558432;
  
  public static final int bright_foreground_material_light = 2131558433;
  
  public static final int button_material_dark = 2131558434;
  
  public static final int button_material_light = 2131558435;
  
  public static final int cardview_dark_background = 2131558436;
  
  public static final int cardview_light_background = 2131558437;
  
  public static final int cardview_shadow_end_color = 2131558438;
  
  public static final int cardview_shadow_start_color = 2131558439;
  
  public static final int chameleon_primary = 2131558440;
  
  public static final int chameleon_secondary = 2131558441;
  
  public static final int chameleon_transparent_primary = 2131558442;
  
  public static final int com_facebook_blue = 2131558443;
  
  public static final int com_facebook_loginview_text_color = 2131558444;
  
  public static final int com_facebook_picker_search_bar_background = 2131558445;
  
  public static final int com_facebook_picker_search_bar_text = 2131558446;
  
  public static final int com_facebook_usersettingsfragment_connected_shadow_color = 2131558447;
  
  public static final int com_facebook_usersettingsfragment_connected_text_color = 2131558448;
  
  public static final int com_facebook_usersettingsfragment_not_connected_text_color = 2131558449;
  
  /**
   * This name holds 2131558578 near the top of the span, whereas its _default, _disabled, _focused
   * and _pressed siblings hold 2131558450 to 2131558453 in the main run.
   */
  public static final int common_google_signin_btn_text_dark = 2131558578;
  
  public static final int common_google_signin_btn_text_dark_default = 2131558450;
  
  public static final int common_google_signin_btn_text_dark_disabled = 2131558451;
  
  public static final int common_google_signin_btn_text_dark_focused = 2131558452;
  
  public static final int common_google_signin_btn_text_dark_pressed = 2131558453;
  
  public static final int common_google_signin_btn_text_light = 2131558579;
  
  public static final int common_google_signin_btn_text_light_default = 2131558454;
  
  public static final int common_google_signin_btn_text_light_disabled = 2131558455;
  
  public static final int common_google_signin_btn_text_light_focused = 2131558456;
  
  public static final int common_google_signin_btn_text_light_pressed = 2131558457;
  
  /**
   * 2131558580 is third from the top; the three largest values belong to this field and the two
   * switch_thumb_material_ fields.
   */
  public static final int common_google_signin_btn_tint = 2131558580;
  
  public static final int contents_text = 2131558458;
  
  public static final int correctGreen = 2131558459;
  
  public static final int dim_foreground_disabled_material_dark = 2131558460;
  
  public static final int dim_foreground_disabled_material_light = 2131558461;
  
  public static final int dim_foreground_material_dark = 2131558462;
  
  public static final int dim_foreground_material_light = 2131558463;
  
  public static final int encode_view = 2131558464;
  
  public static final int foreground_material_dark = 2131558465;
  
  public static final int foreground_material_light = 2131558466;
  
  public static final int gray = 2131558467;
  
  public static final int green = 2131558468;
  
  public static final int green_primary = 2131558469;
  
  public static final int green_secondary = 2131558470;
  
  public static final int green_transparent_primary = 2131558471;
  
  public static final int highlighted_text_material_dark = 2131558472;
  
  public static final int highlighted_text_material_light = 2131558473;
  
  public static final int imageswitcher_background_color = 2131558474;
  
  public static final int indicator_color = 2131558475;
  
  public static final int light_gray = 2131558476;
  
  public static final int light_salmon_red = 2131558477;
  
  public static final int lime_primary = 2131558478;
  
  public static final int lime_secondary = 2131558479;
  
  public static final int lime_transparent_primary = 2131558480;
  
  public static final int list_background = 2131558481;
  
  public static final int list_background_pressed = 2131558482;
  
  public static final int map_buttons_background = 2131558483;
  
  public static final int material_blue_grey_800 = 2131558484;
  
  public static final int material_blue_grey_900 = 2131558485;
  
  public static final int material_blue_grey_950 = 2131558486;
  
  public static final int material_deep_teal_200 = 2131558487;
  
  public static final int material_deep_teal_500 = 2131558488;
  
  public static final int material_grey_100 = 2131558489;
  
  public static final int material_grey_300 = 2131558490;
  
  public static final int material_grey_50 = 2131558491;
  
  public static final int material_grey_600 = 2131558492;
  
  public static final int material_grey_800 = 2131558493;
  
  public static final int material_grey_850 = 2131558494;
  
  public static final int material_grey_900 = 2131558495;
  
  public static final int medium_gray = 2131558496;
  
  public static final int notice_color = 2131558497;
  
  /**
   * This field sits at 2131558402, while the next name, notification_color, takes 2131558498 from
   * the main run.
   */
  public static final int notification_action_color_filter = 2131558402;
  
  public static final int notification_color = 2131558498;
  
  public static final int notification_icon_bg_color = 2131558499;
  
  public static final int notification_material_background_media_default_color = 2131558500;
  
  public static final int orange_primary = 2131558501;
  
  public static final int orange_secondary = 2131558502;
  
  public static final int orange_transparent_primary = 2131558503;
  
  public static final int place_autocomplete_prediction_primary_text = 2131558504;
  
  public static final int place_autocomplete_prediction_primary_text_highlight = 2131558505;
  
  public static final int place_autocomplete_prediction_secondary_text = 2131558506;
  
  public static final int place_autocomplete_search_hint = 2131558507;
  
  public static final int place_autocomplete_search_text = 2131558508;
  
  public static final int place_autocomplete_separator = 2131558509;
  
  public static final int plan_background_color = 2131558510;
  
  public static final int poi_detail_color = 2131558511;
  
  public static final int poi_detail_color_gradient = 2131558512;
  
  public static final int possible_result_points = 2131558513;
  
  public static final int pressed_gray = 2131558514;
  
  public static final int primary_dark_material_dark = 2131558515;
  
  public static final int primary_dark_material_light = 2131558516;
  
  public static final int primary_material_dark = 2131558517;
  
  public static final int primary_material_light = 2131558518;
  
  public static final int primary_text_default_material_dark = 2131558519;
  
  public static final int primary_text_default_material_light = 2131558520;
  
  public static final int primary_text_disabled_material_dark = 2131558521;
  
  public static final int primary_text_disabled_material_light = 2131558522;
  
  /**
   * Because these fields are constant expressions, code may use them as switch case labels; since
   * every value here differs, a switch listing red (2131558523) together with any other Colors
   * field compiles, whereas two fields sharing one value would make such a switch fail to compile.
   */
  public static final int red = 2131558523;
  
  public static final int result_minor_text = 2131558524;
  
  public static final int result_points = 2131558525;
  
  public static final int result_text = 2131558526;
  
  public static final int result_view = 2131558527;
  
  public static final int ripple_material_dark = 2131558528;
  
  public static final int ripple_material_light = 2131558529;
  
  public static final int route_track_color = 2131558530;
  
  public static final int secondary_text_default_material_dark = 2131558531;
  
  public static final int secondary_text_default_material_light = 2131558532;
  
  public static final int secondary_text_disabled_material_dark = 2131558533;
  
  public static final int secondary_text_disabled_material_light = 2131558534;
  
  public static final int selected_area = 2131558535;
  
  public static final int semi_transparent_white = 2131558536;
  
  public static final int set_sensor_gui_color = 2131558537;
  
  public static final int shadow_color = 2131558538;
  
  public static final int silver = 2131558539;
  
  public static final int status_text = 2131558540;
  
  public static final int switch_thumb_disabled_material_dark = 2131558541;
  
  public static final int switch_thumb_disabled_material_light = 2131558542;
  
  /**
   * 2131558581 here and 2131558582 for the light variant are the two largest values, while the
   * _disabled_ and _normal_ variants around them hold 2131558541 to 2131558544.
   */
  public static final int switch_thumb_material_dark = 2131558581;
  
  public static final int switch_thumb_material_light = 2131558582;
  
  public static final int switch_thumb_normal_material_dark = 2131558543;
  
  public static final int switch_thumb_normal_material_light = 2131558544;
  
  public static final int transparent = 2131558545;
  
  public static final int transparent_dark_gray = 2131558546;
  
  public static final int transparent_gray = 2131558547;
  
  public static final int transparent_light_gray = 2131558548;
  
  public static final int transparent_red = 2131558549;
  
  public static final int transparent_route_track_color = 2131558550;
  
  public static final int transparent_white = 2131558551;
  
  /**
   * ua_iam_primary holds 2131558400, the smallest value, and ua_iam_secondary holds 2131558401;
   * both sit far below urban_airship_blue at 2131558552 despite sorting just before it.
   */
  public static final int ua_iam_primary = 2131558400;
  
  public static final int ua_iam_secondary = 2131558401;
  
  public static final int urban_airship_blue = 2131558552;
  
  public static final int viewfinder_laser = 2131558553;
  
  public static final int viewfinder_mask = 2131558554;
  
  public static final int white = 2131558555;
  
  public static final int wrongRed = 2131558556;
  
  /**
   * yellow ends the name order at 2131558557 but is not the largest value, which is 2131558582;
   * since every number from 2131558400 to 2131558582 is already taken, a new field given any
   * number inside that span would duplicate an existing one.
   */
  public static final int yellow = 2131558557;
}
