/*
 * Lets the user edit one misc ingredient passed in the intent under "extra.INGREDIRENT", or a
 * default one when none is given, and returns it to the caller. onCreate wires the views, then
 * loadYeasts fills the picker spinner from IngredientDao, and populateFields copies the ingredient
 * into the form. Picking a stored entry copies its name, notes and type into the shared ingredient
 * field; picking the trailing extra entry reveals a name field so that save stores a new entry.
 * Save writes the form back into the ingredient and returns it with RESULT_OK, delete confirms
 * through dialog 0 and returns result code 1000, and cancel returns RESULT_CANCELED.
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

import com.ralneto.brewr.model.Misc;
import com.ralneto.brewr.storage.IngredientDao;

import java.util.ArrayList;

public class EditMisc extends Activity {

    Spinner miscTypeSpinner;
    TextView notesField;
    TextView quantityField;
    Spinner yeastSpinner;

    TextView nameLabel;
    EditText nameField;
    /**
     * Mirrors the visibility of the name views; saveListener reads it to decide whether the typed
     * name becomes a new database entry.
     */
    boolean nameVisible;

    CheckBox boilCheckBox;
    /**
     * Keeps the boil time field enabled only while the boil checkbox is checked; populateFields
     * sets the same state directly for the initial values.
     */
    final CompoundButton.OnCheckedChangeListener boilCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            boilTimeField.setEnabled(isChecked);
        }
    };

    EditText boilTimeField;
    /**
     * The ingredient being edited; onCreate sets it before loadYeasts runs, and both the spinner
     * pick and save mutate it in place before it is returned.
     */
    Misc ingredient;

    private void hideNameField() {
        nameVisible = false;
        nameLabel.setVisibility(View.GONE);
        nameField.setVisibility(View.GONE);
    }

    private void showNameField() {
        nameVisible = true;
        nameLabel.setVisibility(View.VISIBLE);
        nameField.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true only when the ingredient had to be inserted, which onCreate uses to show dialog
     * 1. If several stored entries share the ingredient's name, the last one ends up selected,
     * since each match calls setSelection. The extra entry appended last has index
     * ingredients.size(), so with three stored entries it sits at position 3.
     */
    private boolean loadYeasts() {
        int position = 0;
        boolean hasNewItem = false;

        // Inserting before the query lets the ingredient being edited appear in the list it is
        // matched against.
        if (!IngredientDao.hasMiscIngredient(this, ingredient.name)) {
            IngredientDao.insertMiscIngredient(this, ingredient);
            hasNewItem = true;
        }

        ingredients = IngredientDao.queryMiscIngredients(this);

        for (Misc yeast : ingredients) {
            yeastAdapter.add(yeast.name);

            if (yeast.name.equals(ingredient.name)) {
                yeastSpinner.setSelection(position);
            }

            position++;
        }

        yeastAdapter.add(getText(R.string.new_yeast_spinner_item));
        return hasNewItem;
    }

    /**
     * Spinner positions 0 to size-1 map one to one onto this list; a position past its end means
     * the extra entry.
     */
    ArrayList<Misc> ingredients;
    final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Example: with 3 stored entries, position 3 is greater than 2, so the name field
            // appears and the ingredient is left untouched.
            if (position > ingredients.size() - 1) {
                showNameField();
                return;
            } else {
                hideNameField();
            }

            Misc picked = ingredients.get(position);

            // Skipping when the name already matches keeps the initial selection made by
            // loadYeasts from overwriting the passed-in notes and type. When a different entry is
            // picked, populateFields refills the whole form, so unsaved edits to quantity or boil
            // time revert to the ingredient's stored values.
            if (picked != null && !ingredient.name.equals(picked.name)) {
                ingredient.notes = picked.notes;
                ingredient.name = picked.name;
                ingredient.miscType = picked.miscType;
                miscTypeSpinner.setSelection(ingredient.miscType);
                populateFields();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing
        }
    };

    final View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent returnIntent = new Intent();
            double amount = 0;

            // Commas become dots so "2,5" parses as 2.5; empty or non-numeric text leaves the
            // amount at 0.
            try {
                amount = Double.parseDouble(quantityField.getText().toString()
                        .replace(',', '.'));
            } catch (NumberFormatException e) {
                // Default to zero
            }

            ingredient.amount = amount;
            ingredient.miscType = miscTypeSpinner.getSelectedItemPosition();
            ingredient.notes = notesField.getText().toString();

            // Only when the extra entry was picked does the typed name replace the ingredient's
            // name and get inserted into the database; otherwise the name from the picked entry
            // stays.
            if (nameVisible) {
                ingredient.name = nameField.getText().toString().trim();
                IngredientDao.insertMiscIngredient(getApplicationContext(), ingredient);
            }

            ingredient.isBoilAddition = boilCheckBox.isChecked();

            int boilTime = 0;

            // Parsed as an integer, so "1.5" or an empty field gives a time of 0.
            try {
                String timeString = boilTimeField.getText().toString();
                boilTime = Integer.parseInt(timeString);
            } catch (NumberFormatException e) {
                // Default to zero
            }

            ingredient.time = boilTime;

            // Same key that onCreate reads, so the edited object travels back under the name it
            // came in with.
            returnIntent.putExtra("extra.INGREDIRENT", ingredient);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    };

    // Delete item
    final View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the confirmation built by onCreateDialog case 0; nothing finishes until the
            // user confirms there.
            showDialog(0);
        }
    };

    final View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    /**
     * Amount is printed through string concatenation, so 2 shows as "2.0". A non-boil ingredient
     * always shows "0" for boil time, whatever time it stores.
     */
    void populateFields() {
        quantityField.setText(ingredient.amount + "");
        notesField.setText(ingredient.notes);

        miscTypeSpinner.setSelection(ingredient.miscType);

        boilCheckBox.setChecked(ingredient.isBoilAddition);
        String boilTimeString = ingredient.isBoilAddition ? ingredient.time + "" : "0";
        boilTimeField.setText(boilTimeString);
        boilTimeField.setEnabled(ingredient.isBoilAddition);
    }

    ArrayAdapter<CharSequence> yeastAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityHelper.applyTheme(this);
        setContentView(R.layout.edit_misc);
        ActivityHelper.setActionBarTitle(this, R.string.edit_misc);

        nameLabel = (TextView) findViewById(R.id.misc_name_label);
        nameField = (EditText) findViewById(R.id.misc_name);

        yeastSpinner = (Spinner) findViewById(R.id.spinner_yeasts);

        yeastAdapter = new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_spinner_item);
        yeastAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yeastSpinner.setAdapter(yeastAdapter);
        yeastSpinner.setOnItemSelectedListener(itemSelectedListener);

        ingredient = (Misc) getIntent().getSerializableExtra("extra.INGREDIRENT");

        // Without an extra, a fresh Misc with a placeholder name and type index 6 is edited
        // instead.
        if (ingredient == null) {
            ingredient = new Misc();
            ingredient.name = "Generic ingredient";
            ingredient.miscType = 6;
        }

        miscTypeSpinner = (Spinner) findViewById(R.id.spinner_misc_type);

        boilCheckBox = (CheckBox) findViewById(R.id.checkbox_boil_addition);
        boilCheckBox.setOnCheckedChangeListener(boilCheckListener);

        boilTimeField = (EditText) findViewById(R.id.boil_time);

        notesField = (TextView) findViewById(R.id.notes);
        quantityField = (TextView) findViewById(R.id.quantity);

        findViewById(R.id.button_save).setOnClickListener(saveListener);
        findViewById(R.id.button_delete).setOnClickListener(deleteListener);
        findViewById(R.id.button_cancel).setOnClickListener(cancelListener);

        // Must run after the ingredient and all views are assigned, since it reads ingredient.name
        // and sets the spinner selection; dialog 1 also reads ingredient.name for its message.
        final boolean hasNewItem = loadYeasts();

        if (hasNewItem) {
            showDialog(1);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Runs after loadYeasts so the form shows the ingredient's own values.
        populateFields();
        quantityField.requestFocus();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final AlertDialog.Builder builder;

        // Ids 0 and 1 match the showDialog calls in deleteListener and onCreate; any other id goes
        // to the superclass.
        switch (id) {
            case 0: {
                builder = new AlertDialog.Builder(this)
                        .setTitle("Delete")
                        .setMessage(
                                "Are you sure you want to delete this ingredient?")

                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Result code 1000, with no intent data, is what sets a confirmed
                                // delete apart from save and cancel.
                                setResult(1000);
                                finish();
                            }
                        }).setNegativeButton("Cancel", null);

                break;
            }

            case 1: {
                builder = new AlertDialog.Builder(this)
                        .setTitle("Ingredient added")
                        .setMessage(
                                "Ingredient \"" + ingredient.name
                                        + "\" was added to the database.")

                                .setPositiveButton(android.R.string.ok, null);

                break;
            }
            default:
                return super.onCreateDialog(id);
        }

        return builder.create();
    }
}
