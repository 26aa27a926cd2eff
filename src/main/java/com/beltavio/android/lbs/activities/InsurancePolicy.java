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
	protected InsurancePolicy$InsurancePolicyAccess dataAccess = new InsurancePolicy$InsurancePolicyAccess();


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
	protected View bindInsuranceField(final TextView label, final TextView valueField, final InsurancePolicy$InsurancePolicyAccess$InsuranceDataTag tag) {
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
	final void showEditDialog(String fieldName, final TextView valueField, final InsurancePolicy$InsurancePolicyAccess$InsuranceDataTag tag, int inputType) {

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
	private void saveEnteredValue(final InsurancePolicy$InsurancePolicyAccess$InsuranceDataTag tag, final EditText input) {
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
}
