/*
 * An ElementAction of type OPEN_HTTP_URL whose parameters string is the page URL; the constructor
 * and setUrl accept only values matching HTTP_PATTERN and throw IllegalArgumentException
 * otherwise.
 */
package at.ixdavan.bauinf.db.screen;

import java.util.regex.Pattern;

/**
 * The parameter defines the http(s) url of the page to open.
 */
public class OpenHttpUrlAction extends ElementAction {
	private static final Pattern HTTP_PATTERN = Pattern.compile("^https?://.+", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	
	protected OpenHttpUrlAction() {
	}
	
	public OpenHttpUrlAction(String url) {
		setUrl(url);
	}
	
	public static boolean isHttpUrl(String url) {
		return HTTP_PATTERN.matcher(url).matches();
	}
	
	@Override
	public ElementAction.Type getType() {
		return ElementAction.Type.OPEN_HTTP_URL;
	}
	
	public String getUrl() {
		return super.getParameters();
	}
	
	public void setUrl(String url) {
		if (!isHttpUrl(url))
			throw new IllegalArgumentException("the given URL is not a valid http(s) URL: '" + url + "'");
		
		super.setParameters(url);
	}
}
