/*
 * Sorts PoiForm objects by saved date, newest first, by comparing the second date against the
 * first; compare casts both arguments, so non-PoiForm elements throw ClassCastException.
 */
package com.beltavio.android.lbs.poi;

import java.util.Comparator;
import java.util.Date;

/** this is NOT an ancestor of SortingComparator */
public class FormDateComparator implements Comparator {
	@Override
	public int compare(Object poiForm1, Object poiForm2){
		return compareByDate((PoiForm)poiForm1, (PoiForm)poiForm2);
	}
	public int compareByDate(PoiForm form1, PoiForm form2){
		Date date1 = form1.getDateSaved();
		Date date2 = form2.getDateSaved();
		return date2.compareTo(date1); // latest first
	}
}
