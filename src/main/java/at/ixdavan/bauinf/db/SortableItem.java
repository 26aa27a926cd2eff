/*
 * Holds an id, name, code and optional date for sorting by name; giving a non-null date through
 * the four-argument constructor turns the order from ascending to descending.
 */
package at.ixdavan.bauinf.db;

import java.util.Date;

/**
 * Used to contain items for sorting
 */
public class SortableItem implements Comparable<Object>{
	
	private int id;
	private String name;
	private String code;
	private Date date = null;
	
	/* sorts list by name ascending
	 */
	public SortableItem(int id, String name, String code) {
		this.id = id;
		this.name = name;
		this.code = code;;
	}

	/* sorts list by name descending
	 */
	public SortableItem(int id, String name, Date date, String code) {
		this.date = date;
		this.id = id;
		this.name = name;
		this.code = code;
	}

	public Integer getId() {
		return this.id;
	}
	
	public String getCode() {
		return this.code;
	}
	
	public String getCodeText() {
		return code;
	}
	
	public String toString() {
		return this.name;
	}

	@Override
	public int compareTo(Object item2) {
		String t2Name = ((SortableItem)item2).name;
		// Only this item's date is checked, and the date value itself is never compared; for names
		// b and a the result is 1 without a date and -1 with one.
		if(date == null) {
			if (this.name == t2Name || this.name.equals(t2Name)) {
				return 0;
			} else {
				return this.name.compareTo(t2Name) > 0 ? 1 : -1;
			}
		} else {
			if (this.name == t2Name || this.name.equals(t2Name)) {
				return 0;
			} else {
				return this.name.compareTo(t2Name) > 0 ? -1 : 1;
			}
		}
	}
}
