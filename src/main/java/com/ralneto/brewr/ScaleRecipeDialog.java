/*
 * Dialog that lets the user rename a recipe and choose new batch and boil volumes, by typing or by
 * dragging a slider, then passes the result to BrewRMain.scaleRecipe. The recipe field is the
 * shared state: it is read to fill the fields, it drives the slider's boil-to-batch ratio, and it
 * is saved in the instance-state Bundle so the dialog survives being recreated. The slider
 * listener rewrites both text fields, and typed values are parsed only when OK is pressed.
 */
package com.ralneto.brewr;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.ralneto.brewr.model.Recipe;

import java.util.Locale;

public class ScaleRecipeDialog extends DialogFragment {

	EditText titleEdit;
	EditText batchSizeEdit;
	EditText boilSizeEdit;
	SeekBar resizeSlider;
	
	/**
	 * The recipe being scaled; its batch and boil sizes are only read here, never written.
	 */
	Recipe recipe;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under "recipe" so onCreateView can read it back when it gets a saved Bundle.
		outState.putSerializable("recipe", recipe); 
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		// With no saved Bundle, recipe must already be set before onCreateView runs, because it is
		// read right below.
		if (savedInstanceState != null) {
			recipe = (Recipe)savedInstanceState.getSerializable("recipe");
		}
	
		View rootView = inflater.inflate(R.layout.dialog_scale_recipe, container);
		getDialog().setTitle("Scale recipe"); 
		
		titleEdit = (EditText)rootView.findViewById(R.id.title);
		titleEdit.setText(recipe.title);
		
		batchSizeEdit = (EditText)rootView.findViewById(R.id.batch_size);
		// Locale.US keeps a dot as the decimal separator in the starting text.
		batchSizeEdit.setText(String.format(Locale.US, "%.3f", recipe.batchSize));
		
		boilSizeEdit = (EditText)rootView.findViewById(R.id.boil_size);
		boilSizeEdit.setOnFocusChangeListener(boilFocusListener);
		boilSizeEdit.setText(String.format(Locale.US, "%.3f", recipe.boilSize));
		
		resizeSlider = (SeekBar) rootView.findViewById(R.id.resize_slider);
		resizeSlider.setOnSeekBarChangeListener(resizeListener);
		
		batchSizeEdit.setOnFocusChangeListener(batchFocusListener);
		
		// Through the mapping in resizeListener, a maximum of 1000 lets the slider reach 10.1 gal
		// and 3800 lets it reach 38.1 l.
		resizeSlider.setMax(recipe.isMetric ? 3800 : 1000);
		// The starting position is batch size times 100, so a 5 gal batch puts the thumb at 500; a
		// set from code reports fromUser false, which resizeListener ignores, so the fields keep
		// their exact values.
		resizeSlider.setProgress((int)(recipe.batchSize * 100));
		
		((TextView)rootView.findViewById(R.id.units_label)).setText(recipe.isMetric ? "l" : "gal");
		((TextView)rootView.findViewById(R.id.units_label_2)).setText(recipe.isMetric ? "l" : "gal");
		
		// Focuses the batch field and asks for the soft keyboard as soon as the dialog opens.
		batchSizeEdit.requestFocus();
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		//Setup OK button
		((Button)rootView.findViewById(R.id.button_ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The hosting activity must be a BrewRMain, or this cast throws.
				BrewRMain activity = (BrewRMain)getActivity();
				// Slider text uses the default locale and may contain a comma, so commas become
				// dots before parsing. An empty or non-numeric size keeps the dialog open.
				double batchSize, boilSize;
				try {
					batchSize = Double.parseDouble(batchSizeEdit.getText().toString().replace(',', '.'));
					boilSize =  Double.parseDouble(boilSizeEdit.getText().toString().replace(',', '.'));
				} catch (NumberFormatException e) {
					return;
				}
				// Sizes are passed in the recipe's own units, with no conversion.
				activity.scaleRecipe(recipe, titleEdit.getText().toString(), batchSize, boilSize);
				
				// Reached only after both sizes parse, so a bad entry leaves the dialog open for
				// correction.
				dismiss();
			}
		});
		
		//Setup Cancel button
		((Button)rootView.findViewById(R.id.button_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return rootView;
	}

	
	final OnSeekBarChangeListener resizeListener = new OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
			if (!fromUser) return; 
			// Maps progress to a size in steps of 0.1: integer division drops the last digit, then
			// 0.1 is added. Progress 457 gives 0.1 + 45/10 = 4.6, and progress 0 gives 0.1, so the
			// size is never zero.
			double newSize = 0.1 + ((double)(int)(progress/10))/10d;
			// Formats with the default locale, so the text may contain a comma, which the OK
			// handler turns into a dot.
			batchSizeEdit.setText(String.format("%.1f", newSize));
			// Keeps the original boil-to-batch ratio: with a 5 gal batch and a 6 gal boil, a new
			// batch of 4.6 gives 4.6 * 6 / 5 = 5.52, shown as 5.5.
			boilSizeEdit.setText(String.format("%.1f", newSize * recipe.boilSize/recipe.batchSize));
		}
		@Override
		public void onStartTrackingTouch(SeekBar seek) {}
		@Override
		public void onStopTrackingTouch(SeekBar seek) {}
	};
	
	/**
	 * Selecting all text on focus lets a typed value replace the old one instead of being added to
	 * it.
	 */
	final OnFocusChangeListener batchFocusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) batchSizeEdit.selectAll();
		}		
	};

	final OnFocusChangeListener boilFocusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) boilSizeEdit.selectAll();
		}		
	};
}
