/*
 * Shows a POI's images, videos and sounds full screen in a pager, and runs media playback. The
 * constructor inflates the gallery layout on the UI thread once database startup succeeds.
 * setPoiItems and setMediaList clear the pager and call setupInfoScreenPicDialog, which appends
 * the media to the pager adapter and selects a start page. Only one MediaPlayer exists at a time:
 * playVideo stops the previous one, and stopMedia releases it together with the playback controls.
 * Showing the overlay lets the screen rotate freely; hiding it stops media and fixes the
 * orientation again.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.lbs.ColorRes;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.poi.PoiMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * Used for displaying the MediaGalleryOverlay of images and playing videos.
 */
public class MediaGalleryOverlay extends RelativeLayout {
    static String TAG = MediaGalleryOverlay.class.getSimpleName();

    Activity activity = null;
    VideoView videoView;
    View playerControlsSpace;
    HackyViewPager infoPager;
    private TextView poiNameView;
    int currentIndex = 0;
    MediaPlayer mediaPlayer;
    /**
     * The playback controls currently shown; releaseOverlayTask hides them and drops the
     * reference.
     */
    PlaybackControls overlayTask;

    /**
     * The media of the current POI by kind, as set by setPoiItems; the info screen buttons show
     * one kind at a time through setMediaList.
     */
    List<PoiMedia> imageItems = new ArrayList<>();
    List<PoiMedia> videoItems = new ArrayList<>();
    List<PoiMedia> soundItems = new ArrayList<>();
    /**
     * Replaced by setPoiItems with an adapter over the freshly sorted soundItems.
     */
    MediaPagerAdapter soundAdapter = new MediaPagerAdapter(this, soundItems, new PhotoBinder());
    PoiMedia lastSelectedMedia = null;
    /**
     * Set by the info screen before it opens the overlay, so playback starts once it is shown.
     */
    boolean startOnResume = false;
    private boolean autoPlay = false;

    public MediaGalleryOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;

        // If database startup fails, the gallery layout is never inflated and the overlay stays
        // empty.
        Thread t = new Thread(new Runnable() {
            public void run() {
                final boolean ready = DatabaseManager.waitForStartup();
                AppHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ready) {
                            LayoutInflater li = (LayoutInflater) getContext().getSystemService
                                    (Context.LAYOUT_INFLATER_SERVICE);
                            View view =  li.inflate(Layouts.media_gallery, null);
                            addView(view);
                            initViews();
                            // The overlay does no drawing of its own; its child views draw
                            // themselves.
                            setWillNotDraw(true);
                        }
                    }
                });
            }
        });
        t.setDaemon(true);
        t.start();
        // Runs before inflation too; the call in the posted runnable repeats the lookup once the
        // gallery layout has been added.
        initViews();
    }

    final void initViews() {
        videoView = (VideoView) findViewById(ViewIds.videoView);
        playerControlsSpace = findViewById(ViewIds.playerControlsSpace);
    }

    /**
     * Set info screen visible or not. While visible, the screen orientation follows the sensor;
     * when hidden, it is fixed to portrait or landscape depending on
     * {@link com.beltavio.android.backend.utils.Preferences.Keys#FIXED_PORTRAIT_SCREEN_ORIENTATION}
     */
    public void setInfoScreenVisible(boolean visible) {
        if(visible) {
            setVisibility(View.VISIBLE);
            // Switch to any sensor based screen orientation
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            stopMedia();    // stop video
            setVisibility(View.GONE);

            // set orientation either fixed portrait or fixed landscape mode
            Boolean fixedPortrait = AppHelper.getBooleanPref(Preferences.Keys.FIXED_PORTRAIT_SCREEN_ORIENTATION);
            // A missing preference counts as portrait.
            fixedPortrait = (fixedPortrait == null) ? true : fixedPortrait;
            setOrientation(fixedPortrait ?
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public void setupInfoScreenPicDialog(final String poiName,
                                         List<? extends PoiMedia> items,
                                         PhotoBinder photoBinderModel) {
        setupInfoScreenPicDialog(poiName, items, photoBinderModel, 0);  // always start with first image
    }

    /**
     * Fills the gallery pager with the given media items and selects the item at
     * {@code selectIndex}, or the first one if the index is out of range.
     */
    public void setupInfoScreenPicDialog(final String poiName, List<? extends PoiMedia> items,
                                         PhotoBinder photoBinderModel, int selectIndex) {
        // A null or empty list leaves the pager and its adapter unchanged.
        if((null == items) || (items.size() < 1)) {
            // no items to display
            return;
        }
        // The zoomed binder gets a white background and hides both the close button and the POI
        // name.
        boolean isZoomedModel = photoBinderModel instanceof ZoomedPhotoBinder;

        int bgColor  = isZoomedModel
                ? Color.WHITE  // opaque background for zoomed-in gallery
                : AppHelper.getColorRes(ColorRes.imageswitcher_background_color);
        View closeButtonFrame = findViewById(ViewIds.closeOverlayBtnFrame);
        closeButtonFrame.setVisibility(isZoomedModel ? View.GONE : View.VISIBLE);
        closeButtonFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setInfoScreenVisible(false);
            }
        });
        poiNameView = (TextView) findViewById(ViewIds.poiName);
        poiNameView.setText(poiName);
        poiNameView.setVisibility(isZoomedModel ? View.GONE : View.VISIBLE);

        infoPager = (HackyViewPager) findViewById(ViewIds.infoScreenImageSwitcher);
        PagerAdapter adapter = infoPager.getAdapter();
        MediaPagerAdapter mediaPagerAdapter = (MediaPagerAdapter) adapter;
        // An existing adapter is reused, keeping its own binder, and new items are appended to it,
        // so callers clear it first for a fresh list. photoBinderModel is used only when a new
        // adapter is made.
        if(mediaPagerAdapter == null) {
            // need to initialize new adapter
            mediaPagerAdapter = new MediaPagerAdapter(this, new ArrayList<PoiMedia>(), photoBinderModel);
        }
        mediaPagerAdapter.addItems(items);
        infoPager.setAdapter(mediaPagerAdapter);

        final MediaPagerAdapter finalMediaPagerAdapter = mediaPagerAdapter;
        infoPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int scrollPos, float percentage, int pixels) {
            }

            @Override
            public void onPageSelected(int position) {
                finalMediaPagerAdapter.showPage(position);
            }
        });
        // An out-of-range index falls back to the first page. Example: index 5 with 3 items, or -1
        // from a failed indexOf, gives page 0.
        if((selectIndex < 0) || (selectIndex >= items.size())) {
            selectIndex = 0;
        }
        // showPage is called directly so the start page is shown without waiting for a page-change
        // event.
        finalMediaPagerAdapter.showPage(selectIndex);
        infoPager.setCurrentItem(selectIndex);
        infoPager.setBackgroundColor(bgColor);
        setBackgroundColor(bgColor);
    }

    /**
     * Takes the media of a POI: sorts them by kind and shows them all, starting at the lead item.
     */
    public void setPoiItems(List<PoiMedia> items, PoiMedia leadItem, boolean autoPlay) {
        // Media that are neither video, audio nor image go into none of the three lists but still
        // appear in the pager, which gets the full items list.
        this.autoPlay = autoPlay;
        imageItems.clear();
        videoItems.clear();
        soundItems.clear();
        for (PoiMedia media : items) {
            if (media.isVideo()) {
                videoItems.add(media);
            } else if (media.isAudio()) {
                soundItems.add(media);
            } else if (media.isImage()) {
                imageItems.add(media);
            }
        }
        soundAdapter = new MediaPagerAdapter(this, soundItems, new PhotoBinder());
        lastSelectedMedia = leadItem;
        // indexOf gives -1 for a lead item not in items; setupInfoScreenPicDialog turns that into
        // page 0.
        int index = leadItem != null ? items.indexOf(leadItem) : 0;
        // Clearing first keeps the reused adapter from appending these items to the previous
        // POI's.
        clearPoiItems();
        setupInfoScreenPicDialog(leadItem != null ? leadItem.getTitle() : "", items, new ZoomAwarePhotoBinder(), index);
    }

    /**
     * Shows only the given media in the pager, starting with the first.
     */
    public void setMediaList(boolean zoomable, List<PoiMedia> items) {
        clearPoiItems();
        if (infoPager != null) {
            // Dropping the adapter makes setupInfoScreenPicDialog create a new one with the binder
            // chosen below. With an empty list, the pager is left without an adapter.
            infoPager.setAdapter(null);
        }
        if (items != null && items.size() > 0) {
            lastSelectedMedia = items.get(0);
            setupInfoScreenPicDialog(lastSelectedMedia.getTitle(), items,
                    zoomable ? new ZoomAwarePhotoBinder() : new PhotoBinder(), 0);
        }
    }

    /**
     * Moves the pager to the given sound; showing its page plays it.
     */
    public void soundItemClicked(PoiMedia sound) {
        // The index is looked up in the pager's items; a sound not in the pager, or a missing
        // adapter, changes nothing.
        int index = getPoiItems().indexOf(sound);
        MediaPagerAdapter adapter = (infoPager != null) ? (MediaPagerAdapter) infoPager.getAdapter() : null;
        if (index >= 0 && adapter != null) {
            lastSelectedMedia = sound;
            infoPager.setCurrentItem(index);
            adapter.showPage(index);
        }
    }

    public boolean enabledAutoPlay() {
        return autoPlay;
    }

    public void stopSound() {
        stopMedia();
    }

    public void setPlayerControlsVisible(boolean visible) {
        if (playerControlsSpace != null) {
            playerControlsSpace.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean hasPoiItems() {
        return getPoiItems().size() > 0;
    }

    /**
     * Returns a new list holding the adapter's items, empty when there is no pager or adapter.
     */
    public List<PoiMedia> getPoiItems() {
        List<PoiMedia> poiItemList = new ArrayList<>();
        MediaPagerAdapter adapter = (infoPager != null) ? (MediaPagerAdapter) infoPager.getAdapter() : null;
        if(null != adapter) {
            poiItemList.addAll(adapter.getItems());
        }
        return poiItemList;
    }

    public void clearPoiItems() {
        MediaPagerAdapter adapter = (infoPager != null) ? (MediaPagerAdapter) infoPager.getAdapter() : null;
        if(null != adapter) {
            adapter.clear();
        }
    }

    public boolean isInfoScreenShown() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Returns an unprepared player; the caller gives it a source, and VideoPlaybackHandler runs
     * once preparing finishes.
     */
    public MediaPlayer playVideo(View controlsContainer) {
        stopMedia();    // clean up first
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new VideoPlaybackHandler(this, controlsContainer));
        return mediaPlayer;
    }

    public void stopMedia() {
        // Synchronised on the overlay, so concurrent stops do not release the same player twice.
        synchronized (this) {
            try {
                releaseOverlayTask();
                if (null != mediaPlayer) {
                    try {
                        // stop throws IllegalStateException in states where playback never
                        // started; the player is still reset and released.
                        mediaPlayer.stop();
                    } catch (IllegalStateException ex) {
                        Log.w(TAG, "Player not started, releasing without stop", ex);
                    }
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                if (null != videoView) {
                    videoView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error removing media playback", ex);
            }
        }
    }

    public void releaseOverlayTask() {
        if (null != overlayTask) {
            overlayTask.hideControls();
            overlayTask = null;
        }
    }

    private void setOrientation(int orientationType) {
        // An orientation is requested only when it differs from the current request.
        if(activity.getRequestedOrientation() != orientationType) {
            activity.setRequestedOrientation(orientationType);
        }
    }

}
