package com.beltavio.android.backend.utils.imageloader;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * use an AsyncTask to assign a bitmap to an imageView, so that the
 * main thread does not block while decoding.
 * use a weak reference to the imageView so that garbage
 * collection still occurs even as the task runs
 *
 */
class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> { 
	final ImageRequest request;
    private final WeakReference<ImageView> imageViewRef;
    private final Integer viewTag;
    
    public BitmapLoadTask(ImageRequest imageRequest, ImageView imageView) {
       super();
       request = imageRequest;
       // The tag is captured at creation; ImageListAdapter stores the row position there, so a
       // recycled view with a new position fails the later comparison.
       viewTag = (Integer) imageView.getTag();

       // Use a WeakReference to ensure the ImageView can be garbage collected
       imageViewRef = new WeakReference<ImageView>(imageView);
    }    

    
    // decode image in background.
    @Override
    protected Bitmap doInBackground(Void... dummy) {
       // Triggers onProgressUpdate on the main thread, which shows the placeholder again.
       publishProgress();
       // Runs on a pool thread; for file requests this is where decoding happens.
       return request.getBitmap();
    }
      
    // Set the bitmap to the imageView, if it still shows the same entry
    @Override
    protected void onPostExecute(Bitmap profilePic) {
       showBitmap(profilePic);
    }


    @Override protected  void onProgressUpdate(Void... p) {
       showPlaceholder(p);
    }

    protected void showPlaceholder(Void... p) {
       super.onProgressUpdate(p);
       ImageView imageView = imageViewRef.get();
       if (imageView != null) {
    	   Integer tag = (Integer)imageView.getTag();
     	  // Views without an Integer tag never get updated by the task.
     	  if (viewTag!= null && viewTag.equals(tag)) {
    		  imageView.setImageBitmap(ImageRequest.loadingBitmap);
    	   }
       }
    }

    protected void showBitmap(Bitmap profilePic) {
        // A null result leaves the placeholder in place.
        if (imageViewRef != null && profilePic != null) {
           ImageView imageView = imageViewRef.get();
           if (imageView != null) {
               Integer tag = (Integer)imageView.getTag();
     		  // Skips the update when the view has been recycled for another row meanwhile.
     		  if (viewTag!= null && viewTag.equals(tag)) {	   
     			  imageView.setImageBitmap(profilePic);
     		  }
           }
        }
     }
   }
