/*
 * Declares no fields or methods; it is an empty package-private type.
 */
package com.beltavio.android.backend.launchConfiguration;

class LaunchConfigurationClosure {
}
