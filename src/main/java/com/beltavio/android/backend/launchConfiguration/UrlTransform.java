/*
 * Converts XML attribute text to and from a UrlTransform holder for the Simple XML framework. read
 * trims the text and wraps it, and write returns the stored text unchanged.
 */
package com.beltavio.android.backend.launchConfiguration;

import java.net.MalformedURLException;
import java.net.URL;

import org.simpleframework.xml.transform.Transform;

public class UrlTransform implements Transform {
	private URL parsedUrl;
	public String url;
	
	@Override
	public Object read(String value) {
		return parse(value);
	}
	
	@Override
	public String write(Object value) {
		return format((UrlTransform) value);
	}
	
	/**
	 * A null input leaves url null. Text that fails URL parsing keeps its raw string, and the
	 * error is only printed.
	 */
	public UrlTransform(String inputUrl) {
		url = inputUrl;
		if (url != null) {
			try {
				parsedUrl = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}
	
	public UrlTransform parse(String value) {
		return new UrlTransform(value.trim());
	}

	public String format(UrlTransform value) {
		return value.url;
	}
}
