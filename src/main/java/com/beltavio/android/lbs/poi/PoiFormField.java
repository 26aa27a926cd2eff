/*
 * Wraps one form field for display: it sets the field's parent, adds an optional label override
 * and a set of notes, and offers typed views that return null when the type does not match.
 * getDescription joins a mandatory marker, a repetition count range and the notes into one line,
 * and copy clones the field with a fresh unique name under the same parent.
 */
package com.beltavio.android.lbs.poi;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.poi.forms.BinaryField;
import com.beltavio.android.lbs.poi.forms.EmailAddress;
import com.beltavio.android.lbs.poi.forms.Fields;
import com.beltavio.android.lbs.poi.forms.FormField;
import com.beltavio.android.lbs.poi.forms.LocationField;
import com.beltavio.android.lbs.poi.forms.RepetitionField;
import com.beltavio.android.lbs.poi.forms.SubformField;
import com.beltavio.android.lbs.poi.forms.TextField;
import com.beltavio.android.lbs.poi.forms.TimePointField;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** a wrapper for Field (that adds a label and aggregates notes about the field) */
public class PoiFormField {
	private String label = null;
	/**
	 * A set, so a note added twice is kept once; HashSet gives no fixed order for the notes in
	 * getDescription.
	 */
	private Set<String> notes = new HashSet<String>();
	private final FormField field;

	public PoiFormField(FormField field, FormField parent) {
		this.field = field;
		// Wrapping changes the field itself, so wrapping the same field again under another parent
		// re-parents it.
		this.field.setParent(parent);
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void addNote(String note) {
		if(!notes.contains(note)) notes.add(note);
	}

	public void removeNote(String note) {
		notes.remove(note);
	}


	public Fields.FieldTypes getType() {
		return field.getFieldType();
	}

	public FormField getField() {
		return field;
	}

	/**
	 * Prefers a text field, then a location field, then an email field, each returned as a
	 * TextField; any other type gives null.
	 */
	public TextField getDisplayField() {
		return getType().equals(Fields.FieldTypes.TEXT_TYPE) ? (TextField) field :
			(getLocationField() != null ? getLocationField() :
			(getEmailField() != null ? getEmailField() : null));
	}

	public LocationField getLocationField() {
		return getType().equals(Fields.FieldTypes.LOCATION_TYPE) ? (LocationField) field : null;
	}

	public EmailAddress getEmailField() {
		return  (getType().equals(Fields.FieldTypes.REPLYTO_EMAIL_FIELD_TYPE) || getType().equals(Fields.FieldTypes.TO_EMAIL_FIELD_TYPE)) ? ((EmailAddress) field) : null;
	}

	/** get the field if it is a binary field else null */
	public BinaryField getBinaryField() {
		return getType().equals(Fields.FieldTypes.BINARY_TYPE) ? ((BinaryField) field) : null;
	}

	/** get the field if it is a time field else null */
	public TimePointField getTimepointField() {
		return getType().equals(Fields.FieldTypes.TIMEPOINT_TYPE) ? ((TimePointField) field) : null;
	}

	/** get the field if it is a repetition field else null */
	public RepetitionField getRepetitionField() {
		return getType().equals(Fields.FieldTypes.REPETITION_ELEMENT_TYPE) ? ((RepetitionField) field) : null;
	}

	/** get the field if it is a subform field else null */
	public SubformField getSubformField() {
		return getType().equals(Fields.FieldTypes.SUBFORM_TYPE) ? ((SubformField) field) : null;
	}

	public String getLabel() {
		// A label set through setLabel wins; otherwise the field's own display text is used.
		return label != null ? label : field.getDisplayText();
	}

	public String getDateText() {
		Date date = field.getTimestamp();
		// Gives an empty string, not null, when the field has no timestamp.
		return date != null ? AppHelper.formatTimestamp(date) : "";
	}

	public PoiFormField copy() {
		XStream xs = new XStream();
		// Deep copy through an XStream XML round trip; assignUniqueName sets the copy apart, and
		// the copy keeps the original's parent.
		FormField copy = (FormField) xs.fromXML(xs.toXML(field));
		copy.assignUniqueName();
		return new PoiFormField(copy, field.getParent());
	}

	public void setMandatory(Boolean required) {
		field.setRequired(required);
	}

	public boolean isMandatory() {
		// Follows the field's fixed flag.
		return field != null && field.isFixed() ? field.isFixed() : false;
	}

	public String getDescription() {
		List<String> descr = new ArrayList<String>();
		descr.add(isMandatory() ? AppHelper.getStringRes(ResourceIds.mandatory) : "");
		if(field.getFieldType() == Fields.FieldTypes.REPETITION_ELEMENT_TYPE){
			RepetitionField reptetitionField = (RepetitionField) field;
			// Builds the count range, e.g. min 1 and max 3 give "1-3", only max 3 gives "-3", and
			// only min 2 gives "2".
			descr.add((reptetitionField.getMinCount() != null ? reptetitionField.getMinCount() : "") + (reptetitionField.getMaxCount() != null ? "-" + reptetitionField.getMaxCount() : ""));
		}
		descr.addAll(notes);
		String separator = "; ";
		String result = "";
		// Blank items are skipped, and each kept item ends with " ; ". The trailing cut removes
		// two characters, so items "a" and "b" give "a ; b " with one trailing space.
		for (int i = 0, size = descr.size(); i < size; i++) {
			String item = descr.get(i).trim();
			result += (item.isEmpty() ? "" : item + " ; ");
		}
		// cut off the trailing separator
		if(result.length() > 0) result = result.substring(0, result.length() - separator.length());
		return result;
	}

	/** convinience method for getting a File in a directory wrapping a BinaryField. */
	public static File getBinaryFile(BinaryField field, File baseDir) {
		// Keeps only the bound file's name and places it in baseDir, dropping its original
		// directory; null when no file is bound.
		File binding = field.getFile();
		File result = binding != null ? new File(baseDir.getAbsolutePath(), binding.getName()) : null;
		return result;
	}


}
