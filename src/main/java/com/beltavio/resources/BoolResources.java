/*
 * Holds integer identifiers for boolean resources as static final constants, so code that uses
 * them copies the values in at compile time and must be recompiled if they change.
 */
package com.beltavio.resources;

public final class BoolResources {
    /**
     * Values rise by one per line from this first entry, down to the last.
     */
    public static final int abc_action_bar_embed_tabs = 2131492864;
    public static final int abc_allow_stacked_button_bar = 2131492865;
    public static final int abc_config_actionMenuItemAllCaps = 2131492866;
    public static final int abc_config_closeDialogWhenTouchOutside = 2131492867;
    public static final int abc_config_showMenuShortcutsWhenKeyboardPresent = 2131492868;
    public static final int urbanAirshipPushInProduction = 2131492869;
}
