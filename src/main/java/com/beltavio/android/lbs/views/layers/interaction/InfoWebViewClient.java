package com.beltavio.android.lbs.views.layers.interaction;

import com.beltavio.android.lbs.poi.ObjectOfInterest;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beltavio.android.backend.utils.AppHelper;

/**
 * Handles links and fragment scrolling for the info screen's description WebView.
 * scrollToHtmlElement is annotated so page script can call it through the "Android" JavaScript
 * object.
 */
class InfoWebViewClient extends WebViewClient {

	private final String tag = InfoWebViewClient.class.getSimpleName();
	final InfoScreenLayout screenLayout;

	InfoWebViewClient(InfoScreenLayout screenLayout) {
		this.screenLayout = screenLayout;
	}

	private String lastUrl = null;

	/**
	 * The POI whose description the view shows.
	 */
	ObjectOfInterest getObjectOfInterest() {
		return screenLayout.getInterest();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		this.lastUrl = url;
		Log.d(tag, "onPageStarted: " + url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (url != null) {
			handleFragment(url);
		} else if (screenLayout.descriptionWebView != null) {
			// With no url the view scrolls back to the "Start" anchor at offset 0.
			scrollToHtmlElement("Start", "0");
		}

		Log.d(tag, "onPageFinished: " + url);
		// A blank page is undone by stepping back in history. This assumes the description WebView
		// exists and has an earlier entry.
		if ("about:blank".equals(url)) {
			screenLayout.descriptionWebView.goBack();
			Log.d(tag, "going back because of invalid url...");
		}
	}

	/**
	 * Checks whether the url contains an Fragment-Identifier (the part after #
	 * in the url) - example what this looks like in URLs:
	 * http:/.../#myDiv-Element. If there is one, it is searched for in the
	 * WebView and scrolled to (calling scrollToHtmlElement(...)).
	 * 
	 * @param url
	 *            the loaded url
	 */
	public void handleFragment(String url) {
		String fragmentIdentifier = Uri.parse(url).getFragment();
		if (fragmentIdentifier != null) {
			Log.d(tag, "Handling found fragment " + fragmentIdentifier + " in url " + url);
			// Sums up the element's offsets and converts them from HTML to
			// WebView coordinates: A(ndroid)-coordinate = H(TML)-coordinate * A/H
			screenLayout.descriptionWebView.loadUrl(
					"javascript:(function() {\t\tvar webViewHeight = " + screenLayout.descriptionWebView.getHeight()
							+ ";\t\t\t\t\tvar element = document.getElementById('" + escapeJsString(fragmentIdentifier)
							+ "');\t\t\tvar offsetElementName = element.id;\t\t\t\t\t\t\t\t\t\tvar htmlTop = 0; \t\t\t\t\t\tdo {\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\thtmlTop += element.offsetTop  || 0;\t\t\t\t\t\t\t\t\t\telement = element.offsetParent;\t\t\t\t\t\t\t\t\t\t} while(element);\t\t\t\t\t\t\t\t\t\t\t\t\t\tvar androidTop = htmlTop * (webViewHeight / window.innerHeight);\t\t\tAndroid.scrollToHtmlElement(offsetElementName, androidTop);\t\t\t\t\t\t\t\t})()");
		}
	}

	/**
	 * Escapes every character except ASCII letters and digits as a unicode
	 * escape so the value can be placed safely in a quoted JavaScript string.
	 */
	private static String escapeJsString(String value) {
		StringBuilder builder = new StringBuilder();
		for (int index = 0; index < value.length(); index++) {
			char ch = value.charAt(index);
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
				builder.append(ch);
			} else {
				builder.append(String.format("\\u%04x", (int) ch));
			}
		}
		return builder.toString();
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		Log.d(tag, "onLoadResource: " + url);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		Log.d(tag, "shouldInterceptRequest: " + request);
		return super.shouldInterceptRequest(view, request);
	}

	/**
	 * Scrolls the infoView's represented details so the anchorElement lies at
	 * it's top.
	 * 
	 * @param anchor
	 *            ID of the element.
	 * @param value
	 *            the offset, must be parseable as a double.
	 */
	@JavascriptInterface
	public void scrollToHtmlElement(String anchor, String value) {
		Double yCoord = null;
		try {
			// The value comes from page script as a string. Unparsable or null input is only
			// logged, and no scroll happens.
			yCoord = Double.parseDouble(value.trim());
		} catch (Exception e) {
			Log.d(tag, "Could not parse scroll value from " + value);
		}
		if (yCoord != null) {
			int value2 = yCoord.intValue();
			// Page script calls this on a WebView background thread, so the views are read and
			// scrolled on the main thread.
			AppHelper.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					int webViewPosition = screenLayout.infoScrollView.getChildOffset(screenLayout.descriptionWebView);
					Log.d(tag, "Webview has offset in poiDetailsScroller of " + webViewPosition);
					Log.d(tag, "Anchor element '" + anchor + "' has offset in webview of " + value2);
					// The anchor offset is measured inside the WebView, so the WebView's own offset in
					// the scroll view is added. For example, anchor 300 plus WebView offset 120 scrolls
					// to 420. Resetting the WebView scroll keeps only the outer view scrolled.
					screenLayout.infoScrollView.scrollTo(0, value2 + webViewPosition);
					screenLayout.descriptionWebView.scrollTo(0, 0);
				}
			});
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		// Every link is handed to another app and never loaded in this WebView. false is returned
		// only when no activity can take the intent.
		boolean result = true;

		Context context = AppHelper.getContext();
		Uri uri = Uri.parse(url);

		Intent intent;
		try {
			if (url.startsWith("http:") || url.startsWith("https:")) {
				intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
				context.startActivity(intent);
			} else if (url.startsWith("tel:")) {
				intent = new Intent(Intent.ACTION_DIAL, uri);
				context.startActivity(intent);
			} else if (url.startsWith("mailto:")) {
				MailTo mt = MailTo.parse(url);

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
				intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
				intent.putExtra(Intent.EXTRA_CC, mt.getCc());
				intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
				context.startActivity(intent);
			} else { // Just assuming that it's a view
				// Any other scheme is opened with a generic view intent.
				intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			}
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			AppHelper.showLongToast("Unknown Action: " + uri);
			result = false; // can't handle this url
		}
		return result;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		Log.d(tag, "onReceivedError");
	}
}
