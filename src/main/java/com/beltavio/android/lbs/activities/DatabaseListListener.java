/*
 * Handles taps on the launcher's database list, where each row position indexes the shared list of
 * image requests. A short click loads the item and, on success for a file-backed item, opens the
 * database named in the last-used preference rather than one taken from the item. A long click
 * completes the item, then either opens the details screen for items in the launcher's private
 * apps or rebuilds the app grids. Both handlers clear the launcher's editedDbPath right after
 * registering their listener, which may be before the callback runs.
 */
package com.beltavio.android.lbs.activities;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.utils.imageloader.FileImageRequest;
import com.beltavio.android.backend.utils.imageloader.ImageRequest;
import com.beltavio.android.backend.utils.imageloader.ResultListener;

import java.io.File;
import java.util.List;

/**
 * Set of click listeners for the launcher activity: a click opens a database,
 * a long click opens its details.
 */
class DatabaseListListener implements AdapterView.OnItemClickListener,
	AdapterView.OnItemLongClickListener {
    
    final BELTAVIOLbsAppLauncher launcher;
    /**
     * Positions from the adapter index this list directly, so it must keep the same order as the
     * displayed rows.
     */
    final List<ImageRequest> databases;
    public DatabaseListListener(BELTAVIOLbsAppLauncher launcher,
	    List dbs) {
	this.launcher = launcher;
	databases = dbs;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	final ImageRequest item = databases.get(pos);
	item.loadWithListener(new ResultListener() {

	    @Override
	    public void onSuccess() {

		if (item instanceof FileImageRequest) {
		    String databaseName = AppHelper
			    .getStringPref(Preferences.Keys.LAST_USED_DATABASE_NAME);
		    launcher.openDatabase(databaseName);
		}
	    }

	    @Override
	    public void onFailure() {

	    }
	});
	launcher.editedDbPath = null;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
	final ImageRequest item = databases.get(pos);
	item.completeWithListener(new ResultListener() {

	    @Override
	    public void onSuccess() {
		// Only items in the private apps get the details screen; any other item rebuilds the grids
		// instead.
		if (launcher.privateApps.contains(item)) {
		    Intent intent = new Intent(
			    launcher.getApplicationContext(),
			    DatabaseDetailsInput.class);
		    intent.putExtra(
			    "db_modify_gui_label_key",
			    item.getUrl());
		    // Only file-backed items get the file path extra; other items pass just their URL.
		    if (item instanceof FileImageRequest) {
			File cacheFile = ((FileImageRequest) item)
				.getCacheFile();
			intent.putExtra("db_modify_filepath_key",
				cacheFile.getAbsolutePath());
		    }
		    launcher.startActivityForResult(intent,
			    DatabaseDetailsInput.resultRequestCode);
		} else {
		    launcher.buildAppGrids();
		}
	    }

	    @Override
	    public void onFailure() {

	    }
	});
	launcher.editedDbPath = null;
	// Returning true consumes the long press, so no normal item click is also reported for it.
	return true;
    }

};
