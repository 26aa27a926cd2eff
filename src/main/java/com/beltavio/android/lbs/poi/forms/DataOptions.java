/*
 * Maps the dataOptions element that constrains a field's input. It holds required, accepted MIME
 * types, a maximum size, input sources and a predefined value list.
 */
package com.beltavio.android.lbs.poi.forms;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Fixes the order in which the child elements are written.
 */
@Order(elements = {"required", "mimeTypes", "maxSize", "sources", "predefinedValueList"})
@Root(name = "dataOptions")
public class DataOptions {
	// Defaults to false when the element is missing.
	@Element(name = "required", required = false)
	public Boolean required = false;

	@ElementList(name = "mimeTypes", required = false)
	public List<BaseDataTypes.BinaryMimeType> mimeTypes;
	
	@Element(name = "maxSize", required = false)
	public Long maxSize;
	
	@ElementList(name = "sources", required = false)
	public List<DataSource> sources;
	
	@Element(name = "predefinedValueList", required = false)
	public PredefinedValues predefinedValueList;

	
}
