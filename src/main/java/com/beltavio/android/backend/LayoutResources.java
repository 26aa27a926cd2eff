/*
 * Maps layout names to int identifiers, mixing compile-time constants with three blank finals that
 * the static block assigns when the class is first initialized.
 */
package com.beltavio.android.backend;

public final class LayoutResources {
    public static final int app_terms_of_use_screen_layout;

    public static final int app_picker_list_item = 2130968608;
    public static final int bookmark_picker_list_item = 2130968611;
    public static final int capture = 2130968613;
    public static final int encode = 2130968635;

    public static final int expansion_file_downloader;

    public static final int search_book_contents = 2130968731;
    public static final int search_book_contents_header = 2130968732;
    public static final int search_book_contents_list_item = 2130968733;
    public static final int share = 2130968746;
    public static final int help = 2130968660;
    public static final int history_list_item = 2130968661;
    public static final int status_bar_ongoing_event_progress_bar = 2130968756;

    public static final int text_icon_menu_row;

    static {
        // Each of these three assignments must run exactly once or compilation fails; as blank
        // finals, readers fetch these values from this class at run time instead of an inlined
        // copy.
        app_terms_of_use_screen_layout = 2130968610;
        expansion_file_downloader = 2130968636;
        text_icon_menu_row = 2130968760;
    }
}
