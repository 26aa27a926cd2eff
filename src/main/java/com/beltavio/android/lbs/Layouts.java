/*
 * Gives code named int handles for layout resources, so activities and adapters can pass them to
 * setContentView or LayoutInflater.inflate. As with any static final int set from a literal, the
 * compiler inlines the number at each use, so a changed value reaches only classes that are
 * recompiled. If a value stops matching the ID the resource table gives its layout, inflation
 * loads another layout or throws Resources.NotFoundException. A findViewById inside that wrong
 * layout then returns null.
 */
package com.beltavio.android.lbs;

/**
 * Layout resource IDs under type byte 0x04, packed as 0x7f04EEEE. res/values/public.xml pins each
 * of them to the layout file of the same name, so setContentView and inflate find it.
 */
public final class Layouts {
    /**
     * The class holds only these constants and no state. Each value stands on its own, so adding,
     * removing or renaming a field never shifts the numbers of its neighbours.
     */
    public static final int about_ezm_screen_layout = 0x7f0400c5;
    public static final int add_database_method_chooser = 0x7f0400c6;
    public static final int app_progress = 0x7f0400c7;
    public static final int beltavio_appyourpassion_launch_splash = 0x7f0400c8;
    public static final int beltavio_lbs_app_launcher = 0x7f0400c9;
    public static final int category_bar = 0x7f0400ca;
    public static final int centered_text_icon_menu_row = 0x7f0400cb;
    public static final int db_details_layout = 0x7f0400cc;
    public static final int description_tab = 0x7f0400cd;
    public static final int emergency = 0x7f0400ce;
    public static final int filter_layout = 0x7f0400cf;
    public static final int form_field_binary_element_row = 0x7f0400d0;
    public static final int form_field_header_row = 0x7f0400d1;
    public static final int form_field_location_row = 0x7f0400d2;
    public static final int form_field_repetition_element_row = 0x7f0400d3;
    public static final int form_field_repetition_instance_row = 0x7f0400d4;
    public static final int form_field_subform_row = 0x7f0400d5;
    public static final int form_field_text_row = 0x7f0400d6;
    public static final int form_field_timepoint_row = 0x7f0400d7;
    public static final int form_list_row = 0x7f0400d8;
    public static final int form_send_info_row = 0x7f0400d9;
    public static final int form_space_layout = 0x7f0400da;
    public static final int forms_tab = 0x7f0400db;
    public static final int free_text_answer_row = 0x7f0400dc;
    public static final int full_map_layout = 0x7f0400dd;
    public static final int full_text_layout = 0x7f0400de;
    public static final int icon_text_launcher_gallery_item = 0x7f0400df;
    public static final int images_text_images_list_row = 0x7f0400e0;
    /**
     * This value breaks the rising run of the entries around it. The order here is by name only,
     * so nothing may assume the IDs are contiguous or sorted.
     */
    public static final int info_screen_layout = 0x7f040109;
    public static final int input_data_layout = 0x7f0400e1;
    public static final int input_text_layout = 0x7f0400e2;
    public static final int insurance_policy_erv_at = 0x7f0400e3;
    public static final int insurance_policy_erv_ch = 0x7f0400e4;
    public static final int insured_emergency = 0x7f0400e5;
    public static final int list_notification = 0x7f0400e6;
    public static final int main_lbs = 0x7f0400e7;
    public static final int main_menu_bar = 0x7f0400e8;
    public static final int mapping_answer_row = 0x7f0400e9;
    public static final int media_gallery = 0x7f0400ea;
    public static final int multiple_choice_answer_row = 0x7f0400eb;
    public static final int note_list_row = 0x7f0400ec;
    public static final int notes_tab = 0x7f0400ed;
    public static final int poi_button_add_to_my_list = 0x7f0400ee;
    public static final int poi_button_bar_base = 0x7f0400ef;
    public static final int poi_button_check_list = 0x7f0400f0;
    public static final int poi_details = 0x7f0400f1;
    public static final int poi_details_input_layout = 0x7f0400f2;
    public static final int poi_details_list_check_list_extra_row = 0x7f0400f3;
    public static final int poi_details_list_row = 0x7f0400f4;
    public static final int poi_form_input_layout = 0x7f0400f5;
    public static final int poi_gallery = 0x7f0400f6;
    public static final int poi_question_quiz_layout = 0x7f0400f7;
    public static final int question_list_row = 0x7f0400f8;
    public static final int question_solution = 0x7f0400f9;
    public static final int questions_tab = 0x7f0400fa;
    public static final int quick_menu_bar = 0x7f0400fb;
    public static final int search_layout = 0x7f0400fc;
    public static final int search_list_my_list_extra_row = 0x7f0400fd;
    public static final int search_list_row = 0x7f0400fe;
    public static final int search_list_row_selected = 0x7f0400ff;
    public static final int search_list_row_selected_base = 0x7f040100;
    public static final int selected_poi_details = 0x7f040101;
    public static final int selected_poi_details_base_check_list_extra_row = 0x7f040102;
    public static final int sheet_header = 0x7f040103;
    public static final int single_choice_answer_row = 0x7f040104;
    public static final int sliding_map_text_layout = 0x7f040105;
    public static final int splash_screen_layout_ezm = 0x7f040106;
    public static final int split_map_text_layout = 0x7f040107;
    public static final int text_icon_category_menu_row = 0x7f040108;
    /**
     * This is the lowest value in the class and is out of step with its neighbours. As with
     * info_screen_layout, treat each ID as a fixed pairing of name and number.
     */
    public static final int text_icon_menu_row = 0x7f0400b8;
}
