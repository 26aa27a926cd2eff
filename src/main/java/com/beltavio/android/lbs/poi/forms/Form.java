/*
 * Root of a form document, mapping the form element's attributes and its meta, displayOptions and
 * fields children. Getters read the meta block for the name, dates and after-upload actions. meta
 * is a required element, and among the meta accessors only getName checks it for null, so the
 * others assume a form that was read from XML. getFields hands out the FieldList's own list, not a
 * copy.
 */
package com.beltavio.android.lbs.poi.forms;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "form")
@Order(attributes = { "uniqueName", "version" }, 
	   elements = { "meta", "displayOptions", "fields"})
public class Form {
    //required uuid identifier of a form
    @Attribute(name = "uniqueName", required = true)
    private UuidValue uniqueName;

    @Attribute(name = "version", required = true)
    private TextValue version;
    
    @Element(name = "meta")
    private ExtendedMeta meta;

    @Element(name = "displayOptions")
    private DisplayOptions displayOptions;

    @Element(name = "fields")
    private FieldList fields;

    // An absent uniqueName attribute gives "" rather than null.
    public String getUniqueName() {
        return uniqueName != null ? uniqueName.value : "";
    }

    public String getName() {
		return meta != null && meta.instanceId != null ? meta.instanceId.value : "";
	}
    
    public void setName(String s) {
    	meta.instanceId = new UuidValue(s);
    }

    public Date getCreated() {
    	return meta.created.getDate();
    }
    
    // created and modified get separate DateValue objects for the same instant.
    public void setDates(Date dt) {
    	meta.created = new DateValue(dt);
    	meta.modified = new DateValue(dt);
    }
    
    public void setModified(Date dt) {
    	meta.modified = new DateValue(dt);
    }
    
    public Date getModified() {
    	return meta.modified != null ? meta.modified.getDate() : null;
    }

    public String getModifiedText() {
    	return meta.modified != null ? meta.modified.getText() : null;
    }
    
    public String getDisplayText() {
		return displayOptions != null ? displayOptions.getTitle() : null;
	}
    
    // Builds a new list, so changes to it do not reach the meta. A form without afterUploadAction
    // gives an empty list.
    public List<UploadAction> getRules() {
    	List<UploadAction> lst = new ArrayList<UploadAction>();
    	if (meta.afterUploadAction != null) {
    		lst.addAll(meta.afterUploadAction.actions);
    	}
    	return lst;
    }
    
    // Returns the first SendEmailAction in list order, or null when there are no actions or none
    // is of that type.
    public SendEmailAction getMainRule() {
    	SendEmailAction action = null;
    	if (meta.afterUploadAction != null && meta.afterUploadAction.actions != null) {
    		for (UploadAction a : meta.afterUploadAction.actions) {
    			if (a instanceof SendEmailAction) {
			   		action = (SendEmailAction)a;
			   		break;
    			}
    		}
    	}
   		return action;
    }
    
    public List<FormField> getFields() {
    	return fields.fields;
    }

}
