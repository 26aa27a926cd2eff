/*
 * Feeds the gallery's pager with one page per PoiMedia and updates the overlay's shared controls
 * when a page is shown. instantiateItem builds a centered PhotoView set up by the PhotoBinder.
 * showPage sets the current index, the next and previous buttons, the counter, the title and the
 * description toggle, then stops any running media. It then starts audio on a new MediaPlayer or
 * video in the overlay's videoView, and both hand preparation to VideoPlaybackHandler. When the
 * binder is a ZoomedPhotoBinder, the title, description and playback are suppressed and videos are
 * drawn as images.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.ColorRes;
import com.beltavio.android.lbs.DrawableRes;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.poi.PoiMedia;

import uk.co.senab.photoview.PhotoView;

class MediaPagerAdapter extends PagerAdapter {

	final MediaGalleryOverlay overlay;
	private final PhotoBinder binder;
	/**
	 * A copy of the list passed in; addItems and clear change it, but the adapter never calls
	 * notifyDataSetChanged itself.
	 */
	private List<PoiMedia> items;
	/**
	 * Kept across pages, so an opened description stays open when paging.
	 */
	boolean descriptionVisible;

	public MediaPagerAdapter(MediaGalleryOverlay overlay, List<? extends PoiMedia> images, PhotoBinder binder) {
    	super();
		this.overlay = overlay;
    	items = new ArrayList<PoiMedia>();
    	this.descriptionVisible = false;
    	items.clear();
    	items.addAll(images);
    	this.binder = binder;
    }
	
	public void addItems(List<? extends PoiMedia> items) {
		this.items.addAll(items);
	}
	
	public void clear() {
		items.clear();
	}
	
	public List<PoiMedia> getItems() {
		return items;
	}
	
	/**
	 * Zoomed mode is recognised by the binder's type alone.
	 */
	private boolean isZoomedBinder() {
		return binder != null && binder instanceof ZoomedPhotoBinder;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * The binder runs before content is filled, so its click and zoom settings apply to every
	 * page. Images fill the frame and other non-video kinds wrap their content. A video outside
	 * zoomed mode keeps an empty full-size view, because its playback goes to the overlay's
	 * videoView in showPage.
	 */
	public View createPage(ViewGroup container, final int position) {
		Context ctx = container.getContext();
		RelativeLayout framePage = new RelativeLayout(ctx);
		framePage.setLayoutParams(
		    new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.MATCH_PARENT, 
		        RelativeLayout.LayoutParams.MATCH_PARENT
		));
		
		final PoiMedia media = items.get(position);

		PhotoView view = new PhotoView(ctx);
		binder.configureView(view, media);

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            );
		if (!media.isVideo() || isZoomedBinder()) {
			media.fillImageView(view);
			boolean image = media.isImage();
			rlp = new RelativeLayout.LayoutParams(
		                image ? RelativeLayout.LayoutParams.MATCH_PARENT : RelativeLayout.LayoutParams.WRAP_CONTENT,
		                image ? RelativeLayout.LayoutParams.MATCH_PARENT : RelativeLayout.LayoutParams.WRAP_CONTENT
		            );
		}
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        view.setLayoutParams(rlp);
        
        // Copy the container's rules except bottom/above placement, then pin it to the bottom
        RelativeLayout.LayoutParams viewParams = (RelativeLayout.LayoutParams)container.getLayoutParams();
        RelativeLayout.LayoutParams parentParams = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT,
        		RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // getRules is indexed by verb constant; dropping ABOVE keeps an inherited placement from
        // conflicting with the bottom pin. Because this runs on every page creation, the
        // container's params are replaced each time, and they must be RelativeLayout params for
        // the cast.
        int rules[] = viewParams.getRules();
        for (int i = 0; i < rules.length; i++) {
        	if (i != RelativeLayout.ALIGN_PARENT_BOTTOM &&
        			i != RelativeLayout.ABOVE) {
        		parentParams.addRule(i, rules[i]);
        	}
        }
        container.setLayoutParams(parentParams);
        ((RelativeLayout.LayoutParams)container.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		container.requestLayout();
		
		framePage.addView(view);
		// The frame itself is the page key, matching the identity test in isViewFromObject and the
		// removal in destroyItem.
		container.addView(framePage);
		return framePage;
	}

	@Override
    public Object instantiateItem(ViewGroup container, int position) {
		return this.createPage(container, position);
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
       return (view == object);
    }
    
    /**
     * For example, position 0 of 3 items shows "1/3", hides the previous button and wires next to
     * item 1; position 2 hides the next button.
     */
    void showPage(final int position) {
    	overlay.currentIndex = position;
    	PoiMedia media = items.get(position);
    	TextView counter = (TextView) overlay.findViewById(ViewIds.imageCounter);
    	final View textHeader = overlay.findViewById(ViewIds.imageTextHeader);
    	TextView label = (TextView) overlay.findViewById(ViewIds.imageLabel);
    	final TextView txtDesc = (TextView) overlay.findViewById(ViewIds.imageDescription);
    	View toggleBtn = overlay.findViewById(ViewIds.showDescriptionBtnFrame);
    	View nextBtn = overlay.findViewById(ViewIds.btnShowNextFrame);
        if (position < items.size() - 1) {
        	nextBtn.setVisibility(View.VISIBLE);
            // The listener is set again on each call because it captures this page's position.
            overlay.findViewById(ViewIds.btnShowNextFrame).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    overlay.infoPager.setCurrentItem(position + 1, true);
                }
            });
        } else {
        	nextBtn.setVisibility(View.INVISIBLE);
        }
    	View prevBtn = overlay.findViewById(ViewIds.btnShowPreviousFrame);
        if (position > 0) {
        	prevBtn.setVisibility(View.VISIBLE);
            overlay.findViewById(ViewIds.btnShowPreviousFrame).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    overlay.infoPager.setCurrentItem(position - 1, true);
                }
            });
        } else {
        	prevBtn.setVisibility(View.INVISIBLE);
        }
    	counter.setText((position + 1) + "/" + items.size());
    	label.setText(media.getTitle());
    	label.setVisibility(isZoomedBinder() ? View.GONE : View.VISIBLE);

        String description = media.getDescription();
        // A title tap toggles the description between GONE and VISIBLE and records the choice in
        // descriptionVisible.
        if (!isZoomedBinder() && description != null && !description.isEmpty()) {
            textHeader.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    boolean show = txtDesc.getVisibility() == View.GONE;
                    if (show) {
                        txtDesc.setVisibility(View.VISIBLE);
                    } else {
                        txtDesc.setVisibility(View.GONE);
                    }
                    descriptionVisible = show;
                }
            });
            textHeader.setBackgroundResource(DrawableRes.button_background);
            txtDesc.setText(description);
            txtDesc.setVisibility(descriptionVisible ? View.VISIBLE : View.GONE);
            toggleBtn.setVisibility(View.VISIBLE);
        } else {
            textHeader.setOnClickListener(null);
            textHeader.setBackgroundColor(AppHelper.getColorRes(ColorRes.transparent));
            toggleBtn.setVisibility(View.GONE);
            txtDesc.setVisibility(View.GONE);
        }
    	
        // Any earlier playback is stopped first, so only the shown page plays.
        overlay.stopMedia();
    	if (!isZoomedBinder() && (media.isAudio() || media.isVideo())) {
            if (media.isAudio()) {
                File f = media.getFile();
                int tries = 0;
                Uri uri = Uri.fromFile(f);
                overlay.mediaPlayer = new MediaPlayer();
                overlay.mediaPlayer.setOnPreparedListener(new VideoPlaybackHandler(MediaPagerAdapter.this.overlay, MediaPagerAdapter.this));
                boolean ready = false;
                // Up to three attempts with 500 ms sleeps on the calling thread; if all fail, the
                // player is never prepared and no controls appear.
                while (!ready && tries < 3) {
                    tries++;
                    try {
                        overlay.mediaPlayer.setDataSource(overlay.activity, uri);
                        ready = true;
                    } catch (IOException e) {
                        Log.e(MediaGalleryOverlay.TAG, "Could not open file " + f.getAbsolutePath() + " for playback.", e);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                if (ready) {
                    overlay.mediaPlayer.prepareAsync();
                }
            } else if (media.isVideo()) {
                Uri uri = Uri.fromFile(media.getFile());
                // The video's prepare callback creates the controls; the view is drawn on top so
                // the video is not hidden behind the pager.
                overlay.videoView.setVideoURI(uri);
                overlay.videoView.setOnPreparedListener(new VideoPlaybackHandler(MediaPagerAdapter.this.overlay, MediaPagerAdapter.this));
                overlay.videoView.setZOrderOnTop(true);
                overlay.videoView.requestFocus();
                overlay.videoView.setVisibility(View.VISIBLE);
            }
    	}

    }
    
}
