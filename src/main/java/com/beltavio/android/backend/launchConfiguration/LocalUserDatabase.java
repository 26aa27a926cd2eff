/*
 * A database item with no extra fields, selected by the localUserDatabase element name.
 */
package com.beltavio.android.backend.launchConfiguration;

import org.simpleframework.xml.Root;

@Root(name = "localUserDatabase")
public class LocalUserDatabase extends DatabaseEntry {

}
