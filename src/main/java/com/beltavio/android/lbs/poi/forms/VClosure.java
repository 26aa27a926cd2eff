/*
 * Declares an empty package-private class with no members.
 */
package com.beltavio.android.lbs.poi.forms;

class VClosure {}
