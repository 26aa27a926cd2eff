/*
 * Mirrors dimension resource ids from R, one public static final int per entry, each copied from
 * the R.dimen field of the same name. Only ids live here; turning one into pixels happens wherever
 * it is resolved against resources, not in this class. A field is a compile-time constant only
 * when its R counterpart is one.
 */
package com.beltavio.android.backend;

/**
 * Dimension resource ids.
 */
public final class DimenResources {

	public static final int top_bar_icon_padding = R.dimen.top_bar_icon_padding;
	public static final int standard_padding = R.dimen.standard_padding;
	/**
	 * Widths and heights are separate ids for the badge, image button, icon, product icon and
	 * small icon, so a caller that sizes one of these reads both fields.
	 */
	public static final int badge_icon_width = R.dimen.badge_icon_width;
	public static final int badge_icon_height = R.dimen.badge_icon_height;
	public static final int poi_action_bar_icon_margin = R.dimen.poi_action_bar_icon_margin;
	public static final int badge_icon_margin = R.dimen.badge_icon_margin;
	public static final int image_btn_icon_width = R.dimen.image_btn_icon_width;
	public static final int image_btn_icon_height = R.dimen.image_btn_icon_height;
	public static final int full_text_right_btn_width = R.dimen.full_text_right_btn_width;
	public static final int flow_gallery_height = R.dimen.flow_gallery_height;
	public static final int flow_gallery_left_right_btn_width = R.dimen.flow_gallery_left_right_btn_width;
	public static final int flow_gallery_visual_edge_indicator = R.dimen.flow_gallery_visual_edge_indicator;
	public static final int poi_detail_corner_radius = R.dimen.poi_detail_corner_radius;
	public static final int poi_thumbnail_background_corner_radius = R.dimen.poi_thumbnail_background_corner_radius;
	public static final int icon_width = R.dimen.icon_width;
	public static final int product_icon_width = R.dimen.product_icon_width;
	public static final int icon_height = R.dimen.icon_height;
	public static final int product_icon_height = R.dimen.product_icon_height;
	public static final int poi_detail_padding = R.dimen.poi_detail_padding;
	public static final int half_padding = R.dimen.half_padding;
	public static final int poi_detail_product_icon_margin = R.dimen.poi_detail_product_icon_margin;
	/**
	 * This entry is copied like every other; nothing in this class adjusts or computes it.
	 */
	public static final int poi_detail_height_to_be_adjusted_manually = R.dimen.poi_detail_height_to_be_adjusted_manually;
	public static final int small_icon_width = R.dimen.small_icon_width;
	public static final int small_icon_height = R.dimen.small_icon_height;
}
