/*
 * Holds the views of one answer row and fills them from adapter.answers at a given position. Each
 * of the four view fields may be null and is updated only when present, so one holder class serves
 * every row kind. The free text field gets a single TextWatcher per view, tagged with the holder,
 * which writes edits back into whichever answer was bound last.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltavio.android.lbs.poi.CheckableAnswerContent;

/**
 * View holder for an answer row of a quiz question. Choice rows show the answer text on the choice
 * button and, once the solution is shown (read only), mark the correct answers; free text rows
 * edit the stored answer text; mapping rows list the answer text.
 */
class AnswerRowHolder
{
  final PoiQuestionAnswerAdapter adapter;

  View view;

  CompoundButton correctChoiceBtn;

  CompoundButton choiceBtn;

  LinearLayout mappingAnswersStub;

  EditText freeTextAnswer;

  /**
   * Updated on every bind so the watcher, created once, follows the row's current answer when the
   * view is recycled.
   */
  private CheckableAnswerContent boundAnswer;

  AnswerRowHolder( PoiQuestionAnswerAdapter adapter )
  {
    this.adapter = adapter;
  }

  public void bind( int position, boolean checked, boolean readOnly )
  {
    // position must be a valid index into adapter.answers.
    final CheckableAnswerContent answer = adapter.answers.get( position );
    boundAnswer = answer;

    if ( choiceBtn != null )
    {
      choiceBtn.setText( answer.getSpannedText() );
      choiceBtn.setChecked( checked );
      // the row view takes the clicks
      choiceBtn.setClickable( false );
    }

    if ( correctChoiceBtn != null )
    {
      // the solution is shown only in read only mode
      correctChoiceBtn.setVisibility( readOnly ? View.VISIBLE : View.GONE );
      // Ticked when isCheckable returns true for the answer.
      correctChoiceBtn.setChecked( answer.isCheckable() );
      correctChoiceBtn.setClickable( false );
    }

    if ( freeTextAnswer != null )
    {
      // The tag marks that the watcher was already added; without this check each rebind would
      // stack another watcher.
      if ( freeTextAnswer.getTag() == null )
      {
        // one watcher per recycled view; it writes into the answer bound last
        freeTextAnswer.addTextChangedListener( new TextWatcher()
        {
          public void beforeTextChanged( CharSequence s, int start, int count, int after ) {}

          public void onTextChanged( CharSequence s, int start, int before, int count ) {}

          public void afterTextChanged( Editable s )
          {
            if ( boundAnswer != null && freeTextAnswer.isEnabled() )
            {
              boundAnswer.setAnswerText( s.toString() );
            }
          }
        } );
        freeTextAnswer.setTag( this );
      }
      // Disabled while setText runs, so the watcher's isEnabled check skips this programmatic
      // change and loading the text does not write it back.
      freeTextAnswer.setEnabled( false );
      String text = answer.getAnswerText();
      // A null answer text shows as an empty field.
      freeTextAnswer.setText( text != null ? text : "" );
      // Editing, and with it the write-back, is allowed only when the row is not read only.
      freeTextAnswer.setEnabled( !readOnly );
    }

    if ( mappingAnswersStub != null )
    {
      // Old labels from a recycled row are dropped before the single new label is added.
      mappingAnswersStub.removeAllViews();
      // view must be set before bind when this stub exists, since its context builds the label.
      TextView label = new TextView( view.getContext() );
      label.setText( answer.getSpannedText() );
      mappingAnswersStub.addView( label );
    }
  }
}
