/*
 * An ElementAction of type CALL_TEL_NUMBER whose parameters string holds a tel URL. Both the
 * public constructor and setTelNumber throw IllegalArgumentException for any value TEL_PATTERN
 * does not match, so this class only stores the form tel: followed by digits and spaces.
 */
package at.ixdavan.bauinf.db.screen;

import java.util.regex.Pattern;

/**
 * The parameter defines the number.
 */
public class CallTelNumberAction extends ElementAction {
	/**
	 * matches() must cover the whole string, and the flags allow any case in the prefix, so
	 * "TEL:0664 123" passes while "tel:+43" and a bare "tel:" fail.
	 */
	public static final Pattern TEL_PATTERN = Pattern.compile("(^tel:[0-9 ]+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	
	protected CallTelNumberAction() {
	}
	
	public CallTelNumberAction(String telUrl) {
		setTelNumber(telUrl);
	}
	
	@Override
	public ElementAction.Type getType() {
		return ElementAction.Type.CALL_TEL_NUMBER;
	}
	
	public String getUrl() {
		return super.getParameters();
	}
	
	/**
	 * @param telUrl a url of the form: tel: followed by digits and spaces
	 */
	public void setTelNumber(String telUrl) {
		if (!isValidTelUrl(telUrl))
			throw new IllegalArgumentException("the given URL is not a valid tel URL: '" + telUrl + "'");
		
		super.setParameters(telUrl);
	}
	
	public static boolean isValidTelUrl(String url) {
		return TEL_PATTERN.matcher(url).matches();
	}
	
	public static void main(String[] args) {
		new CallTelNumberAction("tel:1");
	}
}
