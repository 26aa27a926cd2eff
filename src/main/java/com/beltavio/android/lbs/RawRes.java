/*
 * Holds nine raw resource ids between 2131230720 and 2131230729, declared out of value order. Like
 * the other constants in these classes, they are inlined into callers at compile time.
 */
package com.beltavio.android.lbs;

public final class RawRes {
    public static final int launcher_configuration_v2_0_0 = 2131230728;//@raw/launcher_configuration_v2_0_0


    public static final int beep = 2131230721;
    public static final int default_predefined_subapp_configuration = 2131230723;//@raw/default_predefined_subapp_configuration
    public static final int email_form_template_example = 2131230724;//@raw/email_form_template_example
    public static final int empty_user_db_template_h2_db = 2131230725;//@raw/empty_user_db_template_h2_db
    public static final int form_template_example = 2131230726;//@raw/form_template_example
    public static final int frontend_configuration = 2131230727;//@raw/frontend_configuration

    public static final int backend_configuration = 2131230720;//@raw/backend_configuration
    public static final int override_configuration = 2131230729;//@raw/override_configuration
}
