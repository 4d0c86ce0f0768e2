/*
 * Edits one hop ingredient and returns it to the calling activity. onCreate takes the Hop from the
 * "extra.INGREDIRENT" extra, or builds a default when the extra is absent, and fills the form from
 * it. It then calls populateHopSpinner, which lists the stored hops followed by a trailing "new
 * hop" entry. Picking a stored hop copies its alpha acid and form into the ingredient, while
 * picking the trailing entry turns on new-hop mode. Save parses the fields, forces the boil time
 * to 0 for dry hops, stores the hop if in new-hop mode, and returns it with RESULT_OK. Cancel
 * returns RESULT_CANCELED, and a confirmed delete returns result code 1000.
 */
package com.ralneto.brewr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralneto.brewr.model.Hop;
import com.ralneto.brewr.storage.IngredientDao;

import java.util.ArrayList;
import java.util.Locale;

public class EditHop extends Activity {
	Hop ingredient;
	EditText weightField;
	EditText timeField;
	EditText alphaField;
	Spinner hopSpinner;
	Spinner typeSpinner;
	TextView ozLabel;
	CheckBox dryHopCheckBox;
	boolean newHopMode;
	TextView hopNameLabel;
	EditText hopNameField;
	ArrayAdapter<CharSequence> hopAdapter;
	/**
	 * Index-aligned with hopAdapter. It is null until populateHopSpinner assigns the queried list.
	 */
	ArrayList<Hop> hops;

	final CompoundButton.OnCheckedChangeListener dryHopListener =
		new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// A dry hop shows 0 minutes and locks the field. Unchecking restores
				// ingredient.boilTime truncated to whole minutes, so 60.0 shows "60". That field
				// is only updated on save, so the restored value is the one held before this edit.
				if (isChecked) {
					timeField.setText("0");
					timeField.setEnabled(false);
				} else {
					timeField.setText("" + (int) ingredient.boilTime);
					timeField.setEnabled(true);
				}
			}
		};

	final View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			final Intent intent = new Intent();
			// Commas become dots so that decimal-comma input such as "0,75" parses as 0.75.
			final String weightText = weightField.getText().toString().replace(',', '.');
			double weight;
			try {
				weight = Double.parseDouble(weightText);
			} catch (NumberFormatException e) {
				weight = 0;
			}
			ingredient.amount = weight;

			final String alphaText = alphaField.getText().toString().replace(',', '.');
			double alpha;
			try {
				alpha = Double.parseDouble(alphaText);
			} catch (NumberFormatException e) {
				alpha = 0;
			}
			ingredient.alphaAcid = alpha;

			double boilTime;
			// The time is parsed as a double, so "7,5" gives 7.5 even though onCreate shows whole
			// minutes.
			final String boilTimeString = timeField.getText().toString().replace(',', '.');
			try {
				boilTime = Double.parseDouble(boilTimeString);
			} catch (NumberFormatException e) {
				boilTime = 0;
			}

			// The type is taken from the spinner at save time: picking a hop from the list moves the
			// spinner to its form, and a later change by hand wins.
			ingredient.form = typeSpinner.getSelectedItemPosition();
			ingredient.boilTime = boilTime;
			ingredient.isDryHop = dryHopCheckBox.isChecked();
			// Checking dry hop overrides any typed time with 0.
			if (ingredient.isDryHop) {
				ingredient.boilTime = 0;
			}

			// In new-hop mode the trimmed typed name is used, and the hop is stored in the
			// database before it is returned.
			if (newHopMode) {
				ingredient.name = hopNameField.getText().toString().trim();
				IngredientDao.insertHop(getApplicationContext(), ingredient);
			}
			intent.putExtra("extra.INGREDIRENT", ingredient);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	final View.OnClickListener deleteListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// delete confirmation dialog
			showDialog(0);
		}
	};

	final View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	final AdapterView.OnItemSelectedListener hopSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view,
				final int position, final long id) {
			// Any position past the last hop index is the trailing "new hop" entry. With 3 hops,
			// position 3 turns on new-hop mode.
			if (position > hops.size() - 1) {
				setNewHopMode();
			} else {
				setExistingHopMode();
				final Hop h = hops.get(position);
				// Re-selecting the hop the ingredient already names, as happens during
				// populateHopSpinner, returns early and keeps the alpha acid already in the field.
				if (h.name.equals(ingredient.name)) {
					return;
				}
				alphaField.setText("" + h.alphaAcid);
				ingredient.alphaAcid = h.alphaAcid;
				ingredient.form = h.form;
				typeSpinner.setSelection(h.form);
				ingredient.name = h.name;
			}
		}

		@Override
		public void onNothingSelected(final AdapterView<?> parent) {
		}
	};

	/**
	 * Returns true only when the ingredient's name was not yet stored and the ingredient was
	 * inserted, so its name is in the queried list and gets selected. Unlike the grain editor,
	 * this method does not consult newHopMode. The adapter is not cleared, so it must run only
	 * once.
	 */
	private boolean populateHopSpinner() {
		boolean newItemAdded = false;
		if (!IngredientDao.hasHop(this, ingredient.name)) {
			IngredientDao.insertHop(this, ingredient);
			newItemAdded = true;
		}
		hops = IngredientDao.queryHops(this);
		int i = 0;
		for (final Hop hop : hops) {
			hopAdapter.add(hop.name);
			if (hop.name.equals(ingredient.name)) {
				hopSpinner.setSelection(i);
			}
			i++;
		}
		hopAdapter.add(getText(R.string.new_hop_spinner_item));
		return newItemAdded;
	}

	void setExistingHopMode() {
		newHopMode = false;
		hopNameField.setVisibility(View.GONE);
		hopNameLabel.setVisibility(View.GONE);
	}

	void setNewHopMode() {
		newHopMode = true;
		hopNameField.setVisibility(View.VISIBLE);
		hopNameLabel.setVisibility(View.VISIBLE);
	}

	/**
	 * Keeps ingredient.form in step with the type spinner as the user changes it.
	 */
	final AdapterView.OnItemSelectedListener hopTypeSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view,
				final int position, final long id) {
			ingredient.form = position;
		}

		@Override
		public void onNothingSelected(final AdapterView<?> parent) {
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.applyTheme(this);
		setContentView(R.layout.edit_hop);
		ActivityHelper.setActionBarTitle(this, R.string.edit_hop);
		weightField = (EditText) findViewById(R.id.weight);
		timeField = (EditText) findViewById(R.id.time);
		alphaField = (EditText) findViewById(R.id.alpha);
		ozLabel = (TextView) findViewById(R.id.oz_label);
		hopNameField = (EditText) findViewById(R.id.hop_name);
		hopNameLabel = (TextView) findViewById(R.id.hop_name_label);

		findViewById(R.id.button_save).setOnClickListener(saveListener);
		findViewById(R.id.button_delete).setOnClickListener(deleteListener);
		findViewById(R.id.button_cancel).setOnClickListener(cancelListener);

		hopSpinner = (Spinner) findViewById(R.id.spinner_hops);
		hopAdapter =
			new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		hopAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		hopSpinner.setAdapter(hopAdapter);
		hopSpinner.setOnItemSelectedListener(hopSelectedListener);

		typeSpinner = (Spinner) findViewById(R.id.spinner_hop_type);
		typeSpinner.setOnItemSelectedListener(hopTypeSelectedListener);

		// The extra is null when no ingredient was passed. The default amount is then 28 in metric
		// mode or 1 otherwise, and delete is disabled.
		ingredient = (Hop) getIntent().getSerializableExtra("extra.INGREDIRENT");
		if (ingredient == null) {
			ingredient = new Hop();
			ingredient.alphaAcid = 10.0;
			ingredient.name = "Generic Hops";
			ingredient.boilTime = 60.0;
			ingredient.isMetric = AppPrefs.isMetric(this);
			ingredient.amount = ingredient.isMetric ? 28.0 : 1.0;
			findViewById(R.id.button_delete).setEnabled(false);
		}
		// Metric amounts are shown with no decimals (28.0 shows "28"), and other amounts with two
		// (1.0 shows "1.00"), using a dot as the separator.
		if (ingredient.isMetric) {
			ozLabel.setText("g");
			weightField.setText(String.format(Locale.US, "%.0f", ingredient.amount));
		} else {
			weightField.setText(String.format(Locale.US, "%.2f", ingredient.amount));
		}
		weightField.requestFocus();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alphaField.setText("" + ingredient.alphaAcid);
		timeField.setText("" + (int) ingredient.boilTime);
		// The time field starts locked for dry hops, matching what dryHopListener does.
		timeField.setEnabled(!ingredient.isDryHop);
		typeSpinner.setSelection(ingredient.form);
		dryHopCheckBox = (CheckBox) findViewById(R.id.checkbox_dry_hop);
		// The checkbox is set before its listener is attached, so the initial state does not reset
		// the time field.
		dryHopCheckBox.setChecked(ingredient.isDryHop);
		dryHopCheckBox.setOnCheckedChangeListener(dryHopListener);

		// Runs last because it looks up ingredient.name.
		final boolean newHopWasAdded = populateHopSpinner();
		if (newHopWasAdded) {
			// "hop added" dialog
			showDialog(1);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case 0: // delete confirmation
				return new AlertDialog.Builder(this)
					.setTitle("Delete")
					.setMessage("Are you sure you want to delete this ingredient?")
					.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// result code telling the caller to delete the ingredient
							setResult(1000);
							finish();
						}
					})
					.setNegativeButton("Cancel", null)
					.create();
			case 1: // new hop added to the database
				return new AlertDialog.Builder(this)
					.setTitle("Hop added")
					.setMessage("Hop \"" + ingredient.name + "\" was added to the database.")
					.setPositiveButton(android.R.string.ok, null)
					.create();
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// newHopMode is not stored here, so after recreation it is false until the hop spinner
		// reports a selection.
		super.onSaveInstanceState(outState);
	}
}
