package com.beltavio.android.lbs.poi;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import at.ixdavan.bauinf.db.mapping.AbstractFileStore;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.poi.MimeType;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.DrawableRes;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains text and lists of attached images, audio files, videos and documents.
 */
public class FileTextContent {

    /**
     * Marks a PoiMedia that has no placeholder drawable; createIndexedContents compares
     * placeholderResId against it.
     */
    private static final int UNSET_VALUE = -1;
    protected String text;
    protected Spanned spannedText;
    protected List<? extends AbstractFileStore> beforeTextFiles;
    protected List<? extends AbstractFileStore> afterTextFiles;
    //Maximum image size properties are used for scaling down images for content.
    public static float imageScale = -1f;
    public static int imageWidth = -1;
    public static int imageHeight = -1;

    public FileTextContent() {

    }

    public String getText() {
        return text;
    }

    /**
     * Returns the html formatted content text.
     * 
     * @return The html formatted content text.
     */
    public Spanned getSpannedText() {
        // Parsed lazily once and cached; stays null while text is null.
        if (spannedText == null && text != null) {
            // The cast assumes Html.fromHtml returns a SpannableStringBuilder, so spans survive
            // the trimming below.
            SpannableStringBuilder ssb = (SpannableStringBuilder) Html.fromHtml(text);
            if (ssb != null) {
                spannedText = trimNewlines(ssb);
            }
        }
        return spannedText;
    }

    /**
     * Removes excess line breaks in the beginning and the end.
     * @param ssb The text to be trimmed.
     * @return The trimmed text.
     */
    private SpannableStringBuilder trimNewlines(SpannableStringBuilder ssb) {
        String tag = "\n";
        String text = ssb.toString();
        // Example: "\n\nabc\n" gives leadingLength 2 and trailingLength 1, leaving "abc" with its
        // spans.
        int leadingLength = 0;
        // Count the leading and trailing line breaks on the plain text, then delete them from the builder.
        while (text.length() > 0 && text.startsWith(tag)) {
            text = text.substring(1);
            leadingLength++;
        }
        int trailingLength = 0;
        // Trailing breaks are counted on the text already stripped of leading ones, so an
        // all-newline text is counted only once and is emptied completely.
        while (text.length() > 0 && text.endsWith(tag)) {
            text = text.substring(0, text.length() - 1);
            trailingLength++;
        }

        // The second delete reads ssb.length() after the first delete, so it removes exactly the
        // trailing breaks.
        ssb.delete(0, leadingLength)
                .delete(ssb.length() - trailingLength, ssb.length());
        return ssb;
    }

    /**
     * Images get no placeholder drawable; they are built from the file itself.
     */
    public List<PoiMedia> getImages(FilePlacement placement) {
        return pictureContents(getFiles(placement));
    }

    /**
     * Returns the attached audio objects for the given placement.
     * @param placement the placement of the audio controllers
     * @return List of audio objects.
     */
    public List<PoiMedia> getAudios(FilePlacement placement) {
        return audioContents(getFiles(placement));
    }

    public List<PoiMedia> getVideos(FilePlacement placement) {
        return videoContents(getFiles(placement));
    }

    public List<PoiMedia> getDocuments(FilePlacement placement) {
        return documentContents(getFiles(placement));
    }


    /**
     * Returns all PoiMedia of type image/gif, image/jpeg and image/png of the given files.
     * @return PoiMedia
     */
    private List<PoiMedia> pictureContents(List<? extends AbstractFileStore> files) {
        return createContents(files, MimeType.TYPE.imageGIF, MimeType.TYPE.imageJPEG, MimeType.TYPE.imagePNG);
    }

    /**
     * Returns the audio objects of the given files.
     * @param files the files to be listed
     * @return List of audio objects.
     */
    private List<PoiMedia> audioContents(List<? extends AbstractFileStore> files) {
        return createIndexedContents(DrawableRes.play_sound, files, MimeType.TYPE.audioMp3);
    }

    private List<PoiMedia> videoContents(List<? extends AbstractFileStore> files) {
        return createIndexedContents(DrawableRes.play_video, files, MimeType.TYPE.videoMPEG);
    }

    /**
     * Returns all PoiMedia of type PDF, HTML and plain text of the given files.
     * @return PoiMedia
     */
    private List<PoiMedia> documentContents(List<? extends AbstractFileStore> files) {
        List<PoiMedia> result = new ArrayList<>();
        // Results are grouped by type in this order: PDF, then HTML, then plain text, each in the
        // order of the files.
        result.addAll(createIndexedContents(DrawableRes.show_documents_pdf_symbol, files, MimeType.TYPE.applicationPDF));
        result.addAll(createIndexedContents(DrawableRes.show_documents_html_symbol, files, MimeType.TYPE.textHTML));
        result.addAll(createIndexedContents(DrawableRes.show_documents_txt_symbol, files, MimeType.TYPE.textPLAIN));
        return result;
    }

    /**
     * Creates a list of PoiMedia from attached files if their types match the MimeType
     * constants defined in MimeType.
     * @param files the files to be filtered and/or converted 
     * @param mimeTypes permitted mime types
     * @return attached files of the permitted mime types
     */
    private List<PoiMedia> createContents(List<? extends AbstractFileStore> files, MimeType.TYPE... mimeTypes) {
        // Passing UNSET_VALUE selects the PoiMedia constructor without a placeholder.
        return createIndexedContents(UNSET_VALUE, files, mimeTypes);
    }

    /**
     * Creates a list of PoiMedia from attached files if their types match the MimeType
     * constants defined in MimeType.
     * @param placeholderResId the drawable shown for each file, or -1 for none
     * @param files the files to be filtered and/or converted 
     * @param mimeTypes permitted mime types
     * @return attached files of the permitted mime types
     */
    private List<PoiMedia> createIndexedContents(int placeholderResId, List<? extends AbstractFileStore> files, MimeType.TYPE... mimeTypes) {
        AppHelper.forceGc();
        // Only the first call computes the size. Example: a 1080x1920 screen gives 540x960. Later
        // screen changes are not picked up.
        if (imageHeight < 0) {
            // The content image will be half the size of the screen.
            imageScale = 0.5f;
            imageWidth = (int) (AppHelper.getScreenWidthPixels() * imageScale);
            imageHeight = (int) (AppHelper.getScreenHeightPixels() * imageScale);
        }

        List<PoiMedia> result = new ArrayList<>();
        List<AbstractFileStore> filteredFiles = filterByMimeType(files, mimeTypes);
        for (AbstractFileStore file : filteredFiles) {
            // A file matching several of the given types is still added only once, because
            // filtering stops at the first match.
            PoiMedia media = (placeholderResId != UNSET_VALUE
                              ? new PoiMedia(placeholderResId, imageWidth, imageHeight, file)
                              : new PoiMedia(file, imageWidth, imageHeight));
            result.add(media);
        }
        return result;
    }

    public boolean hasFiles(FilePlacement placement) {
        List<? extends AbstractFileStore> filesGroup = getFiles(placement);
        // False for a missing group (null) as well as for an empty one.
        return filesGroup != null && filesGroup.size() > 0;
    }

    private List<? extends AbstractFileStore> getFiles(FilePlacement placement) {
        List<? extends AbstractFileStore> filesGroup = null;
        // A null placement throws NullPointerException from the switch.
        switch(placement) {
            case BEFORE_TEXT_CONTENT: filesGroup = beforeTextFiles; break;
            case AFTER_TEXT_CONTENT: filesGroup = afterTextFiles; 
        }
        return filesGroup;
    }

    /**
     * Filters a list of AbstractFileStore objects according to the permitted mime types.
     * @param files the files to be filtered
     * @param mimeTypes the mime types for filtering
     * @return the filtered list
     */
    private List<AbstractFileStore> filterByMimeType(List<? extends AbstractFileStore> files, MimeType.TYPE... mimeTypes) {
        List<AbstractFileStore> result = new ArrayList<>();
        // A null list gives an empty result, not null.
        if (files != null) {
            for (AbstractFileStore file : files) {
                MimeType mimeType = file.getMimeType();
                boolean permitted = false;
                for (MimeType.TYPE mt : mimeTypes) {
                    // Throws if a file has no mime type.
                    permitted |= mimeType.equals(mt.toMimeType());
                    if (permitted == true) break;
                }
                if (permitted) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    /**
     * Defines positions for files relative to the text content.
     */
    public static enum FilePlacement {
        /**
         * The placement of files before the text.
         */
        BEFORE_TEXT_CONTENT,

        /**
         * The placement of files after the text.
         */
        AFTER_TEXT_CONTENT,
    }
}
