/*
 * Wraps one stored form of an object of interest: it flattens the form's fields into PoiFormField
 * wrappers, caches validity, and persists the form as an XML file with a sync marker file beside
 * it. Fields are collected at construction and rebuilt by loadFields(true); getFields gives only
 * top-level wrappers, while getAllFields also holds subform children. save() derives the
 * modification time from field timestamps, revalidates, and writes the XML while holding the
 * interest's lock. writeSyncTime records an upload, and isOutdated compares that record with the
 * modification time.
 */
package com.beltavio.android.lbs.poi;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.poi.forms.DateValue;
import com.beltavio.android.lbs.poi.forms.EmailAddress;
import com.beltavio.android.lbs.poi.forms.Fields;
import com.beltavio.android.lbs.poi.forms.Form;
import com.beltavio.android.lbs.poi.forms.FormField;
import com.beltavio.android.lbs.poi.forms.FormSerializer;
import com.beltavio.android.lbs.poi.forms.RepetitionField;
import com.beltavio.android.lbs.poi.forms.SendEmailAction;
import com.beltavio.android.lbs.poi.forms.SubformField;
import com.beltavio.android.lbs.poi.forms.UploadAction;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PoiForm {
	/**
	 * Holds only the hidden fields found during collection; it is cleared and refilled on every
	 * reload and feeds getValueSummary.
	 */
	private List<FormField> fields = new ArrayList<FormField>();
	/**
	 * Caches built by collectFields: allFields wraps every field including subform children,
	 * flatFields only top-level ones; null means not built yet.
	 */
	private List<PoiFormField> flatFields = null, allFields = null;
	private Map<String,PoiFormField> fieldsByName = null;
	/**
	 * Cached result of validate; null until the first validation, so isValid computes it lazily.
	 */
	private Boolean valid = null;
	private Form form;
	private String title;
	private ObjectOfInterest interest;

	/**
	 * Fields load eagerly here, but flatFields stays null when the form has no top-level fields,
	 * and getFields then returns null.
	 */
	public PoiForm(Form form, ObjectOfInterest interest) {
		this.form = form;
		this.title = form.getDisplayText();
		this.interest = interest;
		loadFields(true);
	}

	public String getTitle() {
		return title;
	}

	/** return the values of the collected fields joined by " | " */
	public String getValueSummary() {
		String value = "";
		// Null and empty values are skipped and the rest are trimmed, e.g. values "a", "" and " b
		// " give "a | b".
		for(FormField field : fields) {
			String val = field.getValue();
			if(val != null && !val.isEmpty()) {
				if(!value.isEmpty()) value += " | ";
				value += val.trim();
			}
		}
		return value;
	}

	public String getCategory() {
		return form.getUniqueName();
	}

	public String getFormId() {
		return form.getName();
	}

	public Date getDateSaved() {
		return form.getCreated();
	}

	public void setModifiedNow() {
		form.setModified(Calendar.getInstance().getTime());
	}

	/** possible null */
	public Date getDueDate() {
		return form.getModified();
	}

	public String getOwner() {
		return form.getModifiedText();
	}

	/**
	 * Deep-copies the form with an XStream XML round trip and gives the copy a random UUID name,
	 * so it gets its own XML and sync files. It stamps created and modified with the current time
	 * and returns whatever the interest's addForm returns.
	 */
	public PoiForm copy() {
		XStream xs = new XStream();
		Form formCopy = (Form) xs.fromXML(xs.toXML(form));
		formCopy.setName(UUID.randomUUID().toString());
		Date now = Calendar.getInstance().getTime();
		formCopy.setDates(now);
		formCopy.setModified(now);
		return interest.addForm(formCopy);
	}

	public List<UploadAction> getSections() {
		return form.getRules();
	}

	public boolean hasValidation() {
		// True only when the form has a main send-email rule, which checkValidations then
		// inspects.
		return form.getMainRule() != null | false;
	}

	public boolean hasNoValidation() {
		return !hasValidation();
	}

	public boolean isOutdated() {
		Date uploadSyncTime = readSyncTime();
		Date formModificationTime = form.getModified();
		// With no sync record or no modification time the form counts as outdated; otherwise it is
		// outdated when the sync came strictly before the modification, e.g. synced 10:00 and
		// modified 10:05 gives true.
		return (uploadSyncTime != null && formModificationTime != null) ? uploadSyncTime.before(formModificationTime) : true;
	}

	/** is true if this form's data was uploaded and the up-to-date status
	 * was set */
	public boolean isUploaded() {
		// Also requires a main rule, so a form without validation never counts as uploaded, even
		// when a sync file exists.
		return hasValidation() && readSyncTime() != null;
	}

	/** is true if this form may not be edited; the form data marks no form as read-only, so
	 * every form opens for editing */
	public boolean isReadOnly() {
		return false;
	}

	public File getStorageDir() {
		String formPath = form.getUniqueName();
		String formFilename = form.getName();
		return interest.getFormFile(formPath, formFilename);
	}

	public boolean save() {
		// form modification time: latest field modification time
		Date modificationTime = form.getModified();
		// Takes the latest of the stored modified time and the timestamps of the top-level fields,
		// skipping null timestamps; e.g. stored 9:00 with fields at 9:30 and null gives 9:30.
		for(FormField field : form.getFields()) {
			Date fieldTime = field.getTimestamp();
			if(modificationTime != null)
				modificationTime = (fieldTime != null && modificationTime.before(fieldTime)) ? fieldTime : modificationTime;
			else modificationTime = fieldTime;
		}
		// When no time is found at all, the current time is used, so a saved form always has a
		// modified date.
		modificationTime = modificationTime == null ? Calendar.getInstance().getTime() : modificationTime;
		form.setModified(modificationTime);
		// Forced revalidation makes the cached validity match the current field values before the
		// write.
		validate(true);
		File xmlFile = getXmlFile();
		File writtenFile = null;
		if(xmlFile != null){
			// Locks the interest object, so this write is serialised with any other code that
			// holds the same lock; success means writeForm returned a file.
			synchronized(interest){ writtenFile = FormSerializer.writeForm(form, xmlFile);}
		}
		return writtenFile != null;
	}

	

	/** delete the Sync marker file (true if deleted) */
	public boolean clearSyncMarker() {
		File syncTimeFile = getSyncFile();
		boolean deleted = false;
		if(syncTimeFile != null)
			try {
				// Returns false when no marker exists; an exception from the check or the delete
				// is logged and also yields false.
				deleted = syncTimeFile.exists() ? syncTimeFile.delete() : false;
			} catch(Exception e){
				AppHelper.logLong("PoiForm", "Sync time not cleared " + e.toString());
			};
		return deleted;
	}

	/** write the current time to the sync marker file */
	public void writeSyncTime() {
		File syncTimeFile = getSyncFile();
		// The marker holds the current time as DateValue text, which readSyncTime parses back.
		String timeString = new DateValue(Calendar.getInstance().getTime()).getText();
		AppHelper.writeStringToFile(timeString, syncTimeFile);
	}

	/** return the date/time stored in the sync marker file. May return null */
	public Date readSyncTime() {
		String timeString = AppHelper.readFileAsString(getSyncFile());
		// Null or empty file content gives null, which isOutdated treats as outdated.
		DateValue timeValue = (timeString != null && !timeString.isEmpty()) ? new DateValue(timeString) : null;
		return timeValue != null ? timeValue.getDate() : null;
	}

	/** @return the File for the xml of this Form */
	public File getXmlFile() {
		// The XML and the sync marker sit side by side in the storage directory and are named
		// after the form's name, e.g. name "abc" gives abc.xml and abc.sync.
		String formFilename = form.getName();
		return new File(getStorageDir(), formFilename + ".xml");
	}

	/** get the File indicating whether this Form has been uploaded (is up to date) */
	public File getSyncFile() {
		String formFilename = form.getName();
		return new File(getStorageDir(), formFilename + ".sync");
	}

	/**
	 * True when the interest returns a wrapper for the registered form.
	 */
	public boolean registerForm() {
		return interest.addForm(form) != null;
	}

	public List<PoiFormField> getFields() {
		// Builds the caches only if none exist, without forcing a reload.
		if(flatFields == null) getAllFields();
		return flatFields;
	}

	public List<PoiFormField> getAllFields() {
		return loadFields(false);
	}

	/**
	 * Without reload the cached list is returned unchanged, so later changes to the form's fields
	 * show up only after loadFields(true).
	 */
	public List<PoiFormField> loadFields(boolean reload) {
		// A reload rebuilds allFields, flatFields and the hidden list "fields".
		if(allFields == null || reload) {
			allFields = new ArrayList<PoiFormField>();
			fields.clear();
			flatFields = null;
			collectFields(form.getFields(), allFields, fields, null);
		}
		return allFields;
	}

	/** destination param maybe null */
	private void collectFields(List<FormField> source, List<PoiFormField> destination, List<FormField> hidden, FormField parent) {
		// A subform's children are collected before the subform itself, with the subform as their
		// parent, so in allFields the subform's wrapper follows its children.
		for(FormField field : source) {
			if(field.getFieldType() == Fields.FieldTypes.SUBFORM_TYPE)
				collectFields(((SubformField) field).getFields(), destination, hidden, field); // flatten subform fields
			if(hidden != null && field.isHidden()) hidden.add(field);
			// Each wrapper sets the field's parent, and top-level fields get null.
			PoiFormField pff = new PoiFormField(field, parent);
			if(destination != null) destination.add(pff);
			// Only parentless fields go into flatFields: the top-level fields, including subforms
			// themselves.
			if(parent == null) { if(flatFields == null) flatFields = new ArrayList<PoiFormField>(); flatFields.add(pff); };
		}
	}

	/**
	 * Searches subforms and repetition instances too, so nested binary fields are included.
	 */
	public List<FormField> getBinaryFields() {
		return filterFields(form.getFields(), Fields.FieldTypes.BINARY_TYPE);
	}

	/** get all fields that hold text (TextField, LocationField, TimePointField) */
	public List<FormField> getTextFields() {
		return filterFields(form.getFields(),
				Fields.FieldTypes.TEXT_TYPE,
				Fields.FieldTypes.LOCATION_TYPE,
				Fields.FieldTypes.TIMEPOINT_TYPE
				);
	}

	private List<FormField> filterFields(List<FormField> fields, Fields.FieldTypes ... types) {
		List<FormField> result = new ArrayList<FormField>();
		// A matching field is taken without looking inside it; only non-matching subform and
		// repetition fields are searched further, and a null list gives an empty result.
		List typeFilter = Arrays.asList(types);
		if(fields != null) {
			for(FormField field : fields) {
				if(typeFilter.contains(field.getFieldType()))
					result.add(field);
				else {
					if(field.getFieldType() == Fields.FieldTypes.SUBFORM_TYPE)
						result.addAll(filterFields(((SubformField) field).getFields(), types));
					else if(field.getFieldType() == Fields.FieldTypes.REPETITION_ELEMENT_TYPE)
						result.addAll(filterFields(((RepetitionField) field).getInstances(), types));
				}
			}
		}
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		// Equality goes only by the form's name, so a copy() result, which has a new UUID name,
		// never equals its source.
		return obj == null || !(obj instanceof PoiForm) ? false : ((PoiForm) obj).form.getName().equals(form.getName());
	}

	/**
	 * Stamps the form as modified and saves it, so the upload that follows finds it outdated and
	 * sends the current values.
	 */
	public boolean prepareUpload() {
		setModifiedNow();
		return save();
	}

	public boolean isValid() {
		return validate(false);
	}

	public boolean validate(boolean doValidate) {
		// Recomputes when nothing is cached or when forced; otherwise it returns the cached value
		// even if fields changed since.
		if(valid == null || doValidate) {			
			valid = true;
			// The non-short-circuit & runs both checks even after the first one fails.
			valid = valid & checkFieldsValid();
			valid = valid & checkValidations();
		}
		return valid;
	}

	private boolean checkFieldsValid() {
		boolean fieldsValid = true;
		// Stops at the first invalid field; the list includes subform children and the subforms
		// themselves.
		for(PoiFormField field : getAllFields()){
			fieldsValid = fieldsValid & field.getField().isValid();
			if(!fieldsValid) break;
		}
		return fieldsValid;
	}
	
	private boolean checkValidations() {
		boolean isValid = true;
		if(hasValidation()){
			// Valid only if the reply-to address and every recipient address are valid; checking
			// stops at the first invalid address.
			SendEmailAction rule = form.getMainRule();
			isValid = isValid & rule.replyTo.isValid();
			if(isValid) for(EmailAddress mailTo : rule.recipients){
				isValid = isValid & mailTo.isValid();
				if(!isValid) break;
			}
		}
		return isValid;
	}	

	/** update the validity of this form, if possible */
	public void updateValidity(boolean doEvaluation) {
		// Revalidates only when evaluating and the cached state is missing or false. When
		// evaluating, the result becomes the cached validity; passing false marks the form invalid
		// whatever the fields hold.
		if((valid == null || !valid) && doEvaluation)
			validate(true);
		valid = !isValid() || !doEvaluation ? false : true;
		
	}


}
