/*
 * Maps the sendEmail upload action: recipients, sender, reply-to address, subject, introduction
 * text and content type.
 */
package com.beltavio.android.lbs.poi.forms;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = SendEmailAction.ELEMENT_NAME)
@Order(elements = {"to", "from", "replyTo", "subject", "contentIntro", "contentType"})
public class SendEmailAction extends UploadAction {
	public static final String ELEMENT_NAME = "sendEmail";
	// Each recipient appears as its own inline to element with no wrapper.
	@ElementList(entry = EmailAddress.TO_NAME, inline=true, required = false)
	public List<EmailAddress> recipients;
	@Element(name="from", required=false)
	public EmailAddress from;
	@Element(name=EmailAddress.REPLY_TO_NAME, required=false)
	public EmailAddress replyTo;
	@Element(name="contentType", required=false)
	public BaseDataTypes.ContentType contentType;
	@Element(name="subject", required=false)
	public LocalizedText subject;
	@Element(name="contentIntro", required=false)
	public LocalizedText contentIntro;
	public String getSubject() {
		// Returns null when the subject is absent; the lang attribute is ignored.
		return subject != null ? subject.text : null;
	}
	public String getContentIntro() {
		// Returns null when the introduction is absent.
		return contentIntro != null ? contentIntro.text : null;
	}
}
