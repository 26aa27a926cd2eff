/*
 * Wraps an Android Bitmap as a PictureImage: the public no-argument instance acts as a factory
 * whose fromBytes and fromStream decode data into new wrappers, and toBytes encodes the bitmap as
 * PNG again.
 */
package com.beltavio.android.backend.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import at.ixdavan.bauinf.i14y.PictureImage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Implementation of PictureImage to encode png images on Android.
 */
public class PngImage implements PictureImage
{
  /**
   * Null in the factory instance, so toBytes, getWidth and getHeight only work on instances
   * returned by fromBytes or fromStream.
   */
  private final Bitmap bitmap;
  
  /**
   * PNG is lossless, so Bitmap.compress ignores this quality value for PNG output.
   */
  private static final int PNG_QUALITY = 90;
  private static final int MAX_SIZE = 2048;
  
  public PngImage()
  {
    this(null);
  }
  
  private PngImage(Bitmap bitmap)
  {
    this.bitmap = bitmap;
  }

  @Override
  public PictureImage fromBytes(byte[] pngData)
  {
    // BitmapFactory returns null for undecodable data, which is turned into an exception here; it
    // accepts any format it can decode, not only PNG.
    Bitmap image = BitmapFactory.decodeByteArray(pngData, 0, pngData.length);
    if(image == null)
      throw new RuntimeException("not valid PNG bytes passed?");
    return new PngImage(image);
  }

  @Override
  public PictureImage fromStream(InputStream in)
  {
    Bitmap image = BitmapFactory.decodeStream(in);
    if(image == null)
      throw new RuntimeException("not valid PNG stream passed?");
    return new PngImage(image);
  }

  @Override
  public Object getImage()
  {
    return bitmap;
  }

  @Override
  public byte[] toBytes()
  {
    ByteArrayOutputStream pngDataStore = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, PNG_QUALITY, pngDataStore);
    return pngDataStore.toByteArray();
  }

  @Override
  public int getHeight()
  {
    return bitmap.getHeight();
  }

  @Override
  public int getWidth()
  {
    return bitmap.getWidth();
  }
}
