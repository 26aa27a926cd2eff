/*
 * Fills a list or spinner with rows of a name, an icon and a tinted icon background, taken from
 * one of two sources: parallel name-keyed maps of bitmaps and colors, or a list of ImageRequests
 * whose URLs become the names. Both getView and getDropDownView go through bindView, which
 * inflates the row only when no view is recycled. It tags the icon with its position so that
 * BitmapLoadTask can skip a view that has since been rebound to another row. Colors are applied as
 * MULTIPLY filters on the background drawable.
 */
package com.beltavio.android.backend.utils.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltavio.android.backend.IdResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageListAdapter extends ArrayAdapter {
    private int layoutResId = -1;
    private List<String> names = null;
    private Map<String, Bitmap> bitmaps = null;
    private RelativeLayout iconBackground = null;
    private Map<String, Integer> colors = null;
	/**
	 * Non-null only for the ImageRequest constructor; bindView uses it to choose which of the two
	 * row-filling paths to take.
	 */
	private List<ImageRequest> requests = null;
    private TextView nameView = null;
    private ImageView iconView = null;
    private Integer textColor = null;

    private LayoutInflater inflater = null;

    public ImageListAdapter(Context context, int layoutResId,
	    List<String> names, Map<String, Bitmap> bitmaps, Map<String, Integer> colors) {
	super(context, layoutResId);
	this.layoutResId = layoutResId;
	this.names = names;
	this.bitmaps = bitmaps;
	this.colors = colors;
	inflater = (LayoutInflater) getContext().getSystemService(
		Context.LAYOUT_INFLATER_SERVICE);
	// Also fills ArrayAdapter's own list, although getCount and getItem read names instead.
	super.addAll(names);
    }
    public ImageListAdapter(Context context, int layoutResId,
    		List requests) {
    	super(context, layoutResId);
    	List<String> list = new ArrayList<String>();
    	this.requests = requests;
    	// Unchecked cast: any element that is not an ImageRequest throws ClassCastException, and a
    	// null URL becomes a null name.
    	for(ImageRequest imgReq : (List<ImageRequest>)requests) {
    		list.add(imgReq.getUrl());
    	}
    	this.layoutResId = layoutResId;
    	this.names = list;
    	inflater = (LayoutInflater) getContext().getSystemService(
    			Context.LAYOUT_INFLATER_SERVICE);
    	super.addAll(list);
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
	return getName(position);
    }

    public String getName(int position) {
	return names.get(position);
    }

    @Override
    public long getItemId(int position) {
	// Every row reports id 0, so ids cannot tell rows apart.
	return 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	return bindView(position, convertView, parent);
    }

    /**
     * fill the row of the list view with the entry at the given position
     * 
     * @param position
     *            the position in the list view
     * @param convertView
     *            the reuseable view
     * @param parent
     *            the list view
     * @return the filled view
     */
    public View bindView(int position, View convertView, ViewGroup parent) {
	if(convertView == null)
        	convertView = inflater.inflate(layoutResId, parent, false);
    	nameView = (TextView) convertView.findViewById(IdResources.menuEntryName);

	String name = names.get(position);
	nameView.setText(name);

	iconView = (ImageView) convertView.findViewById(IdResources.menuEntryIcon);
	iconView.setTag(position);// used to detect if same view
	iconBackground = (RelativeLayout) convertView.findViewById(IdResources.menuEntryIconBackground);
	if(requests != null) {
		ImageRequest imgReq = requests.get(position);
		imgReq.display(iconView);
		// A null background color leaves the previous color filter.
		Integer bg = imgReq.getBackgroundColor();
		if(bg != null)
			iconBackground.getBackground().setColorFilter(bg.intValue(), PorterDuff.Mode.MULTIPLY);
		// ImageRequest defaults this to black, so the adapter-wide textColor set by setTextColor
		// never reaches rows on this path.
		Integer c = imgReq.getTextColor();
		if(c != null)
			nameView.setTextColor(c);
	} else { 
		// set icon
		iconView.setImageBitmap(bitmaps.get(names
				.get(position)));
	
		// A name missing from colors leaves the recycled view's previous filter in place.
		Integer color = colors.get(names.get(position));
		if (color != null) {
			iconBackground.getBackground()
		    	.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	
		}
	
		if(textColor != null)	
			nameView.setTextColor(textColor);
	}

    	return convertView;
    }
    
    public void setTextColor(Integer c) {
    	textColor = c;
    }
}
