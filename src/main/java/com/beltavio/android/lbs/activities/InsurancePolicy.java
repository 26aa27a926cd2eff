package com.beltavio.android.lbs.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltavio.android.backend.utils.AppHelper;
import com.beltavio.android.lbs.DrawableRes;
import com.beltavio.android.lbs.Layouts;
import com.beltavio.android.lbs.ResourceIds;
import com.beltavio.android.lbs.ViewIds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import android.util.Log;
import android.util.Xml;
import at.ixdavan.bauinf.utils.ConfigRegistry;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;
import com.beltavio.android.backend.utils.Preferences;

/**
 * Abstract activity showing an insurance form; subclasses create the field views, bind them with
 * bindInsuranceField and fill focusableViews in the order next/previous should walk.
 */
abstract public class InsurancePolicy extends Activity {
	
	private final String logTag = this.getClass().getSimpleName();

	// -----------------------------------------------------------------------
	// private variables and constants
	//

	final private int dateInputMode = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
	
	// -----------------------------------------------------------------------
	// protected and override
	//
	/**
	 * List of views that can receive focus
	 */
	protected List<View> focusableViews = new ArrayList<View>();

	/**
	 * Its constructor already reads the data file, and onStart reads it again, so values edited
	 * elsewhere show up when the activity returns.
	 */
	protected InsurancePolicyAccess dataAccess = new InsurancePolicyAccess();


	// -----------------------------------------------------------------------
	// implement standard activity methods
	//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Layouts.insurance_policy_erv_at);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloading replaces the in-memory map with what is on disk, so any put must have been
		// saved first; put saves at once.
		dataAccess.loadFromFile();
		setupLogo();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// ----------------------------------------------------------------------
	// Setup Views
	//
	/**
	 * Setup the logo-button, which sends the user to the web information 
	 * about the insurance
	 */
	protected void setupLogo() {
		ImageView buttonLogo = (ImageView) findViewById(ViewIds.insurance_policy_logo);
		if (buttonLogo != null) {
			buttonLogo.setImageResource(DrawableRes.insurance_policy_logo);
			buttonLogo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String weblink = AppHelper.getStringRes(ResourceIds.insurance_weblink);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(weblink));
					AppHelper.getContext().startActivity(intent);
				}
			});
		}		
	}

	/**
	 * Setup all parts of the Insurance-Field:
	 * Label, Input and Value. The value is initialized with the 
	 * stored value for the tag.
	 * 
	 * @param label the label view with a resourceID as its id-value
	 * @param valueField the view for the field value
	 * @param tag the dataTag describing the field data
	 */
	protected View bindInsuranceField(final TextView label, final TextView valueField, final InsurancePolicyAccess.InsuranceDataTag tag) {
		// 5 dp converted to pixels for the current screen density, used as bottom margin under
		// label and value.
		final int margin = AppHelper.dpToPx(5);
		applyMargins(label, 0, 0, 0, margin);
		applyMargins(valueField, 0, 0, 0, margin);
		
		// setBackground requires API level 16
		if (Build.VERSION.SDK_INT >= 16) {
			// This EditText is never shown; it only lends its default background so the read-only
			// value field looks like an input.
			final EditText dummy = new EditText(InsurancePolicy.this);
			valueField.setBackground(dummy.getBackground());
		}
		
		// show value stored for this type
		String value = dataAccess.get(tag.tagKeyString);
		// A key unknown to the data map yields null, shown as an empty field.
		valueField.setText((value == null) ? "" : value);
		// Not focusable, so touching it never opens the keyboard on the field itself; edits go
		// only through the dialog.
		valueField.setFocusable(false);

		// show input-dialog to change what is displayed (and stored)
		View.OnTouchListener cl = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				// Reacting only to ACTION_UP opens one dialog per tap; moveFocus relies on this by
				// sending a synthetic ACTION_UP.
				if (e.getAction() == MotionEvent.ACTION_UP) {
					// The field's own input type decides the dialog mode, so a subclass marks date
					// fields by giving them exactly the date input type.
					showEditDialog(label.getText().toString(), valueField, tag, valueField.getInputType());
					return true;
				}
				return false;
			}
		};
		label.setClickable(true);
		label.setOnTouchListener(cl);
		valueField.setClickable(true);
		valueField.setOnTouchListener(cl);

		return valueField;
	}

	private void applyMargins(View v, int deltaLeft, int deltaTop, int deltaRight, int deltaBottom) {
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		if (mlp != null) {
			mlp.setMargins(deltaLeft, deltaTop, deltaRight, deltaBottom);
		}
	}

	/**
	 * Show a input-dialog to enter the value for one of the fields
	 * 
	 * @param fieldName name of the edited field
	 * @param valueField view where the value will be shown
	 * @param tag the tag for this field
	 * @param inputType type of input this field needs
	 */
	final void showEditDialog(String fieldName, final TextView valueField, final InsurancePolicyAccess.InsuranceDataTag tag, int inputType) {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(AppHelper.getStringRes(ResourceIds.my_emergency_data));

		LayoutInflater layoutInflater = this.getLayoutInflater();

		View dView = layoutInflater.inflate(Layouts.input_data_layout, null);

		// Depending on input-type inputDate OR inputText will be invisible!
		final EditText input = (EditText) dView.findViewById(ViewIds.inputText);
		final DatePicker dateChooser = (DatePicker) dView.findViewById(ViewIds.inputDate);

		// An exact match is required: a date input type combined with any extra flag is edited as
		// plain text.
		final boolean isDateEdit = inputType == dateInputMode;

		if (isDateEdit) {
			// date edit -- disable edittext and show inputDate
			input.setEnabled(false);
			dateChooser.setVisibility(View.VISIBLE);

			// try to init the date from the input-field
			Calendar cal = dataAccess.parseDate(valueField.getText().toString());
			// An empty or unparsable stored value falls back to today's date.
			if (cal == null)
				cal = GregorianCalendar.getInstance();

			dateChooser.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
					new DatePicker.OnDateChangedListener() {						
						@Override
						public void onDateChanged(DatePicker picker, int year, int month, int day) {							
							Calendar cal = new GregorianCalendar(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
							// update the text in the edit-field
							input.setText(dataAccess.formatDate(cal));
						}
					});
			// Only the spinners are shown; the calendar widget is hidden.
			dateChooser.setCalendarViewShown(false);
			dateChooser.setSpinnersShown(true);
			// init the input-field
			input.setText(dataAccess.formatDate(cal));
		} else {
			// simple edit -- hide calendarview
			dateChooser.setVisibility(View.GONE);
			input.setEnabled(true);
			input.setInputType(inputType);
			input.setText(valueField.getText());
			// Copying the field's filters keeps limits such as maximum length the same inside the
			// dialog.
			input.setFilters(valueField.getFilters());
		}
		
		// show the name of the edited dataset
		((TextView) dView.findViewById(ViewIds.dataName)).setText(fieldName);
		
		dialogBuilder.setView(dView);

		// clear button
		View clearButton = dView.findViewById(ViewIds.clearInputText);
		clearButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				input.setText("");				
			}
		});

		// ok button
		dialogBuilder.setPositiveButton(AppHelper.getStringRes(ResourceIds.ok),
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both date and text edits are read from the text box; in date mode the
						// picker keeps it updated on every change.
						saveEnteredValue(tag, input);
						setupLogo();
					}
				});
		
		// cancel button
		dialogBuilder.setNegativeButton(AppHelper.getStringRes(ResourceIds.button_cancel),
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel stores nothing; the field keeps its previous text.
						dialog.cancel();						
					}
				});

		final AlertDialog dialog = dialogBuilder.create();

		// Only text edits get focus and a forced keyboard; date edits use the spinners.
		if (!isDateEdit) {
			// if date-field editing is activated -> text-edit is not needed
			input.requestFocus();
			// open keyboard
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		// Next and previous save the entry, close this dialog and open the dialog of the
		// neighbouring field.
		dView.findViewById(ViewIds.nextButton).setOnClickListener(
				new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						saveEnteredValue(tag, input);						
						dialog.dismiss();
						focusNext(valueField);
					}
				});
		
		dView.findViewById(ViewIds.previousButton).setOnClickListener(
				new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						saveEnteredValue(tag, input);
						dialog.dismiss();
						focusPrevious(valueField);
					}
				});


		dialog.show();
	}

	/**
	 * Read and save field the value when it's changed
	 * This will be saved into a local file and 
	 * into the AppPreferences if a tag applies
	 * 
	 * @param tag the tag of the edited field
	 * @param input the field holding the entered value
	 */
	private void saveEnteredValue(final InsurancePolicyAccess.InsuranceDataTag tag, final EditText input) {
		// Values are trimmed before storing, so surrounding blanks are never saved.
		String value = input.getText().toString().trim();
		dataAccess.put(tag.tagKeyString, value);
		// Tags without a preference key, such as birthday and notes, go only to the local file.
		if (tag.globalUserDataKeyString != null)
			AppHelper.putStringPreference(tag.globalUserDataKeyString, value);
		setupLogo();		
	}

	// ---------------------------------------------------------------------
	// change the focus
	//

	final void focusNext(View currentFocus) {
		// Moves to the following field, wrapping from the last to the first.
		moveFocus(currentFocus, 1);
	}

	final void focusPrevious(View currentFocus) {
		moveFocus(currentFocus, -1);
	}

	/**
	 * moves the focus by delta views, wrapping around the list
	 * 
	 * @param currentFocus the currently focused view
	 * @param delta number of views to move, negative to move backwards
	 */
	private void moveFocus(View currentFocus, int delta) {
		int index = focusableViews.indexOf(currentFocus);
		// Gives +1 or -1; a delta of 0 would divide by zero.
		int direction = delta / Math.abs(delta);
		// With the current view not in the list, indexOf gives -1, so moving forward lands on
		// index 0 and moving back on the last view.
		for (int j = Math.abs(delta); j > 0; j--) {
			index += direction;
			// Wraps both ways, for example size 4: index 3 plus 1 becomes 0, index 0 minus 1
			// becomes 3. An empty list still fails on the get below.
			if (index >= focusableViews.size())
				index = 0;
			if (index < 0)
				index = focusableViews.size() - 1;
		}
		// focus the view anyhow -- touch will do that
		focusableViews.get(index).dispatchTouchEvent(
				MotionEvent.obtain(SystemClock.uptimeMillis(),
						SystemClock.uptimeMillis(),
						MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/**
	 * Keeps the insurance form values in a map backed by an XML file and mirrors some of them into the
	 * app preferences.
	 */
	public static class InsurancePolicyAccess {
	
		private final String logTag = this.getClass().getSimpleName();
	
		// ---------------------------------------
		// settings and parameters
		//
		private final String encoding = "UTF-8";	
		/**
		 * Day first with dots, for example 05.03.2024; parseDate and formatDate both use this pattern.
		 */
		private final String dateFormat = "dd.MM.yyyy";
	
		// ---------------------------------------
		// variables and objects
		//
		private final String fileName = "insuranceData.xml";
		private final String rootElement = "insuranceData";

		/**
		 * Starts as null and is filled by loadFromFile through resetValues, which runs in the
		 * constructor.
		 */
		private Map<String, String> values = null;

	
		/**
		 * Constructor
		 * 
		 */
		public InsurancePolicyAccess() {			
			// load the stored values				
			loadFromFile();
		}

		/*****************************************
		 * private Storage Functions
		 */
	
		private synchronized void resetValues() {
			// Every known tag starts as an empty string, so get returns null only for keys that are
			// not tags.
			values = new HashMap<String, String>();
			for (InsuranceDataTag tag : InsuranceDataTag.values()) {
				values.put(tag.tagKeyString, "");
			}
		}
	
		/**
		 * Load all insurance-data from the local file to the maps
		 */
		synchronized protected void loadFromFile() {
			Log.i(logTag, "parseSavedInsuranceDataFromFile");

			// Reset first so that fields missing from the file end up empty and not holding old
			// values.
			resetValues();

			try {
				FileInputStream fis = new FileInputStream(getDataFile());
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(fis, encoding);

				int eventType = xpp.getEventType();

				String tagName = null;
				String text = null;

				// If next throws, parsing stops and the values read so far are kept.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						Log.i(logTag, "Found Start document");
						break;
					case XmlPullParser.START_TAG:
						// Only the most recent start tag is tracked; text is stored under it, and the
						// root element is skipped because it is not in the map.
						tagName = xpp.getName();
					
						Log.i(logTag, "Found Start Tag " + tagName);
						break;
					case XmlPullParser.END_TAG:
						String endTagName = xpp.getName();
						Log.i(logTag, "Found End Tag " + endTagName);
						break;
					case XmlPullParser.TEXT:
						text = xpp.getText();
					
						// Only names that are already map keys are stored, so unknown elements in the
						// file are ignored.
						if (values.containsKey(tagName)) {
							Log.i(logTag, "Saving found End Tag " + tagName + " with value " + text);
							// An empty element sends no TEXT event, so its field stays empty after the
							// reset.
							values.put(tagName, text);

							// search for the global-key
							for(InsuranceDataTag tag : InsuranceDataTag.values()) {
								if (tag.tagKeyString.equals(tagName)) {
									// this happens only for the fields where data is stored in both lists
									if (tag.globalUserDataKeyString != null) {
										// save into appPreferences, too							
										AppHelper.putStringPreference(tag.globalUserDataKeyString, text);
									}
									break;
								}
							}
						
						}
						else
							Log.i(logTag, "Found End Tag " + tagName + " with value " + text + " which is not to be used in app");
					
					
						break;
					default:
						break;
					}
					try {
						eventType = xpp.next();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
						eventType = XmlPullParser.END_DOCUMENT;
					} catch (IOException e) {
						e.printStackTrace();
						eventType = XmlPullParser.END_DOCUMENT;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Write all the currently used values to the local data-file
		 */
		synchronized private void saveToFile() {

			try {
				// Opening the stream empties the file before serializing, so a failure later can leave
				// it empty.
				FileOutputStream fos = new FileOutputStream(getDataFile()); 
			
				XmlSerializer serializer = Xml.newSerializer();
				StringWriter writer = new StringWriter();
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
			
				// Start the root tag				
				serializer.startTag(null, rootElement);
			
				for (InsuranceDataTag tag : InsuranceDataTag.values()) {
					// Start the simple tag
					String tagStr = tag.tagKeyString;
					serializer.startTag(null, tagStr);					
					// Write the value
					String value = values.get(tagStr);
					serializer.text((value != null) ? value : "");					
					// End the simple tag
					serializer.endTag(null, tagStr);
				}
				// End the root tag
				serializer.endTag(null, rootElement);
			
				serializer.endDocument();				
				serializer.flush();		
			
				String dataString = writer.toString();						
				// getBytes uses the platform default charset while the declaration says UTF-8;
				// Android's default is UTF-8.
				fos.write(dataString.getBytes());				
				fos.close();
			
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Get the data-file, if the file doesn't exist,
		 * a new file will be created
		 * 
		 * @return reference to the file
		 */
		synchronized private File getDataFile() {
			String dir = getDataDir();
			File pathFile = new File(dir, fileName);
			if (!pathFile.exists()) {
				// Creates any missing folders; an IOException from createNewFile is only printed and
				// the path is still returned.
				pathFile.getParentFile().mkdirs();
				try {
					pathFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return pathFile;
		}

		/**
		 * Get the path for the data-dir in which local app-data is saved
		 * @return the path to the storage dir
		 */
		private String getDataDir() {
			// The config gives a folder under the app's folder; the default is relative to the working
			// directory.
			return ConfigRegistry.getConfig("General").getString("data_store_dir", "Userdata");
		}

		/*********************************************
		 * Insurance-Data Values access 
		 */
	
		/**
		 * Put a given value to the internal data
		 * 
		 * @param key the key to store the value under
		 * @param value the value to store
		 */
		synchronized public void put(String key, String value) {
			// Each put writes the whole file again at once.
			values.put(key, value);
			saveToFile();
		}

		/**
		 * Return the value associated with the given key
		 * 
		 * @param key the key to look up
		 * @return the value associated with the given key, 
		 * 		may also be null if key doesn't exist
		 */
		synchronized public String get(String key) {
			return values.get(key);
		}
	
		/*************************************************
		 * Values validation and data transformation
		 */

		/**
		 * checks if the given time is within the insurance's validity 
		 * 
		 * @param date the time to check
		 * @return true if the date is within the insurance's validity. false otherwise
		 * 		  if any of needed dates cannot be parsed from the stored insurance data, false is returned
		 */
		public boolean isWithinValidity(Calendar date) {
			// null means neither bound could be checked; that case returns false, as does a null date.
			Boolean responseValue = null;
			Calendar validFromDate = parseDate(get(InsuranceDataTag.VALID_FROM_DATE.tagKeyString));
			if (date != null && validFromDate != null) {
				// make the set time equal
				validFromDate.set(Calendar.HOUR_OF_DAY, 0);
				validFromDate.set(Calendar.MINUTE, 0);
				validFromDate.set(Calendar.SECOND, 0);
				// with equal times they'll be within the same day
				boolean isWithinStart = date.after(validFromDate);
				if (responseValue == null)
					responseValue = isWithinStart;
				else if (responseValue && isWithinStart)
					responseValue = true;
				else
					responseValue = false;
			}
			Calendar validToDate = parseDate(get(InsuranceDataTag.VALID_TO_DATE.tagKeyString));
			if (date != null && validToDate != null) {
				// make the set time equal
				validToDate.set(Calendar.HOUR_OF_DAY, 23);
				validToDate.set(Calendar.MINUTE, 59);
				validToDate.set(Calendar.SECOND, 59);
				boolean isWithinEnd = date.before(validToDate);
				if (responseValue == null)
					responseValue = isWithinEnd;
				else if (responseValue && isWithinEnd)
					responseValue = true;
				else
					responseValue = false;
			}
			return (responseValue != null) ? responseValue : false;
		}
	
		/**
		 * Returns null on empty or unparsable input. Parsing is lenient, so for example 32.01.2024
		 * becomes 01.02.2024.
		 */
		public Calendar parseDate(String dateStr) {
			Calendar cal = null;
			try {
				SimpleDateFormat sdfUs = new SimpleDateFormat(dateFormat);	
				Date date = sdfUs.parse(dateStr);
				cal = new GregorianCalendar();
				cal.setTime(date);
			}

			catch (Exception e) {
				Log.i(logTag, "Error parsing dateString '" + dateStr + "'");
			}
			return cal;
		}
	
		/**
		 * Returns null if the calendar is null.
		 */
		public String formatDate(Calendar date) {
			String dateStr = null;
			try {
				Date time = date.getTime();
			
				SimpleDateFormat sdfUs = new SimpleDateFormat(dateFormat);	
				dateStr = sdfUs.format(time);
			}

			catch (Exception e) {
				Log.i(logTag, "Error parsing Date '" + ((date != null) ? date.toString() : "null") + "'");
			}
			return dateStr;
		}		

		/**
		 * One constant per form field; the order here is the element order written to the data file.
		 */
		public enum InsuranceDataTag {
			//id of field, corresponding global key
			INSURANCE_USER_GIVEN_NAME("user_given_name", 
					Preferences.GlobalUserDataKeys.INSURANCE_FORENAME.key),
			INSURANCE_USER_SURNAME("user_surname",
					Preferences.GlobalUserDataKeys.INSURANCE_SURNAME.key),
			INSURANCE_USER_COMPANY("user_company",
					Preferences.GlobalUserDataKeys.INSURANCE_COMPANY.key),
			/**
			 * Birthday and notes have no preference key and are kept only in the local XML file.
			 */
			INSURANCE_USER_BIRTHDAY("user_birthday",
					null),	
			INSURANCE_USER_TELEPHONE_NUMBER("user_telephone_number",
					Preferences.GlobalUserDataKeys.INSURANCE_PHONE_NUMBER.key),
			INSURANCE_USER_MAIL_ADDRESS("user_mail_address",
					Preferences.GlobalUserDataKeys.INSURANCE_EMAIL_ADDRESS.key),	
			INSURANCE_USER_TRIP_START_DATE("user_trip_start_date",
					Preferences.GlobalUserDataKeys.INSURANCE_TRIP_START.key),
			INSURANCE_USER_TRIP_END_DATE("user_trip_end_date",
					Preferences.GlobalUserDataKeys.INSURANCE_TRIP_END.key),	
			INSURANCE_POLICY_NUMBER("insurance_number",
					Preferences.GlobalUserDataKeys.INSURANCE_POLICY_NUMBER.key),	
			VALID_FROM_DATE("valid_from_date",
					Preferences.GlobalUserDataKeys.INSURANCE_VALID_FROM.key),
			VALID_TO_DATE("valid_to_date",
					Preferences.GlobalUserDataKeys.INSURANCE_VALID_TO.key),
	
			USER_NOTES("user_notes",
					null)
			;
	
			/**
			 * Key this data is stored under inside an xml-document
			 */
			public final String tagKeyString;
			/**
			 * Key this data is stored under inside the appPreferences
			 */
			public final String globalUserDataKeyString;
	
			/**
			 * Constructor
			 * @param tagKeyString key inside the xml-document
			 * @param userDataKeyString key inside the appPreferences, may be null
			 */
			private InsuranceDataTag(
					String tagKeyString, String userDataKeyString) {
				// tagKeyString must be unique: loading matches XML element names against it and stops at
				// the first match.
				this.tagKeyString = tagKeyString;
				this.globalUserDataKeyString = userDataKeyString;
			}
		}
	}
}
