/*
 * Edits a block of free text for either batch notes or recipe notes and returns it under
 * "extra.INGREDIRENT". onCreate picks the mode from the incoming object's getType value: 5 is read
 * as Notes, and 4 as Yeast whose name carries the text, and sets the titles to match.
 * isRecipeNotes records the mode so save wraps the edited text back into the same class, and
 * onSaveInstanceState keeps text and mode so a recreated activity restores them without rereading
 * the intent.
 */
package com.ralneto.brewr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralneto.brewr.model.Ingredient;
import com.ralneto.brewr.model.Notes;
import com.ralneto.brewr.model.Yeast;

import java.io.Serializable;

public class EditNotes extends Activity {
    TextView notesField, titleView;
    /**
     * False unless the incoming type is 4 or a saved state says otherwise; it chooses both the
     * titles and the class returned on save.
     */
    boolean isRecipeNotes;

    final View.OnClickListener saveListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent returnIntent = new Intent();

            // Recipe notes go back as a Yeast built from the text and batch notes as a Notes,
            // mirroring how onCreate unpacked them.
            Serializable ingredient = isRecipeNotes ? new Yeast(notesField.getText().toString())
                    : new Notes(notesField.getText().toString());

            returnIntent.putExtra("extra.INGREDIRENT", ingredient);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    };

    final View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityHelper.applyTheme(this);
        setContentView(R.layout.edit_notes);

        titleView = (TextView) findViewById(R.id.title);
        notesField = (TextView) findViewById(R.id.notes);

        findViewById(R.id.button_save).setOnClickListener(saveListener);
        findViewById(R.id.button_cancel).setOnClickListener(cancelListener);

        // A saved state takes priority over the intent so edits survive recreation; the early
        // return skips the intent branch below.
        if (savedInstanceState != null) {
            isRecipeNotes = savedInstanceState.getBoolean("isRecipeNotes");
            notesField.setText(savedInstanceState.getString("notes"));

            // findViewById returns null when the layout has no view with that id, hence the check.
            if (titleView != null) {
                titleView.setText(isRecipeNotes ? R.string.recipe_notes : R.string.batch_notes);
            }

            ActivityHelper.setActionBarTitle(this,
                    isRecipeNotes ? R.string.recipe_notes : R.string.batch_notes);
            return;
        }

        final Ingredient ingredient = (Ingredient) getIntent().getSerializableExtra(
                "extra.INGREDIRENT");

        // Any other type leaves the field empty and isRecipeNotes false, so save would return a
        // Notes.
        if (ingredient.getType() == 5) {
            Notes notes = (Notes) ingredient;
            notesField.setText(notes.text);

            if (titleView != null) {
                titleView.setText(R.string.batch_notes);
            }

            ActivityHelper.setActionBarTitle(this, R.string.batch_notes);
        } else if (ingredient.getType() == 4) {
            Yeast yeast = (Yeast) ingredient;
            isRecipeNotes = true;
            notesField.setText(yeast.name);

            if (titleView != null) {
                titleView.setText(R.string.recipe_notes);
            }

            ActivityHelper.setActionBarTitle(this, R.string.recipe_notes);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("notes", notesField.getText().toString());
        outState.putBoolean("isRecipeNotes", isRecipeNotes);
    }
}
