/*
 * Keeps int identifiers for raw resources, four of them assigned in the static initializer rather
 * than at declaration.
 */
package com.beltavio.android.backend;

public final class RawResources {
    public static final int backend_configuration;

    public static final int beep = 2131230721;

    public static final int default_predefined_subapp_configuration;

    public static final int frontend_configuration;
    
    public static final int launcher_configuration_v2_0_0 = 2131230728;

    public static final int override_configuration;

    static {
        // Because these are assigned here rather than at declaration, they are not constant
        // expressions, so switch case labels cannot use them.
        backend_configuration = 2131230720;
        default_predefined_subapp_configuration = 2131230723;
        frontend_configuration = 2131230727;
        override_configuration = 2131230729;
    }
}
