/*
 * Feeds a list view with note rows, each for a point of interest's media item, and wires every
 * row's buttons to view, share, post, delete and edit actions. setNotes copies the items of a map
 * into a list sorted by rank and triggers a repaint, after which the list view calls getCount,
 * getItem and getView, all synchronized on the adapter so they share one lock with setNotes.
 * getView reuses row views through a NoteViewHolder and rebinds listeners on every call. The edit
 * and post dialogs read the note's text file through readNoteText, save edits as HTML with
 * newlines turned into <br/>, and ask the activity to refresh its overlays and info list
 * afterwards.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;
import com.beltavio.android.lbs.activities.LbsActivity;
import com.beltavio.android.lbs.poi.MediaItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Adapter for the list of notes. Since getView() is called very often when
 * repainting, it keeps the row controls in a view holder to avoid calling
 * findViewById() repeatedly.
 */
public class NoteListAdapter extends BaseAdapter
{
	private final String logTag = NoteListAdapter.class.getSimpleName();
	
	/**
	 * Rebuilt in place by setNotes; getCount, getItem and getView read it under the same lock.
	 */
	private List<MediaItem> notes = new ArrayList<MediaItem>();
	private ListView listView;
	final LbsActivity activity;
	
	public NoteListAdapter(ListView listView, LbsActivity activity)
	{
		this.listView = listView;
		this.activity = activity;
	}
	
	/**
	 * A null map leaves the list empty and still notifies observers, so the list view clears its
	 * rows.
	 */
	public synchronized void setNotes(Map<Integer, MediaItem> mediaItems)
	{
		notes.clear();
		if (mediaItems != null) {
			notes.addAll(mediaItems.values());
			// Sorts by descending rank: for ranks 3 and 5 the comparator returns 5 - 3 = 2, so the
			// rank-5 note comes first.
			Collections.sort(notes, new Comparator() {
				public int compare(Object lhs, Object rhs) {
					return ((MediaItem) rhs).getRank() - ((MediaItem) lhs).getRank();
				}
			});
		}
		notifyDataSetChanged();
	}
	
	@Override
	public synchronized int getCount()
	{
		return notes.size();
	}

	@Override
	public synchronized Object getItem(int position)
	{
		return notes.get(position);
	}

	@Override
	public synchronized long getItemId(int position)
	{
		// The id is the position, so it changes whenever setNotes reorders or replaces the list.
		return position;
	}

	@Override
	public synchronized View getView(final int position, View convertView, ViewGroup parent)
	{
		NoteViewHolder holder;
		final MediaItem item;
						
		// Only new rows are inflated and looked up; recycled rows keep their holder in the view
		// tag.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(Layouts.note_list_row, null);
			holder = new NoteViewHolder();
			holder.noteTextView = (TextView) convertView.findViewById(ViewIds.noteTextView);
			holder.editFrame = convertView.findViewById(ViewIds.btnEditNoteFrame);
			holder.deleteFrame = convertView.findViewById(ViewIds.btnDeleteNoteFrame);
			holder.facebookFrame = convertView.findViewById(ViewIds.btnPostToFacebookFrame);
			// facebook share button is hidden
			holder.facebookFrame.setVisibility(View.GONE);
			holder.shareFrame = convertView.findViewById(ViewIds.btnShareNoteFrame);
			holder.imageView = (ImageView) convertView.findViewById(ViewIds.noteImageView);
			holder.dateView = (TextView) convertView.findViewById(ViewIds.noteDate);
			convertView.setTag(holder);
		}
		item = notes.get(position);
		holder = (NoteViewHolder) convertView.getTag();
		// Tags the image with the row position; showTextNote clears this tag for text-only rows.
		holder.imageView.setTag(Integer.valueOf(position));
		// Listeners are rebound on every call because a recycled row may previously have shown a
		// different note.
		bindListeners(item, holder);
		// Media without a label shows the item's key as its text; a label without media shows a
		// text note with the image hidden; media with a label shows the label. An item with
		// neither a label nor any file falls through to the last branch and its row keeps whatever
		// it showed before.
		if ((item.hasImageFile() || item.hasPrimaryFile() || item.hasSecondaryFile()) && !item.hasLabel()) {
			holder.showMediaNote(item.getKey(), item.getFormattedDate(), item.getOwner(), item.getCategory());
		} else if (item.hasLabel() && !item.hasImageFile() && !item.hasPrimaryFile() && !item.hasSecondaryFile()) {
			holder.showTextNote(item.getLabel(), item.getFormattedDate());
		} else if ((item.hasImageFile() || item.hasPrimaryFile() || item.hasSecondaryFile()) && item.hasLabel()) {
			holder.showMediaNote(item.getLabel(), item.getFormattedDate(), item.getOwner(), item.getCategory());
		} else {
			System.err.println("Data storage logic failed");
		}
		
		return convertView;
	}

	/**
	 * Binds listeners to all controls in holder.
	 * 
	 * @param item the note shown in the row
	 * @param holder the holder to bind listeners to
	 */
	private void bindListeners(final MediaItem item, final NoteViewHolder holder) {
		// Opens the note in an external viewer, choosing the first present file in the order
		// image, audio (primary), video (secondary), then the text document.
		holder.imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				if (item.hasImageFile()) {
					i.setDataAndType(Uri.fromFile(item.getImageFile()), "image/*");
				} else if (item.hasPrimaryFile()) {
					i.setDataAndType(Uri.fromFile(item.getPrimaryFile()), "audio/*");
				} else if (item.hasSecondaryFile()) {
					i.setDataAndType(Uri.fromFile(item.getSecondaryFile()), "video/*");
				} else if (item.hasLabel()) {
					i.setDataAndType(Uri.fromFile(item.getDocumentFile()), "text/plain");
				}
				AppHelper.getContext().startActivity(i);				
			}
		});
		holder.facebookFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// Runs either directly on the UI thread when already logged in, or as the callback
				// of the Facebook login.
				Runnable afterLogin = new Runnable() {
					public void run() {
						// Notes with an audio file are not posted; they only get the
						// fb_no_sound_post toast.
						if (!item.hasPrimaryFile()) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
							alertDialogBuilder.setTitle(activity.getString(ResourceIds.fb_post_title));
							alertDialogBuilder.setMessage(activity.getString(ResourceIds.fb_post_message));
							
							LinearLayout panel = new LinearLayout(activity);
							panel.setOrientation(LinearLayout.VERTICAL);
							
							View textInputView = activity.getLayoutInflater().inflate(Layouts.input_text_layout, null);
							final EditText input = (EditText) textInputView.findViewById(ViewIds.inputText);
							input.setHint(AppHelper.getStringRes(ResourceIds.fb_post_message));
							input.setText(Html.fromHtml(readNoteText(item, holder)));
							panel.addView(textInputView);
							View btnClear = textInputView.findViewById(ViewIds.clearInputText);
							btnClear.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v)
								{
									input.setText("");
								}
							});
							
							// A preview image is added only for image or video notes, filled by
							// the item's owner.
							if (item.hasImageFile() || item.hasSecondaryFile()) {
								ImageView imageView = new ImageView(activity);
								item.getOwner().fillImageView(imageView);
								panel.addView(imageView);
							}
							
							alertDialogBuilder.setView(panel); 
							alertDialogBuilder.setPositiveButton(
									activity.getString(ResourceIds.fb_post_positive_btn),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											String text = input.getText().toString();
											// Image notes post the image, video notes post the
											// secondary file through postPhotoWithAlbum, and all
											// others post only the text.
											if (item.hasImageFile()) {
												activity.postPhoto(text, item.getImageFile());
											} else if (item.hasSecondaryFile()) {
												activity.postPhotoWithAlbum(text, item.getSecondaryFile());
											} else {
												activity.postMessage(text);
											}
											activity.resetOverlays().refreshInfoList();
										}
								});
							alertDialogBuilder.setNegativeButton(activity.getString(ResourceIds.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id){}
									});
							
							input.requestFocus();
							AlertDialog alertDialog = alertDialogBuilder.create();
							Window window = alertDialog.getWindow();
							window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							alertDialog.show();
						}  else {
							AppHelper.showLongToast(activity.getString(ResourceIds.fb_no_sound_post));
						}
					}
				};
				// Assure login before performing native Facebook operations
				boolean facebookLoggedIn = activity.isFacebookLoggedIn();
				if (!facebookLoggedIn) {
					activity.loginToFacebook(afterLogin);
				} else {
					AppHelper.runOnUiThread(afterLogin);
				}
				
			}
		});
		holder.facebookFrame.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// A long press logs out of Facebook and then shows the fb_logout message.
				activity.logoutFromFacebook();
				AppHelper.showLongToast(activity.getString(ResourceIds.fb_logout));
				return true;
			}
		});
		
		holder.shareFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				// Subject is the notes tab label and the current point of interest's label, e.g.
				// "Notes: Museum".
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, (AppHelper.getStringRes(ResourceIds.notes_tab_indicator) + ": " + activity.getCurrentPoi().getLabel()));
				sharingIntent.putExtra(Intent.EXTRA_TEXT, item.getLabel());
				sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// The same priority as the view action picks the attached stream; a label-only
				// note is shared as plain text with no stream.
				if (item.hasImageFile()) {
					sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(item.getImageFile()));
					sharingIntent.setType("image/*");
				} else if (item.hasPrimaryFile()) {
					sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(item.getPrimaryFile()));
					sharingIntent.setType("audio/*");
				} else if (item.hasSecondaryFile()) {
					sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(item.getSecondaryFile()));
					sharingIntent.setType("video/*");
				} else if (item.hasLabel()) {
					sharingIntent.setType("text/plain");
				} 
				AppHelper.getContext().startActivity(Intent.createChooser(sharingIntent, AppHelper.getStringRes(ResourceIds.share_via)));
			}
		});
		
		holder.deleteFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setTitle(activity.getString(ResourceIds.fb_delete_title));
				alertDialogBuilder.setMessage(activity.getString(ResourceIds.fb_delete_message));
				
				alertDialogBuilder.setPositiveButton(
						activity.getString(ResourceIds.button_ok),
						new DialogInterface.OnClickListener() {
							// Each present file is deleted and its reference cleared so the item
							// no longer reports that file; the image branch also detaches the
							// item's owner.
							public void onClick(DialogInterface dialog,int id) {
								if (item.hasImageFile()) {
									deleteFile(item.getImageFile());
									item.setImageFile(null);
									item.attachOwner(null, 0);
								}
								if (item.hasLabel()) {
									deleteFile(item.getDocumentFile());
									item.setDocumentFile(null);
								}
								if (item.hasPrimaryFile()) {
									deleteFile(item.getPrimaryFile());
									item.setPrimaryFile((File) null);
								}
								if (item.hasSecondaryFile()) {
									deleteFile(item.getSecondaryFile());
									item.setSecondaryFile((File) null);
								}
								activity.resetOverlays().refreshInfoList();
							}
					});
				alertDialogBuilder.setNegativeButton(
					activity.getString(ResourceIds.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
						}
					});
				 
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
			}
		});
		
		holder.editFrame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				showEditDialog(item, holder);
			}
		});
		
		holder.noteTextView.setClickable(true);
		holder.noteTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				showEditDialog(item, holder);
			}
		});
	}
	
	public void showEditDialog(final MediaItem item, final NoteViewHolder holder) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(activity.getString(ResourceIds.fb_edit_title));
		
		View textInputView = activity.getLayoutInflater().inflate(Layouts.input_text_layout, null);
		final EditText input = (EditText) textInputView.findViewById(ViewIds.inputText);
		input.setHint(AppHelper.getStringRes(ResourceIds.text_note_message));
		input.setText(Html.fromHtml(readNoteText(item, holder)));
		
		View btnClear = textInputView.findViewById(ViewIds.clearInputText);
		btnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				input.setText("");
			}
		});
		
		alertDialogBuilder.setView(textInputView);
		alertDialogBuilder.setPositiveButton(
				activity.getString(ResourceIds.save),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// Newlines become <br/> so that Html.fromHtml restores the line breaks
						// when the note is shown or edited again, e.g. "a\nb" is saved as
						// "a<br/>b".
						String text = input.getText().toString().replaceAll("\\n", "<br/>");
						if (item.hasLabel()) {
							File dataFile = item.getDocumentFile();
							writeText(dataFile, text);
						}
						if (item.hasImageFile()) {
							// Writes a text file next to the image by replacing ".png" with
							// ".txt", e.g. "notes/photo.png" becomes "notes/photo.txt";
							// String.replace changes every occurrence of the suffix in the path.
							String filename = item.getImageFile().toString().replace(".png", ".txt");
							File file = new File(filename);
							try {
								file.createNewFile();
								writeText(file, text);
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							System.err.println("Data storage logic failed");
						}
						if (item.hasPrimaryFile()) {
							// Same sidecar rule for audio: ".3gp" is replaced by ".txt".
							String filename = item.getPrimaryFile().toString().replace(".3gp", ".txt");
							File file = new File(filename);
							try {
								file.createNewFile();
								writeText(file, text);
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							System.err.println("Data storage logic failed");
						}
						if (item.hasSecondaryFile()) {
							// Same sidecar rule for video: ".m4v" is replaced by ".txt".
							String filename = item.getSecondaryFile().toString().replace(".m4v", ".txt");
							File file = new File(filename);
							try {
								file.createNewFile();
								writeText(file, text);
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							System.err.println("Data storage logic failed");
						}
						activity.resetOverlays().refreshInfoList();
					}
			});
		alertDialogBuilder.setNegativeButton(
			activity.getString(ResourceIds.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
				}
			});
		 
		AlertDialog alertDialog = alertDialogBuilder.create();
		input.requestFocus();
		Window window = alertDialog.getWindow();
		// Keeps the soft keyboard open when the dialog appears so the focused input can be typed
		// into at once.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		alertDialog.show();
	}
	
	private void playAudio(File file) {
        try {
        	MediaPlayer player  = new MediaPlayer();
            Uri uri = Uri.fromFile(file);
            player.setDataSource(AppHelper.getContext(), uri);
            // prepare() loads the source synchronously on the calling thread and must come before
            // start().
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e(logTag, "prepare() failed");
        }
    }
	
	private void writeText(File file, String text) {
		try {
			// PrintWriter creates the file or truncates an existing one, so the text replaces the
			// old content; a file that cannot be opened throws FileNotFoundException, which is
			// caught as an IOException.
			PrintWriter out = new PrintWriter(file);
			out.write(text);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	final boolean deleteFile(final File file) {
		// The returned value reflects only the file deletion, not whether the parent directory was
		// removed.
		boolean deleted = file.delete();
		// delete directory if empty
		File[] children = file.getParentFile().listFiles();
		// A null listing (parent not readable or not a directory) is treated like an empty
		// directory. The file must have a parent directory, otherwise getParentFile() returns null
		// here.
		if (children == null || children.length == 0) {
			file.getParentFile().delete();
		}
		return deleted;
	}
		
	/**
	 * Returns the note text as stored HTML, or the row's current text when the item has no
	 * document file to read.
	 */
	final String readNoteText(MediaItem item, final NoteViewHolder holder)
	{
		String text = "";
		if (item.hasLabel()) { 
			try
			{
				InputStream inputStream = new FileInputStream(item.getDocumentFile());
				InputStreamReader isr = new InputStreamReader(inputStream);
				BufferedReader reader = new BufferedReader(isr);
				String aux;
				
				// Lines are joined without separators, e.g. "a" and "b" become "ab"; line breaks
				// survive only as the <br/> markup written by the edit dialog.
				while ((aux = reader.readLine()) != null) {
					text = text + aux;
				}
			}
			catch (FileNotFoundException e)
			{
				// On a read error the text read so far is returned, which may be the empty string.
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		} else {
			// For media-only notes this is the key shown by getView, or the label already rendered
			// from HTML.
			text = holder.noteTextView.getText().toString();
		}
		return text;
	}

}
