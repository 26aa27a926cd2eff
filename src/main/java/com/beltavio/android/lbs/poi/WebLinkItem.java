/*
 * A media item for a web link; it keeps the URL as its description and, on share, opens it in a
 * browser through an ACTION_VIEW intent.
 */
package com.beltavio.android.lbs.poi;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.DrawableRes;

public class WebLinkItem extends PoiMedia {

	public WebLinkItem(String title,String url) {
		super(DrawableRes.show_web_url, 256, 256, title, url);
	}

	@Override
	  public void share() {
	    if (description.toLowerCase().startsWith("www.")) {
	    	description = "http://" + description;
	    }
	    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(description)); 
	    try {
		     AppHelper.getContext().startActivity(browserIntent);
	    } catch (ActivityNotFoundException e) {
	    	e.printStackTrace();
	    }
	}
}
