package com.beltavio.android.lbs.poi;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * An {@link android.os.AsyncTask} that handles asynchronously loading an image and
 * showing it on the UI thread.
 */
class ImageFillTask extends AsyncTask<Void,Void,Bitmap>
{
    private ImageView imageView;
    private Object tag = null;
    final PoiMedia media;

    protected void onPostExecute( Bitmap bitmap )
    {
        showResult(bitmap);
    }

    protected void onProgressUpdate( Void... progress )
    {
        showPlaceholder(progress);
    }

    protected Bitmap doInBackground( Void... params )
    {
        return decodeBitmap(params);
    }

    public ImageFillTask(PoiMedia media, ImageView imageView)
    {
        this.media = media;

        // setup instance
        this.imageView = imageView;
        // remember the tag to detect a reused view
        tag = imageView.getTag();
    }

    protected Bitmap decodeBitmap(Void... params)
    {
        // display "loading" image while image is being decoded
        publishProgress();

        // decode bitmap
        return media.getBitmap();
    }

    protected void showPlaceholder(Void... params)
    {
        super.onProgressUpdate(params);

        // display temporary image
        Object imageTag = imageView.getTag();
        if( imageTag == null || imageTag.equals(tag)) {
            imageView.setImageBitmap(PoiMedia.LOADING_BITMAP);
        }
    }

    protected void showResult( Bitmap bitmap )
    {
        // The result is stored even if the view was reused, so the next fillImageView call shows
        // it directly.
        media.bitmap = bitmap;

        // only set the image if it wasn't changed meanwhile
        Object imageTag = imageView.getTag();
        if (imageTag == null || imageTag.equals(tag)) {
            imageView.setImageBitmap( bitmap );
            imageView.postInvalidate();
        }

        // free image view reference
        imageView = null;
    }
}
