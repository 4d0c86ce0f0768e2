/*
 * Edits one grain ingredient and returns it to the calling activity. onCreate takes the Grain from
 * the "extra.INGREDIRENT" extra, or builds a default when the extra is absent, and fills the form
 * from it. It then calls populateGrainSpinner, which lists the stored grains followed by a
 * trailing "new grain" entry. Picking a stored grain copies its properties into the ingredient,
 * while picking the trailing entry turns on new-grain mode. On save the fields are parsed back
 * into the ingredient, which is stored as a new grain if in that mode, and sent back with
 * RESULT_OK. Cancel returns RESULT_CANCELED, and a confirmed delete returns result code 1000.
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

import com.ralneto.brewr.model.Grain;
import com.ralneto.brewr.storage.IngredientDao;

import java.util.ArrayList;
import java.util.Locale;

public class EditFermentable extends Activity {
	Grain ingredient;
	EditText weightField;
	EditText weightOzField;
	EditText gravityField;
	EditText colorField;
	Spinner grainSpinner;
	TextView lbLabel;
	TextView ozLabel;
	/**
	 * True while the spinner's trailing "new grain" entry is chosen. It is kept across recreation
	 * through onSaveInstanceState and read back in onCreate before the spinner is filled.
	 */
	boolean newGrainMode;
	TextView grainNameLabel;
	EditText grainNameField;
	ArrayAdapter<CharSequence> grainAdapter;
	Spinner typeSpinner;
	CheckBox lateAdditionCheckBox;
	EditText boilTimeField;
	/**
	 * Index-aligned with grainAdapter: spinner position i is grains.get(i), and the position one
	 * past the last grain is the "new grain" entry.
	 */
	ArrayList<Grain> grains = new ArrayList<Grain>();

	final CheckBox.OnCheckedChangeListener lateAdditionListener =
		new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// The save handler only ever sets isMashIngredient to true, so unchecking the box
				// clears it only through this listener.
				ingredient.isMashIngredient = isChecked;
				boilTimeField.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				findViewById(R.id.label_boil_time).setVisibility(boilTimeField.getVisibility());
				findViewById(R.id.label_min).setVisibility(boilTimeField.getVisibility());
			}
		};

	final View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			final Intent intent = new Intent();
			// Commas become dots so that decimal-comma input still parses. For example, "1,5" is
			// read as 1.5.
			final String weightText = weightField.getText().toString().replace(',', '.');
			final String weightOzText = weightOzField.getText().toString().replace(',', '.');
			final String colorString = colorField.getText().toString().replace(',', '.');
			final String gravityString = gravityField.getText().toString().replace(',', '.');
			double weight;
			double weightOz;
			double color;
			double potential;
			try {
				weight = Double.parseDouble(weightText);
			} catch (NumberFormatException e) {
				weight = 0;
			}
			try {
				weightOz = Double.parseDouble(weightOzText);
			} catch (NumberFormatException e) {
				weightOz = 0;
			}
			// Pounds and ounces combine into one value. For example, 2 lb and 8 oz gives 2 + 8/16
			// = 2.5. In metric mode the ounce field is hidden but still holds the "0" set in
			// onCreate, so the kilogram value passes through unchanged.
			ingredient.weightValue = weight + (weightOz / 16);
			try {
				color = Double.parseDouble(colorString);
			} catch (NumberFormatException e) {
				color = 0;
			}
			ingredient.color = color;
			try {
				potential = Double.parseDouble(gravityString);
			} catch (NumberFormatException e) {
				// Unlike the other fields, which fall back to 0, unparseable gravity falls back to
				// 1.
				potential = 1;
			}
			ingredient.gravity = potential;
			// In new-grain mode the typed name (trimmed) and the chosen type are taken, and the
			// grain is stored in the database before it is returned.
			if (newGrainMode) {
				ingredient.name = grainNameField.getText().toString().trim();
				ingredient.type = typeSpinner.getSelectedItemPosition();
				IngredientDao.insertGrain(getApplicationContext(), ingredient);
			}
			// Boil time is read only for late additions. Unparseable text leaves the previous
			// time unchanged.
			if (lateAdditionCheckBox.isChecked()) {
				ingredient.isMashIngredient = true;
				final String s = boilTimeField.getText().toString();
				try {
					ingredient.time = Integer.parseInt(s);
				} catch (NumberFormatException e) {
				}
			}
			// Uses the same extra key that onCreate reads the ingredient from.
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

	final AdapterView.OnItemSelectedListener grainSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view,
				final int position, final long id) {
			// Any position past the last grain index is the trailing entry added by
			// populateGrainSpinner. With 5 grains, positions 0 to 4 are grains and position 5
			// turns on new-grain mode.
			if (position > grains.size() - 1) {
				setNewGrainMode();
			} else {
				setExistingGrainMode();
				final Grain g = grains.get(position);
				// Re-selecting the grain the ingredient already names, as happens when
				// populateGrainSpinner selects it, returns early. This keeps the color and gravity
				// already in the fields and in the ingredient.
				if (g.name.equals(ingredient.name)) {
					return;
				}
				gravityField.setText("" + g.gravity);
				colorField.setText("" + g.color);
				ingredient.name = g.name;
				ingredient.type = g.type;
				ingredient.flags = g.flags;
				ingredient.color = g.color;
				ingredient.gravity = g.gravity;
				typeSpinner.setSelection(g.type);
			}
		}

		@Override
		public void onNothingSelected(final AdapterView<?> parent) {
		}
	};

	private void setExistingGrainMode() {
		newGrainMode = false;
		grainNameField.setVisibility(View.GONE);
		grainNameLabel.setVisibility(View.GONE);
		// The type is locked for stored grains because it is copied from the selected grain.
		typeSpinner.setEnabled(false);
	}

	private void setNewGrainMode() {
		newGrainMode = true;
		grainNameField.setVisibility(View.VISIBLE);
		grainNameLabel.setVisibility(View.VISIBLE);
		typeSpinner.setEnabled(true);
	}

	/**
	 * Returns true only when the ingredient's name was not yet stored and the ingredient was
	 * inserted. Because the ingredient is inserted first, its name is in the queried list and gets
	 * selected. The adapter is never cleared, so a second call would add duplicate entries.
	 */
	private boolean populateGrainSpinner() {
		boolean newItemAdded = false;
		if (!IngredientDao.hasGrain(this, ingredient.name)) {
			IngredientDao.insertGrain(this, ingredient);
			newItemAdded = true;
		}
		loadGrains();
		int i = 0;
		for (final Grain grain : grains) {
			grainAdapter.add(grain.name);
			if (grain.name.equals(ingredient.name)) {
				grainSpinner.setSelection(i);
			}
			i++;
		}
		// The trailing entry, which grainSelectedListener recognises by its position past the end
		// of grains.
		grainAdapter.add(getString(R.string.new_grain_spinner_item));
		if (newGrainMode) {
			grainSpinner.setSelection(grainAdapter.getCount() - 1);
		}
		return newItemAdded;
	}

	private void loadGrains() {
		grains = IngredientDao.queryGrains(this);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.applyTheme(this);
		setContentView(R.layout.edit_fermentable);
		ActivityHelper.setActionBarTitle(this, R.string.edit_grain);

		weightField = (EditText) findViewById(R.id.weight);
		lbLabel = (TextView) findViewById(R.id.lb_label);
		ozLabel = (TextView) findViewById(R.id.oz_label);
		weightOzField = (EditText) findViewById(R.id.weight_oz);
		gravityField = (EditText) findViewById(R.id.gravity);
		colorField = (EditText) findViewById(R.id.color);
		typeSpinner = (Spinner) findViewById(R.id.spinner_type);
		grainNameField = (EditText) findViewById(R.id.grain_name);
		grainNameLabel = (TextView) findViewById(R.id.grain_name_label);
		lateAdditionCheckBox = (CheckBox) findViewById(R.id.checkbox_late_addition);
		lateAdditionCheckBox.setOnCheckedChangeListener(lateAdditionListener);
		boilTimeField = (EditText) findViewById(R.id.boil_time);
		findViewById(R.id.button_save).setOnClickListener(saveListener);
		findViewById(R.id.button_delete).setOnClickListener(deleteListener);
		findViewById(R.id.button_cancel).setOnClickListener(cancelListener);

		grainSpinner = (Spinner) findViewById(R.id.spinner_grains);
		grainAdapter =
			new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		grainAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		grainSpinner.setAdapter(grainAdapter);
		grainSpinner.setOnItemSelectedListener(grainSelectedListener);

		// The extra is null when no ingredient was passed. A default grain is then built, and
		// delete is disabled because there is nothing to delete yet.
		ingredient = (Grain) getIntent().getSerializableExtra("extra.INGREDIRENT");
		if (ingredient == null) {
			ingredient = new Grain();
			ingredient.name = "Two-row (US)";
			ingredient.color = 1.8;
			ingredient.gravity = 1.037;
			ingredient.type = 0;
			ingredient.flags = 0;
			ingredient.weightValue = 1.0f;
			findViewById(R.id.button_delete).setEnabled(false);
			ingredient.isMetric = AppPrefs.isMetric(this);
		}
		// Locale.US forces a dot as the decimal separator, so 1.0 is shown as "1.000".
		weightField.setText(String.format(Locale.US, "%.3f", ingredient.weightValue));
		if (ingredient.isMetric) {
			weightOzField.setVisibility(View.INVISIBLE);
			lbLabel.setText("kg");
			ozLabel.setVisibility(View.INVISIBLE);
		}
		weightField.requestFocus();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		weightOzField.setText("0");
		colorField.setText("" + ingredient.color);
		gravityField.setText("" + ingredient.gravity);
		typeSpinner.setSelection(ingredient.type);
		// Setting the checkbox fires lateAdditionListener only if its state changes, so the
		// boil-time visibility is also set directly below.
		lateAdditionCheckBox.setChecked(ingredient.isMashIngredient);
		boilTimeField.setVisibility(ingredient.isMashIngredient ? View.VISIBLE : View.GONE);
		boilTimeField.setText("" + ingredient.time);
		findViewById(R.id.label_boil_time).setVisibility(boilTimeField.getVisibility());
		findViewById(R.id.label_min).setVisibility(boilTimeField.getVisibility());

		// The flag is restored before the spinner is filled so that populateGrainSpinner can
		// select the trailing entry.
		if (savedInstanceState != null) {
			newGrainMode = savedInstanceState.getBoolean("newGrainMode");
		}
		// Runs last because it looks up ingredient.name, which must already be set from the extra
		// or the defaults.
		final boolean newGrainWasAdded = populateGrainSpinner();
		if (newGrainWasAdded) {
			// "grain added" dialog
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
			case 1: // new grain added to the database
				return new AlertDialog.Builder(this)
					.setTitle("Grain added")
					.setMessage("Grain \"" + ingredient.name + "\" was added to the database.")
					.setPositiveButton(android.R.string.ok, null)
					.create();
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the mode flag is stored here.
		outState.putBoolean("newGrainMode", newGrainMode);
	}
}
