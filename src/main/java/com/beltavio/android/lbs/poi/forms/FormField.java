package com.beltavio.android.lbs.poi.forms;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

import com.beltavio.android.lbs.poi.forms.BaseDataTypes.FieldDataType;
import com.beltavio.android.lbs.poi.forms.Fields.FieldTypes;

/**
 * Simple XML writes attributes and elements in these orders; XML not following them still reads.
 */
@Order(attributes = { "uniqueName", "name", "type" }, 
	   elements = { "meta", "displayOptions", "dataOptions", "userValue"})
public abstract class FormField {	
	@Attribute(name = "uniqueName", required = false)
	private UuidValue uniqueName;

	@Attribute(name = "name", required = false)
	private String name;
    
    @Element(name = "meta", required = false)
    private Meta meta;

	@Element(name = "displayOptions", required = false)
	protected DisplayOptions displayOptions;
	
	@Element(name = "dataOptions", required = false)
	protected DataOptions dataOptions;
	
	@Element(name = "userValue", required = false)
	private UserValue userValue;

	@Attribute(name = "type", required = false)
	private FieldDataType dataType;
	
	//parent to update its timestamp (not serialized)
	private FormField parent = null;
	//field type resolved from the java class (not serialized)
	private FieldTypes fieldType = FieldTypes.UNKNOWN;
	
	//required flag, dataOptions.required overrides
	private Boolean required = null;

	//key of the global user data that presets this field (not serialized)
	private String userDataKey = null;
	
	// Picks the FieldTypes entry whose Java class exactly equals this runtime class; a subclass
	// not listed keeps UNKNOWN, since a superclass match does not count.
	public FormField() {
		Class<? extends FormField> myClass = this.getClass();
		for (FieldTypes e : FieldTypes.values()) {
			if (e.getJavaClass().equals(myClass)) {
				fieldType = e;
				break;
			}
		}		
	}

	public void setParent(FormField parent) {
		this.parent = parent;
	}

	public FormField getParent() {
		return parent;
	}

	// A new field read from this one's XML under new unique names, as a repetition makes an
	// instance from its template; null when the copy fails.
	public FormField copy() {
		FormField copy = null;
		try {
			StringWriter xml = new StringWriter();
			FormSerializer.serializer.write(this, xml);
			copy = FormSerializer.serializer.read(getClass(), xml.toString());
			copy.uniqueName = new UuidValue(UUID.randomUUID());
			copy.assignUniqueName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return copy;
	}

	public FieldTypes getFieldType() {
		return fieldType;
	}

	public void setTitle(String t) {
		this.title = t;
	}
	
	//set mandatoryness
	public void setRequired(Boolean required) {
		this.required = required;
	}

	// A new random UUID replaces any instance id already in meta.
	public String assignUniqueName() {
		return setUniqueName(UUID.randomUUID().toString());
	}

	//assigns a random unique name on first access
	public void setUserDataKey(String key) {
		userDataKey = key;
	}

	/**
	 * Key under which the values entered here are kept as input history: the user data key when
	 * set, else the unique name of the field.
	 */
	public String getHistoryKey() {
		return userDataKey != null ? userDataKey : getUniqueName();
	}

	public String getUniqueName() {
    	if (meta == null || meta.instanceId == null) {
            assignUniqueName();
    	}
    	return meta.instanceId.value;
	}

	// Creates meta when absent, so the getUniqueName call that follows finds an id and does not
	// loop.
	private String setUniqueName(String uniqueName) {
		if (meta == null)
			meta = new Meta();
    	meta.instanceId = new UuidValue(uniqueName);
		return getUniqueName();
	}

	public String getDisplayText() {
		return displayOptions != null ? displayOptions.getLabel() : "";
	}
	
	protected String getUserValueText() {
		return userValue != null && userValue.value != null ? userValue.value : "";
	}
	
	public String getValue() {
		return getUserValueText();
	}

	// Any string is accepted, null included; the change timestamp is then passed up through every
	// parent.
	public boolean setUserValue(String value) {
		userValue = new UserValue(value);
		setTimestamp(Calendar.getInstance().getTime());
		return true;
	}

	// Walks the parent chain, giving every ancestor the same time, so a nested edit also marks the
	// top field modified.
	protected void setTimestamp(Date d) {
		if (meta == null)
			meta = new Meta();
		meta.modified = new DateValue(d);
		if (parent != null)
			parent.setTimestamp(d);
	}

	public Date getTimestamp() {
		return meta != null && meta.modified != null ? meta.modified.getDate() : null;
	}

	// An explicit dataOptions.required wins over the local flag; with neither set the field is not
	// fixed.
	public boolean isFixed() {
		return dataOptions != null && dataOptions.required != null ? dataOptions.required :
			   required != null && required;
	}
	
	//for fixed fields checks user value, for others returns true
	public boolean isValid() {
		return !isFixed() || !getUserValueText().isEmpty();
	}

	//whether the field is only displayed as a list label
	public boolean isHidden() {
		return displayOptions != null ? displayOptions.isListLabel() : false; 
	}
	
	/* handle value choices taken from predefined options
	 */
	public boolean isChoiceValid() {
		boolean predefinedValues = hasChoices();
		return predefinedValues && dataOptions.predefinedValueList.userValueAllowed ||
			   !predefinedValues;
	}
	
	public List<String> getChoices() {
		List<String> c = new ArrayList<String>();
		if (hasChoices()) {
			for (ValueItem v: dataOptions.predefinedValueList.values) {
				c.add(v.value);
			}
		}
		return c;
	}
	
	// An empty list counts as no choices.
	public boolean hasChoices() {
		return dataOptions != null && dataOptions.predefinedValueList != null &&
			   dataOptions.predefinedValueList.values != null && 
			   dataOptions.predefinedValueList.values.size() > 0;
	}

	public FieldDataType getDataType() {
		return dataType;
	}
	
	// Returns null, not an empty list, when no sources are configured.
	public List<DataSource> getRules() {
		return dataOptions != null && dataOptions.sources != null ? dataOptions.sources : null;
	}
	
	// Compares uniqueName attributes only, so it throws if the other field has none; hashCode is
	// not overridden to match.
	@Override
	public boolean equals (Object o) {
		return o != null && o instanceof FormField &&
			   ((FormField)o).uniqueName.equals(this.uniqueName);
	}

	//title falls back to uniqueName
	private String title;
	// Throws when neither title nor uniqueName is set.
	public String getTitle() {
		return title != null ? title : uniqueName.toString();
	}
}
