/*
 * Maps the afterUploadAction XML element through Simple XML annotations. It reads each inline
 * sendEmail child as a SendEmailAction into the actions list.
 */
package com.beltavio.android.lbs.poi.forms;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "afterUploadAction")
@Order(attributes="deleteAfterAction")
public class AfterUploadAction {
	@ElementListUnion(
			@ElementList(entry = "sendEmail", inline=true, required = true, type = SendEmailAction.class)
			)
	public List<UploadAction> actions;
	/**
	 * Stays false when the attribute is missing, because an absent optional attribute leaves the
	 * field at its initial value.
	 */
	@Attribute(name = "deleteAfterAction", required = false)
	public Boolean deleteAfterAction = false;

}
