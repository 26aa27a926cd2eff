/*
 * Six int constants spanning 2131230720 to 2131230729; 2131230722 and 2131230724 to 2131230726
 * have no field.
 */
package com.beltavio.android.resources;

public final class Raw {
	public static final int backend_configuration = 2131230720;
	public static final int beep = 2131230721;
	public static final int default_predefined_subapp_configuration = 2131230723;
	public static final int frontend_configuration = 2131230727;
	public static final int launcher_configuration_v2_0_0 = 2131230728;
	public static final int override_configuration = 2131230729;

}
