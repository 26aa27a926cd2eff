/*
 * Feeds a ListView with one row per question group of the current POI. setItems replaces the
 * contents and notifies the list. getView fills each row through a QuestionRowHolder kept in the
 * view's tag and gives the row a click handler that opens PoiQuestionsQuiz for that question, with
 * results going to the supplied ResultListener. The list methods are synchronized on the adapter,
 * so setItems cannot change the list while a row is built.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltavio.android.backend.utils.ResultListener;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.activities.PoiQuestionsQuiz;
import com.beltavio.android.lbs.poi.ObjectOfInterest;
import com.beltavio.android.lbs.poi.QuestionGroupContent;

import java.util.ArrayList;
import java.util.List;

public class QuestionListAdapter extends BaseAdapter
{
  private final String logTag = QuestionListAdapter.class.getSimpleName();

  private ListView listView;

  private List<QuestionGroupContent> items = new ArrayList<QuestionGroupContent>();

  final LbsActivity activity;

  final ResultListener resultListener;

  ObjectOfInterest objectOfInterest = null;

  public QuestionListAdapter(ListView parent, LbsActivity activity, ResultListener resultListener)
  {
    this.listView = parent;
    this.activity = activity;
    this.resultListener = resultListener;
  }

  /**
   * Adds or replaces the list information.
   * 
   * @param poiInfosObjectList list of question groups to show
   */
  public synchronized void setItems( List<QuestionGroupContent> poiInfosObjectList, ObjectOfInterest currentPoi )
  {
    // The POI is stored as a field and read only when a row is clicked, so clicks use whatever POI
    // the latest setItems call supplied. It must be non-null by then, because its category id is
    // read.
    this.objectOfInterest = currentPoi;
    items.clear();
    if ( poiInfosObjectList != null )
    {
      // Copies the entries into the adapter's own list; a null list leaves the adapter empty.
      items.addAll( poiInfosObjectList );
    }

    // trigger refresh of listView and its child
    notifyDataSetChanged();
  }

  @Override
  public synchronized int getCount()
  {
    return items.size();
  }

  @Override
  public synchronized Object getItem( int position )
  {
    return items.get( position );
  }

  @Override
  public synchronized long getItemId( int position )
  {
    // Ids are just positions, so they do not stay tied to a question group across setItems calls.
    return position;
  }

  @Override
  public synchronized View getView( final int position, View convertView, ViewGroup parent )
  {
    View v = convertView;

    if ( items.size() == 0 )
    {
      // view is empty - hide it
      return new View( activity );
    }
    else
    {
      // A recycled view already carries its holder in the tag, so inflation and view lookups
      // happen only for new rows.
      if ( v == null )
      {
        LayoutInflater vi = activity.getLayoutInflater();
        v = vi.inflate( Layouts.question_list_row, null );

        // using ViewHolder-Pattern
        QuestionRowHolder viewHolder = new QuestionRowHolder();
        viewHolder.numberText = (TextView) v.findViewById( ViewIds.questionNumberTextView );
        viewHolder.titleText = (TextView) v.findViewById( ViewIds.questionTitleTextView );
        viewHolder.stateIcon = (ImageView) v.findViewById( ViewIds.usersSolutionStateIndicator );

        // important - remember the ui elements
        v.setTag( viewHolder );
      }

      QuestionRowHolder viewHolder = (QuestionRowHolder) v.getTag();

      QuestionGroupContent currentItem = items.get( position );

      // Rows are numbered from one, so position 0 shows "1".
      viewHolder.bind( "" + (position + 1), currentItem );

      View.OnClickListener listener = new View.OnClickListener()
      {
        @Override
        public void onClick( View v )
        {
          Intent startQuizActivityIntent = new Intent( activity, PoiQuestionsQuiz.class );
          // The extras carry the POI's category id, this row's question index and start_new_quiz
          // set to false.
          startQuizActivityIntent.putExtra( "poi_category_to_quiz_key", objectOfInterest.getCategory()
              .getId() );
          startQuizActivityIntent.putExtra( "poi_question_idx", position );
          startQuizActivityIntent.putExtra( "start_new_quiz", false );
          activity.startActivityForResultWithCallback( startQuizActivityIntent, PoiQuestionsQuiz.requestCode, resultListener );
        }
      };
      v.setOnClickListener( listener );

    }
    return v;
  }

}
