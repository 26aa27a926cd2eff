/*
 * Holds view and message ids as int constants. Unlike the other resource mirrors, the values are
 * integer literals rather than reads from R, so a value here changes only when its literal is
 * edited. Fields initialised inline are compile-time constants and are inlined into any class that
 * uses them. The blank finals assigned in the static block are not constants: they are read at run
 * time and cannot serve as switch case labels.
 */
package com.beltavio.android.backend;

public final class IdResources {
    /**
     * Each field in this block is a constant, so an edited literal reaches other classes only
     * after they are recompiled, because the old value was copied into them.
     */
    public static final int adjust_height = 2131755068;
    public static final int adjust_width = 2131755069;
    public static final int appIcon = 2131755163;
    public static final int app_picker_list_item_icon = 2131755174;
    public static final int app_picker_list_item_label = 2131755175;
    public static final int auto = 2131755063;
    public static final int barcode_image_view = 2131755197;
    public static final int bookmark_title = 2131755191;
    public static final int bookmark_url = 2131755192;
    public static final int buttonRow = 2131755282;
    public static final int confirmButtons = 2131755186;
    public static final int contents_supplement_text_view = 2131755204;
    public static final int contents_text_view = 2131755203;
    public static final int dark = 2131755081;
    public static final int decode = 2131755012;
    public static final int decode_failed = 2131755013;
    public static final int decode_succeeded = 2131755014;
    public static final int description = 2131755798;
    public static final int format_text_view = 2131755198;
    public static final int help_contents = 2131755425;
    public static final int history_detail = 2131755427;
    public static final int history_title = 2131755426;
    public static final int icon_only = 2131755078;
    public static final int image_view = 2131755270;
    public static final int launch_product_query = 2131755016;
    public static final int light = 2131755082;
    public static final int loadingProgress = 2131755181;
    public static final int menu_encode = 2131755853;
    public static final int menu_help = 2131755852;
    public static final int menu_history = 2131755850;
    public static final int menu_history_clear_text = 2131755855;
    public static final int menu_history_send = 2131755854;
    public static final int menu_settings = 2131755851;
    public static final int menu_share = 2131755849;
    public static final int meta_text_view = 2131755202;
    public static final int meta_text_view_label = 2131755201;
    public static final int none = 2131755034;
    public static final int notificationLayout = 2131755793;
    public static final int page_number_view = 2131755716;
    public static final int preview_view = 2131755194;
    public static final int progress_bar = 2131755797;
    public static final int progress_bar_frame = 2131755796;
    public static final int progress_text = 2131755794;
    public static final int query_button = 2131755714;
    public static final int query_text_view = 2131755713;
    public static final int quit = 2131755021;
    public static final int restart_preview = 2131755022;
    public static final int result_button_view = 2131755205;
    public static final int result_list_view = 2131755715;
    public static final int result_view = 2131755196;
    public static final int return_scan_result = 2131755023;
    public static final int share_app_button = 2131755766;
    public static final int share_bookmark_button = 2131755767;
    public static final int share_clipboard_button = 2131755769;
    public static final int share_contact_button = 2131755768;
    public static final int share_text_view = 2131755770;
    public static final int snippet_view = 2131755717;
    public static final int standard = 2131755079;
    public static final int status_view = 2131755206;
    public static final int time_remaining = 2131755795;
    public static final int time_text_view = 2131755200;
    public static final int title = 2131755027;
    public static final int type_text_view = 2131755199;
    public static final int viewfinder_view = 2131755195;
    public static final int wide = 2131755080;

    /**
     * Fields declared without an initializer are blank finals. Java requires each to be assigned
     * exactly once in the static block below, so adding one here without an assignment there fails
     * to compile.
     */
    public static final int acceptTermsOfUseButton;
    public static final int approveCellular;
    public static final int cancelButton;
    public static final int declineTermsOfUseButton;
    public static final int downloaderDashboard;
    public static final int menuEntryIcon;
    public static final int menuEntryIconBackground;
    public static final int menuEntryName;
    public static final int pauseButton;
    public static final int progressAsFraction;
    public static final int progressAsPercentage;
    public static final int progressAverageSpeed;
    public static final int progressBar;
    public static final int progressTimeRemaining;
    public static final int resumeOverCellular;
    public static final int statusText;
    /**
     * termsHeadline and termsHeadlineIcon are initialised inline and are therefore constants.
     * termsHeadlineText next to them is assigned in the static block and is not, so only the first
     * two can appear as case labels in a switch.
     */
    public static final int termsHeadline = 2131755183;
    public static final int termsHeadlineIcon = 2131755184;
    public static final int termsHeadlineText;
    public static final int termsOfUseLayout;
    public static final int termsOfUseWebview;
    public static final int termsScrollView;
    /**
     * textPausedParagraph1 and textPausedParagraph2 are likewise inline constants inside the
     * otherwise blank-final group.
     */
    public static final int textPausedParagraph1 = 2131755280;
    public static final int textPausedParagraph2 = 2131755281;
    public static final int wifiSettingsButton;

    static {
        // These assignments run once, when the class is first initialised. Reading one of these
        // non-constant fields from another class triggers that initialisation first, so readers
        // see the assigned value rather than the default zero.
        acceptTermsOfUseButton = 2131755187;
        approveCellular = 2131755279;
        cancelButton = 2131755193;
        declineTermsOfUseButton = 2131755188;
        downloaderDashboard = 2131755272;
        menuEntryIcon = 2131755432;
        menuEntryIconBackground = 2131755431;
        menuEntryName = 2131755433;
        pauseButton = 2131755278;
        progressAsFraction = 2131755273;
        progressAsPercentage = 2131755274;
        progressAverageSpeed = 2131755276;
        progressBar = 2131755275;
        progressTimeRemaining = 2131755277;
        resumeOverCellular = 2131755283;
        statusText = 2131755271;
        termsHeadlineText = 2131755185;
        termsOfUseLayout = 2131755182;
        termsOfUseWebview = 2131755190;
        termsScrollView = 2131755189;
        wifiSettingsButton = 2131755284;
    }
}
