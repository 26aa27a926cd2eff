/*
 * Field that repeats a template a variable number of times. The template element describes one
 * entry, and the instances element holds filled-in entries; each may be a text, time point,
 * subform or binary field. Adding or removing an instance refreshes this field's timestamp, which
 * FormField's setTimestamp passes up to any parent. Validity needs the instance count within min
 * and max and every instance valid.
 */
package com.beltavio.android.lbs.poi.forms;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.ElementUnion;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Path;

@Order(attributes = { "min", "max" }, elements = { "template", "instances"})
public class RepetitionField extends FormField {
	public static final String ELEMENT_NAME = "repetitionElement";

	@ElementUnion ({
		@Element(name = TextField.ELEMENT_NAME, type = TextField.class, required = true),
		@Element(name = TimePointField.ELEMENT_NAME, type = TimePointField.class, required = true),
		@Element(name = SubformField.ELEMENT_NAME, type = SubformField.class, required = true),
		@Element(name = "binary", type = BinaryField.class, required = true)
	})
	@Path("template")
	private FormField template;

	@ElementListUnion ({
		@ElementList(entry=TextField.ELEMENT_NAME,
					 type=TextField.class, inline=true, required=false),
		@ElementList(entry=TimePointField.ELEMENT_NAME,
					 type=TimePointField.class, inline=true, required=false),
		@ElementList(entry=SubformField.ELEMENT_NAME,
					 type=SubformField.class, inline=true, required=false),
		@ElementList(entry="binary",
					 type=BinaryField.class, inline=true, required=false)
	})
	@Path("instances")
	private List<FormField> instances;

	// Without a min attribute no instances are required. Without max, the count is bounded only by
	// Integer.MAX_VALUE.
	@Attribute(name = "min", required = false)
	private Integer minCount = 0;

	@Attribute(name = "max", required = false)
	private Integer maxCount = Integer.MAX_VALUE;

	public FormField getTemplate() {
		return template;
	}

	public List<FormField> getInstances() {
		return instances;
	}

	// Null, or an add when the list already holds max entries, returns false and leaves the
	// timestamp alone. For example, with max 3 and three instances, the fourth is refused. The
	// list is created on the first accepted add.
	public boolean addInstance(FormField f) {
		boolean add = false;
		if (f != null) {
			if (instances == null) {
				instances = new ArrayList<FormField>();
			}
			if (instances.size() < maxCount) 
				add = instances.add(f);
		}
		if (add)
			setTimestamp(Calendar.getInstance().getTime());
		return add;
	}

	// Removal goes through FormField.equals, which compares uniqueName attributes, so another
	// object with the same unique name also matches. min is not checked here.
	public boolean removeInstance(FormField f) {
		boolean remove = false;
		if (instances != null) {
			remove = instances.remove(f);
		}
		if (remove)
			setTimestamp(Calendar.getInstance().getTime());
		return remove;
	}

	public Integer getMinCount() {
		return minCount;
	}

	public Integer getMaxCount() {
		return maxCount;
	}
	
	// A positive min makes the field mandatory even when dataOptions.required is false.
	@Override
	public boolean isFixed() {	
		return getMinCount() > 0 || super.isFixed();
	}
	
	// No user value is checked here, only the instances. For example, with min 1 and max 3, two
	// instances with one invalid give false. A missing list counts as zero, which passes only when
	// min is at most 0.
	@Override
	public boolean isValid() {
		List<FormField> lst = getInstances();
		int count = lst != null ? lst.size() : 0;
		//minimum and maximum number of instances in array
		boolean b = count >= minCount && count <= maxCount;
		//and all array instances must be valid
		if (lst != null)
			for (FormField f : lst)
				b &= f.isValid();
		return b;
	}
}
