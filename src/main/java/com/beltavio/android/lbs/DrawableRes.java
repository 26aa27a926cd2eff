/*
 * Gives code named int handles for drawable and launcher-icon resources, to pass wherever the
 * platform takes a resource ID, such as setImageResource or getDrawable. Each field is a
 * compile-time constant, so the compiler copies the number into every class that reads it. After a
 * value changes, those classes must be recompiled or they keep the old number. Each value has to
 * equal the ID the resource table gives that image; otherwise a lookup returns a different image
 * or throws Resources.NotFoundException.
 */
package com.beltavio.android.lbs;

/**
 * Drawable resource IDs, packed as 0x7fTTEEEE: type byte 0x02 for drawables and 0x03 for the
 * launcher icons kept as mipmaps. res/values/public.xml pins each of them to the image of the same
 * name.
 */
public final class DrawableRes {
    /**
     * Fields are sorted by name, not by value, so the numbers jump between neighbours. A new entry
     * must take a value no other field here uses, and it must match the ID the resource table
     * assigns to its image.
     */
    public static final int app_icon_ezm_white = 0x7f030002;
    public static final int button_background = 0x7f02006d;
    public static final int category_favorite = 0x7f0201ec;
    public static final int category_my_list = 0x7f0201ed;
    public static final int category_offers = 0x7f0201ee;
    public static final int category_show_all = 0x7f0201ef;
    public static final int correct = 0x7f0201f0;
    public static final int default_user_created_db_icon = 0x7f0201f1;
    public static final int go_down_arrow = 0x7f0201f2;
    public static final int go_to_previous_screen = 0x7f0201f3;
    public static final int go_to_screen = 0x7f0201f4;
    public static final int home = 0x7f0201f5;
    public static final int infoview_share_space_symbol = 0x7f0201f6;
    public static final int infoview_space_upload = 0x7f0201f7;
    public static final int infoview_take_note_symbol = 0x7f0201f8;
    public static final int insurance_policy_logo = 0x7f0201f9;
    /**
     * This run of values sits below the ones listed above it. Position in the class says nothing
     * about the ID; only the pairing of name and value matters.
     */
    public static final int loading = 0x7f020116;
    public static final int location_pin = 0x7f020118;
    public static final int location_pin_migros_orange = 0x7f020119;
    public static final int main_menu_close_app = 0x7f02011b;
    public static final int main_menu_google_maps = 0x7f02011c;
    public static final int main_menu_my_position = 0x7f02011e;
    public static final int main_menu_my_tours = 0x7f02011f;
    public static final int menu_quick_icon = 0x7f0201fa;
    public static final int play_media = 0x7f0201fb;
    public static final int play_sound = 0x7f0201fc;
    public static final int play_video = 0x7f0201fd;
    public static final int poi_action_add_to_favorites_symbol = 0x7f0201fe;
    public static final int poi_action_add_to_my_list_symbol = 0x7f0201ff;
    public static final int poi_action_poi_info_symbol = 0x7f020200;
    public static final int poi_action_remove_from_favorites_symbol = 0x7f020201;
    public static final int poi_action_remove_from_my_list_symbol = 0x7f020202;
    public static final int poi_description_symbol = 0x7f020203;
    public static final int question_mark = 0x7f020204;
    public static final int question_mark_gray = 0x7f020205;
    public static final int remove_from_favorites = 0x7f020206;
    public static final int remove_from_my_list = 0x7f020207;
    public static final int show_app_in_playstore = 0x7f020208;
    public static final int show_documents = 0x7f020209;
    public static final int show_documents_html_symbol = 0x7f02020a;
    public static final int show_documents_pdf_symbol = 0x7f02020b;
    public static final int show_documents_txt_symbol = 0x7f02020c;
    public static final int show_forms_info_symbol = 0x7f02020d;
    public static final int show_notes_info_symbol = 0x7f02020e;
    public static final int show_web_url = 0x7f02020f;
    public static final int show_wikipedia_url = 0x7f020210;
    public static final int spot_app_icon = 0x7f0201aa;
    public static final int wrong = 0x7f020211;
    public static final int zoom_all_content = 0x7f0201e8;
}
