/*
 * Holds the views of one question row and fills them from a QuestionGroupContent, choosing a state
 * icon from the item's validity and answer.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.DimenRes;
import com.beltavio.android.lbs.DrawableRes;
import com.beltavio.android.lbs.poi.QuestionGroupContent;

class QuestionRowHolder
{
  TextView numberText;

  TextView titleText;

  ImageView stateIcon;

  /**
   * The four icons are static, so all holders share one set, loaded once at the product icon size.
   */
  private static Bitmap questionMarkIcon = null;

  private static Bitmap correctIcon = null;

  private static Bitmap wrongIcon = null;

  private static Bitmap grayIcon = null;

  public void bind( String position, QuestionGroupContent item )
  {
    numberText.setText( position );

    titleText.setText( item.getHeading() );

    Boolean answerState = item.getAnsweredState();
    boolean unanswered = answerState == null;
    // An invalid item shows the gray icon whatever its answer. Otherwise a null state shows the
    // question mark, true shows correct and false shows wrong.
    boolean gray = !item.isValid();

    // Only correctIcon is checked, and the four icons are assigned together, so one check covers
    // all of them. The dimensions are truncated to whole pixels, so 47.8 becomes 47.
    if ( correctIcon == null )
    {
      // load icons
      int height = (int) AppHelper.getDimensionRes( DimenRes.product_icon_height );
      int width = (int) AppHelper.getDimensionRes( DimenRes.product_icon_width );
      questionMarkIcon = AppHelper.getResourceBitmap( DrawableRes.question_mark, width, height );
      correctIcon = AppHelper.getResourceBitmap( DrawableRes.correct, width, height );
      wrongIcon = AppHelper.getResourceBitmap( DrawableRes.wrong, width, height );
      grayIcon = AppHelper.getResourceBitmap( DrawableRes.question_mark_gray, width, height );
    }

    // set the state icon depending on its state
    if ( gray )
    {
      stateIcon.setImageBitmap( grayIcon );
    }
    else if ( unanswered )
    {
      stateIcon.setImageBitmap( questionMarkIcon );
    }
    else if ( answerState.booleanValue() )
    {
      stateIcon.setImageBitmap( correctIcon );
    }
    else
    {
      stateIcon.setImageBitmap( wrongIcon );
    }

  }
}
