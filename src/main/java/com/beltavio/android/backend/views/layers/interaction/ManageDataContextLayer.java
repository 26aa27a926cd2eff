/*
 * Provides a search screen over stored pictures, maps and locations, with tap to open and long
 * press to open or delete. The constructor inflates the layout, waits for the database on a worker
 * thread, and then wires the buttons and loads the first result list on the UI thread. Every
 * search goes through search or searchFromField into loadResults. loadResults rebuilds the list
 * adapter and keeps the returned id and type arrays in fields, so a list position can index both
 * arrays in openItem and deleteItem. After a confirmed delete the current search runs again, which
 * rebuilds the list and the arrays together.
 */
package com.beltavio.android.backend.views.layers.interaction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import at.ixdavan.bauinf.db.Picture;
import at.ixdavan.bauinf.model.ips.RegionNode;
import at.ixdavan.bauinf.utils.ConfigRegistry;

import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.NavigationActivity;
import com.beltavio.android.backend.backendAccess.DatabaseAccess;
import com.beltavio.android.backend.backendAccess.DatabaseManager;
import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.views.layers.Layer;
import com.beltavio.android.maps.google.GoogleMapsActivity;
import com.beltavio.android.maps.osm.OSMActivity;
import com.beltavio.android.resources.Id;
import com.beltavio.android.resources.Layout;
import com.beltavio.android.resources.ResourceIds;

@SuppressWarnings("deprecation")
public class ManageDataContextLayer extends LinearLayout implements Layer {
  /**
   * Offset into the array returned by searchItems: labels are read at this index, ids at the next
   * one, and types at the one after.
   */
  private static final int	DEFAULT_INDEX			= 0;

  private ListView					resultList;
  private EditText					searchField;
  private CheckBox					showAllCheckBox;
  NavigationActivity				host					= null;
  private boolean							layerVisible	= false;
  /**
   * itemTypes and itemIds are parallel to the displayed labels, so one list position indexes both.
   * loadResults replaces them on each successful search, and they stay null until then.
   */
  String[]										itemTypes			= null;
  private Integer[]						itemIds				= null;
  private AlertDialog					contextMenu;
  AlertDialog	mapChooser;

  public ManageDataContextLayer(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    host = (NavigationActivity) context;
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    addView(inflater.inflate(Layout.manage_data_context_layout, null), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    // The database wait runs on its own thread, and only its boolean result is handed back to the
    // UI thread.
    new Thread(new Runnable() {

      @Override
      public void run()
      {
        final boolean started = DatabaseManager.waitForStartup();
        AppHelper.runOnUiThread(new Runnable() {
          @Override
          public void run()
          {
            // If startup did not succeed, initViews and initListView never run, so resultList
            // stays null and setVisible only records the visibility flag.
            if (started) {
              initViews();
              initListView();
              setWillNotDraw(true);
            }
          }
        });
      }
    }).start();

  }

  final void initViews()
  {

    this.searchField = (EditText) findViewById(Id.searchEditText);
    Button searchButton = (Button) findViewById(Id.searchButton);
    searchButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v)
      {
        searchFromField();
      }
    });
    Button cancel = (Button) findViewById(Id.cancelButton);
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v)
      {
        host.getNavigationView().setManageDataContextScreenVisibility(false);
      }
    });
    setupShowAll();
    setupSyncButton();

    Button clearSearchButton = (Button) findViewById(Id.buttonClearSearch);
    clearSearchButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v)
      {
        // An empty query clears the field, and loadResults turns it into the "*" query, which
        // lists everything.
        search("");
      }
    });

    Button mapsButton = (Button) findViewById(Id.mapsButton);
    // The maps button is shown and wired only when this General config flag is set; false is the
    // fallback.
    boolean allowMaps = ConfigRegistry.getConfig("General").getBoolean("allow_online_maps_download", false);
    if (allowMaps) {
      mapsButton.setVisibility(VISIBLE);
      mapsButton.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v)
        {
          mapChooser = createMapChooserDialog();
          mapChooser.show();
        }

      });
    } else {
      mapsButton.setVisibility(GONE);
    }
  }

  /**
   * The checkbox starts unchecked. Its state is passed to searchItems on every search, so each
   * toggle re-runs the search with the current field text.
   */
  private void setupShowAll()
  {
    showAllCheckBox = (CheckBox) findViewById(Id.checkBoxShowAll);
    showAllCheckBox.setChecked(false);
    showAllCheckBox.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v)
      {
        searchFromField();
      }
    });
  }

  @Override
  public void drawLayer(Canvas g)
  {}

  /**
   * When shown, the layer first refreshes the results from the field text and then becomes
   * visible. Before the views are initialised, only the flag changes. The method returns the
   * requested value.
   */
  @Override
  public boolean setVisible(boolean visible)
  {
    if (resultList != null) {
      if (visible) {
        searchFromField();
        resultList.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
      } else {
        setVisibility(View.GONE);
        resultList.setVisibility(View.GONE);
      }
    }
    layerVisible = visible;
    return visible;
  }

  @Override
  public boolean isVisible()
  {
    return layerVisible;
  }

  public void searchFromField()
  {
    search(searchField.getText().toString().trim());
  }

  /**
   * A null query falls back to the field text. Any other query is trimmed and written back into
   * the field, so the field and the list show the same search.
   */
  public void search(String query)
  {
    if (query != null) {
      searchField.setText(query.trim());
      searchField.invalidate();
      loadResults(query.trim());
    } else {
      searchFromField();
    }
    postInvalidate();
  }

  private void setupSyncButton()
  {
    Button syncButton = (Button) findViewById(Id.buttonSync);
    // The sync button is visible only when this General config flag is set, with false as the
    // fallback.
    boolean allowNetwork = ConfigRegistry.getConfig("General").getBoolean("allow_network_data_synchronization", false);
    // TODO: implementation
    if (allowNetwork) {
      // show button and set on click listener
      syncButton.setVisibility(View.VISIBLE);
      syncButton.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View arg0)
        {
          AppHelper.showNotImplemented("synchronize");
        }
      });
    } else {
      syncButton.setVisibility(View.GONE);
    }
  }


  /**
   * Dispatches on the type string stored at this list position; "map" entries are loaded as plans.
   * Each known type closes the screen after opening the item, while an unknown type does nothing
   * and leaves the screen open.
   */
  protected void openItem(int index)
  {
    if (itemTypes[index].equals("picture")) {
      final Picture p = BackgroundService.getBackendConnection().getPicture(itemIds[index]);
      host.showPicture(p);
      host.getNavigationView().setManageDataContextScreenVisibility(false);
    } else if (itemTypes[index].equals("map")) {

      final RegionNode m = BackgroundService.getBackendConnection().loadMap(itemIds[index]);
      host.loadPlan(m, 0.0);
      host.getNavigationView().setManageDataContextScreenVisibility(false);
    } else if (itemTypes[index].equals("location")) {
      openLocation(itemIds[index]);
      host.getNavigationView().setManageDataContextScreenVisibility(false);
    }
  }

  /**
   * The dialog cannot be dismissed with back. "Yes" deletes the item and then re-runs the search,
   * so the list and the parallel arrays are rebuilt and the old positions are not reused.
   */
  protected void confirmDelete(final int index)
  {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(host);
    dialogBuilder.setMessage(AppHelper.getStringRes(ResourceIds.ask_for_delete)).setCancelable(false)
        .setPositiveButton(AppHelper.getStringRes(ResourceIds.yes), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id)
          {
            deleteItem(index);
            searchFromField();
          }
        }).setNegativeButton(AppHelper.getStringRes(ResourceIds.no), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id)
          {
            dialog.cancel();
          }
        });
    dialogBuilder.create().show();
  }

  /**
   * Exceptions from the backend are printed and swallowed, and the caller still refreshes the list
   * afterwards.
   */
  protected void deleteItem(int index)
  {
    try {
      if (itemTypes[index].equals("picture")) {
        BackgroundService.getBackendConnection().deletePicture(itemIds[index]);
      } else if (itemTypes[index].equals("map")) {
        BackgroundService.getBackendConnection().deleteMap(itemIds[index]);
      } else if (itemTypes[index].equals("location")) {
        BackgroundService.getBackendConnection().deleteLocation(itemIds[index]);
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The dialog item indexes 0 and 1 match the order of items, so 0 opens and 1 asks to delete.
   * Returning true consumes the long press, so no normal item click follows it.
   */
  protected boolean showItemOptions(View view, final int position, long id)
  {
    final CharSequence[] items = { AppHelper.getStringRes(ResourceIds.open), AppHelper.getStringRes(ResourceIds.delete) };
    final int[] ACTIONS = { 0, 1 };
    AlertDialog.Builder builder = new AlertDialog.Builder(host);
    builder.setTitle(AppHelper.getStringRes(ResourceIds.options));

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item)
      {
        if (item == ACTIONS[0]) {
          openItem(position);
        } else if (item == ACTIONS[1]) {
          confirmDelete(position);
        }
        invalidate();
      }
    };
    builder.setItems(items, listener);
    contextMenu = builder.create();
    contextMenu.show();
    return true;
  }

  private void loadResults(String query)
  {
    // A null or empty query becomes "*". When the service is not running or the result is null,
    // the previous list and arrays are left untouched.
    if (query == null || query.equals("")) {
      query = "*";
    }
    if (BackgroundService.isRunning()) {
      Object[] res = BackgroundService.getBackendConnection().searchItems(query, showAllCheckBox.isChecked());
      if (res != null) {
        String[] items = (String[]) res[DEFAULT_INDEX];
        itemIds = (Integer[]) res[DEFAULT_INDEX + 1];
        itemTypes = (String[]) res[DEFAULT_INDEX + 2];
        // Only the first item of each run of equal consecutive types gets a heading. For types
        // [map, map, picture] and labels [a, b, c], the labels become "Plans || a", " || b" and
        // "Images || c". A type that shows up again after another type gets its heading again.
        String[] caption = new String[items.length];
        // position within the current group of equal item types; the caption is only shown on the first one
        int idx = 0;
        int i = 0;
        for (i = 0; i < items.length; i++) {

          if (i > 0 && !itemTypes[i].equals(itemTypes[i - 1])) {
            idx = 0;
          }

          if (idx == 0) {
            if (itemTypes[i].equals("location")) { // TODO: sprachliterale
              caption[i] = "Locations";
            } else if (itemTypes[i].equals("map")) {
              caption[i] = "Plans";
            } else if (itemTypes[i].equals("picture")) {
              caption[i] = "Images";
            } else {
              caption[i] = "";
            }
          } else {
            caption[i] = "";
          }
          // The " || " separator is added even when the caption is empty.
          items[i] = caption[i] + " || " + items[i];
          idx++;
        }
        // The adapter and both listeners are rebuilt for each result, so click positions always
        // index the itemTypes and itemIds from this same search.
        SearchResultAdapter adapter = new SearchResultAdapter(this, host, Layout.manage_data_context_layout, items);
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id)
          {
            openItem(position);
          }
        });
        resultList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
          @Override
          public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id)
          {
            return showItemOptions(view, position, id);
          }
        });
      }
    }
  }

  private void showMapChooser()
  {
    if (mapChooser != null) {
      mapChooser.show();
    }
  }


  private void openLocation(int id)
  {
    // Locations are read through DatabaseAccess, while pictures and maps come from the backend
    // connection.
    at.ixdavan.bauinf.db.Location l = DatabaseAccess.getInstance().getLocation(id);
    host.loadLocation(l);
  }


  /**
   * resultList must be assigned before loadResults, which sets its adapter. The null query loads
   * every item.
   */
  final void initListView()
  {
    resultList = (ListView) findViewById(Id.listView);
    loadResults(null);
  }

  /**
   * A new dialog is built on each click of the maps button. Entry 0 starts GoogleMapsActivity with
   * REQUEST_GOOGLE_PIC and entry 1 starts OSMActivity with REQUEST_OSM_PIC, so the host can tell
   * the two results apart.
   */
  public AlertDialog createMapChooserDialog()
  {
    final String[] items = { "Google Maps", "Open Street Maps" };

    AlertDialog.Builder builder = new AlertDialog.Builder(host);
    builder.setTitle(AppHelper.getStringRes(ResourceIds.choose_map_application));
    builder.setItems(items, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item)
      {
        if (item == 0) {
          Intent intentGoogle = new Intent(AppHelper.getContext(), GoogleMapsActivity.class);
          host.startActivityForResult(intentGoogle, NavigationActivity.REQUEST_GOOGLE_PIC);
        }
        if (item == 1) {
          Intent intentOsm = new Intent(AppHelper.getContext(), OSMActivity.class);
          host.startActivityForResult(intentOsm, NavigationActivity.REQUEST_OSM_PIC);
        }
      }
    });
    return builder.create();
  }


}
