/*
 * Collects XML attributes from tags that Android's Html parser hands to a custom tag handler, then
 * answers typed queries about them. On each handleTag call, readAttributes reads the parser's
 * current element through reflection and adds its attributes to one shared map. The getters read
 * that map, either parsing numbers or comparing the POI type without regard to case.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.text.Editable;
import android.text.Html;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.xml.sax.XMLReader;

public class PoiXmlTagHandler implements Html.TagHandler
{
  public static final String APP_NAME = "beltavio";

  public static final String NEEDED_DAYS_KEY = "needed_days_before_deadline";

  public static final String POI_TYPE_KEY = "poi_type";

  public static final String DEADLINE_TYPE = "deadline";

  public static final String RELATIVE_FLOOR_CHANGE_KEY = "relative_floor_change_number";

  public static final String FLOORCHANGE_TYPE = "floorchange";

  public static final String TAG = PoiXmlTagHandler.class.getSimpleName();

  /**
   * Null means not yet computed. After the first isDeadline call the answer is kept, so that call
   * should come after parsing ends, or later attributes are not seen.
   */
  private Boolean deadlineCache = null;

  private Boolean floorChangeCache = null;

  /**
   * Never cleared, so attributes from all tags of one parse accumulate, and a repeated name keeps
   * its last value.
   */
  private final HashMap<String, String> attributes = new HashMap<String, String>();

  /**
   * get all attributes via reflection
   */
  private void readAttributes( XMLReader xmlReader )
  {
    try
    {
      // Reads private fields by name. getDeclaredField sees only fields declared on that exact
      // class. If any field is missing or has another type, the exception is logged and the map
      // keeps only what was put before the failure.
      Field elementField = xmlReader.getClass().getDeclaredField( "theNewElement" );
      elementField.setAccessible( true );
      Object element = elementField.get( xmlReader );
      if ( element != null )
      {
        Field attsField = element.getClass().getDeclaredField( "theAtts" );
        attsField.setAccessible( true );
        Object atts = attsField.get( element );

        Field dataField = atts.getClass().getDeclaredField( "data" );
        dataField.setAccessible( true );
        String[] datas = (String[]) dataField.get( atts );

        Field lengthField = atts.getClass().getDeclaredField( "length" );
        lengthField.setAccessible( true );
        int len = (Integer) lengthField.get( atts );

        // For the third attribute, i is 2, so its name is read from index 11 and its value from
        // index 14.
        for ( int i = 0; i < len; i++ )
        {
          // each attribute takes 5 entries: name at offset 1, value at offset 4
          attributes.put( datas[i * 5 + 1], datas[i * 5 + 4] );
        }
      }
    }
    catch ( Exception ex )
    {
      Log.d( TAG, "Exception: " + ex );

    }
  }

  @Override
  public void handleTag( boolean opening, String tag, Editable output, XMLReader xmlReader )
  {
    // Called for opening and closing tags alike; both read whatever element the parser currently
    // holds.
    readAttributes( xmlReader );
  }

  /**
   * number of days needed before a deadline, or null if not given or not a
   * number
   */
  public Integer getNeededDaysBeforeDeadline()
  {
    String neededPreparationTimeString = this.attributes.get( NEEDED_DAYS_KEY );
    if ( neededPreparationTimeString != null )
    {
      try
      {
        // A value such as "7" gives 7. Text like "seven" is logged and gives null, the same as a
        // missing attribute.
        return Integer.parseInt( neededPreparationTimeString );
      }
      catch ( NumberFormatException ex )
      {
        Log.d( TAG, "Could not parse neededPreparationTimeString " + neededPreparationTimeString + " to number" );
        return null;
      }
    }
    return null;
  }

  public boolean isDeadline()
  {
    if ( deadlineCache == null )
    {
      deadlineCache = false;
      String type = this.attributes.get( POI_TYPE_KEY );
      if ( type != null )
      {
        deadlineCache = type.equalsIgnoreCase( DEADLINE_TYPE );
      }
    }
    return deadlineCache;
  }

  public boolean isFloorChange()
  {
    if ( floorChangeCache == null )
    {
      floorChangeCache = false;
      String type = this.attributes.get( POI_TYPE_KEY );
      if ( type != null )
      {
        floorChangeCache = type.equalsIgnoreCase( FLOORCHANGE_TYPE );
      }
    }
    return floorChangeCache;
  }

  public Integer getRelativeFloorChangeNumber()
  {
    String floorChangeSteps = this.attributes.get( RELATIVE_FLOOR_CHANGE_KEY );
    if ( floorChangeSteps != null )
    {
      try
      {
        return Integer.parseInt( floorChangeSteps );
      }
      catch ( NumberFormatException ex )
      {
        Log.d( TAG, "Could not parse NeededRelativeFloorsToChangeNumber " + floorChangeSteps + " to number" );
        return null;
      }
    }
    return null;
  }
}
