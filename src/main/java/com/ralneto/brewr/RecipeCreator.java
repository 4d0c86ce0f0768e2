/*
 * Edits one recipe on screen. The recipe's ingredients sit in a flat list that a ListView adapter
 * draws by type code. Row taps open editor activities, and their results are folded back into that
 * list. After each change, updateStats sorts the list, rebuilds the recipe's ingredient
 * collections from it, and recomputes gravity, estimated final gravity, ABV, bitterness and color,
 * marking values outside the chosen style's ranges. Managed dialogs add ingredients, edit recipe
 * details and pick a style. The recipe is written to storage in onPause while marked modified, and
 * it is carried across recreation through the saved instance state.
 */
package com.ralneto.brewr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralneto.brewr.model.ColorUtil;
import com.ralneto.brewr.model.Grain;
import com.ralneto.brewr.model.Hop;
import com.ralneto.brewr.model.Ingredient;
import com.ralneto.brewr.model.IngredientComparator;
import com.ralneto.brewr.model.Misc;
import com.ralneto.brewr.model.Notes;
import com.ralneto.brewr.model.Recipe;
import com.ralneto.brewr.model.Style;
import com.ralneto.brewr.model.Water;
import com.ralneto.brewr.model.Yeast;
import com.ralneto.brewr.storage.BrewDbLoader;
import com.ralneto.brewr.storage.IngredientDao;
import com.ralneto.brewr.storage.RecipeStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class RecipeCreator extends Activity {
    /**
     * A single adapter instance reads the ingredients list below; after any change to that list,
     * notifyDataSetChanged must be called so the ListView redraws.
     */
    final IngredientAdapter adapter = new IngredientAdapter();
    TextView gravityText;
    TextView bitternessText;
    TextView colorText;
    TextView abvText;
    ImageView colorIcon;
    TextView styleGravityText;
    TextView styleBitternessText;
    TextView styleColorText;
    TextView estimatedFgText;
    TextView styleFgText;
    Button styleButton;
    Button recipeNameButton;
    /**
     * When user taps an ingredient, position is stored here, so we can replace
     * it if the user edits it.
     */
    int editedPosition;
    /**
     * The recipe being edited; each updateStats call rebuilds its ingredient collections from the
     * ingredients list, so the list is the working copy between calls.
     */
    Recipe recipe;
    /**
     * Set by any edit that changes the recipe; onPause writes the recipe only while this is true,
     * and clears it after an existing recipe saves successfully.
     */
    boolean modified;
    /**
     * True only when onCreate built a fresh recipe instead of importing or receiving one; such a
     * recipe is saved, under a unique file name, only when the activity finishes.
     */
    boolean newRecipe;
    /**
     * Flat list shown by the adapter, one entry per row; each entry's type code picks its row
     * view, its editor and how updateStats copies it back into the recipe.
     */
    ArrayList<Ingredient> ingredients = new ArrayList<Ingredient>();
    /**
     * Shared sort order applied in updateStats, so rows appended in onActivityResult move to their
     * sorted place on the next refresh.
     */
    static final IngredientComparator ingredientOrder = new IngredientComparator();
    MenuItem convertToMetricItem;
    MenuItem convertToUsItem;
    /**
     * Row taps open the editor for the row's type code with request code 1.
     */
    final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // The adapter's getItem returns null, so the tapped ingredient is read straight from
            // the list at that position.
            final Ingredient ingredient = ingredients.get(position);
            Intent intent;
            switch (ingredient.getType()) {
            case 1:
                intent = new Intent(RecipeCreator.this, EditFermentable.class);
                break;
            case 2:
                intent = new Intent(RecipeCreator.this, EditHop.class);
                break;
            case 3:
                intent = new Intent(RecipeCreator.this, EditMisc.class);
                break;
            case 4:
            case 5:
                intent = new Intent(RecipeCreator.this, EditNotes.class);
                break;
            // Type 0 rows open a dialog instead of an editor and leave editedPosition untouched.
            case 0:
                showDialog(0); //add new ingredient
                return;
            default:
                return;
            }
            // The editor gets the ingredient under this key and must return it under the same key,
            // which onActivityResult reads back.
            intent.putExtra("extra.INGREDIRENT", ingredient);
            // Recorded before launch so onActivityResult can replace or remove this exact row.
            editedPosition = position;
            startActivityForResult(intent, 1);
        }
    };
    DialogInterface.OnClickListener styleChoiceListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Styles are queried again and indexed by which, so this relies on queryStyles
            // returning them in the same order used to build the names in onCreateDialog case 4.
            ArrayList<Style> styles = IngredientDao.queryStyles(RecipeCreator.this);
            Style style = styles.get(which);
            // Picking the current style again changes nothing and does not mark the recipe
            // modified.
            if (!recipe.style.equals(style.name)) {
                modified = true;
                recipe.style = style.name;
                updateStyle();
                updateStats();
            }
        }
    };

    private void loadIngredients() {
        // Clearing first keeps repeated calls from duplicating rows.
        ingredients.clear();
        ingredients.addAll(recipe.getFermentables());
        ingredients.addAll(recipe.getHops());
        ingredients.addAll(recipe.getMiscs());
        // These three entries do not come from the recipe's ingredient collections: the recipe's
        // notes text is held in a Yeast entry and its date text in a Notes entry, and updateStats
        // copies both back into those fields; a Water entry is appended as well.
        ingredients.add(new Yeast(recipe.notes));
        ingredients.add(new Notes(recipe.date));
        ingredients.add(new Water());

        // Needs the views found in onCreate, because it sets the name button and the style panel.
        recipeNameButton.setText(recipe.title);
        updateStyle();
    }

    private void updateStats() {
        // Sorting happens before the copy back, so the recipe's fermentable, hop and misc
        // collections keep the same order as the rows.
        Collections.sort(ingredients, ingredientOrder);
        // The recipe's collections are emptied and refilled from the list, so an empty list would
        // leave the recipe with no ingredients; that is why onCreate calls loadIngredients before
        // the first updateStats.
        recipe.clearIngredients();
        for (Ingredient ingredient : ingredients) {
            switch (ingredient.getType()) {
            case 1:
                recipe.addFermentable((Grain) ingredient);
                break;
            case 2:
                recipe.addHop((Hop) ingredient);
                break;
            case 3:
                recipe.addMisc((Misc) ingredient);
                break;
            case 4:
                // The casts follow the type code: a type 4 entry must be a Yeast and a type 5
                // entry a Notes, or a ClassCastException is thrown.
                recipe.notes = ((Yeast) ingredient).name;
                break;
            case 5:
                recipe.date = ((Notes) ingredient).text;
                break;
            }
        }
        // An unknown style name falls back to American Pale Ale and, unlike in updateStyle, the
        // fallback is written back into the recipe.
        Style style = BrewDbLoader.getStyleByName(this, recipe.style);
        if (style == null) {
            style = BrewDbLoader.getStyleByName(this, "American Pale Ale");
            recipe.style = style.name;
        }

        int valueNormalColor = this.getResources().getColor(R.color.textValueInRange);
        int valueOutOfRangeColor = this.getResources().getColor(R.color.textValueOutOfRange);

        double og = recipe.getOriginalGravity();
        gravityText.setText(String.format("%.3f", og));
        if (og > style.ogHigh || og < style.ogLow) {
            gravityText.setTextColor(valueOutOfRangeColor);
        } else {
            gravityText.setTextColor(valueNormalColor);
        }

        // Estimated final gravity keeps a quarter of the gravity points: og 1.060 gives 1 + 0.060
        // * 0.25 = 1.015.
        double fg = 1 + (og - 1) * .25;
        estimatedFgText.setText(String.format("%.3f", fg));
        if (fg > style.fgHigh || fg < style.fgLow) {
            estimatedFgText.setTextColor(valueOutOfRangeColor);
        } else {
            estimatedFgText.setTextColor(valueNormalColor);
        }

        // ABV multiplies the gravity drop by 131.25: og 1.060 and fg 1.015 give 0.045 * 131.25 =
        // 5.906, shown as "5.9%".
        double abv = (og - fg) * 131.25;
        abvText.setText(String.format("%.1f%%", abv));

        double ibu = recipe.getIbu();
        if (ibu > style.ibuHigh || ibu < style.ibuLow) {
            bitternessText.setTextColor(valueOutOfRangeColor);
        } else {
            bitternessText.setTextColor(valueNormalColor);
        }
        bitternessText.setText(String.format("%.1f", ibu));

        double color = recipe.getColor();
        colorText.setText(String.format("%.1f", color));
        // The swatch uses the color truncated to a whole SRM, so 7.9 SRM is drawn as 7 while the
        // text shows "7.9".
        colorIcon.setBackgroundColor(Color.parseColor(ColorUtil.srmToHex((int) color)));
        if (color > style.srmHigh || color < style.srmLow) {
            colorText.setTextColor(valueOutOfRangeColor);
        } else {
            colorText.setTextColor(valueNormalColor);
        }
    }

    /**
     * Refreshes only the style panel; an unknown name is shown as American Pale Ale without
     * changing recipe.style, which updateStats does.
     */
    void updateStyle() {
        Style style = BrewDbLoader.getStyleByName(this, recipe.style);
        if (style == null) {
            style = BrewDbLoader.getStyleByName(this, "American Pale Ale");
        }
        styleButton.setText(style.name);
        // Gravity ranges print with three decimals, such as "1.045-1.060", IBU and SRM ranges are
        // rounded to whole numbers, and the final gravity range is wrapped in parentheses.
        styleGravityText.setText(String.format("%.3f-%.3f",
                style.ogLow, style.ogHigh));
        styleBitternessText.setText(String.format("%.0f-%.0f", style.ibuLow,
                style.ibuHigh));
        styleColorText.setText(String.format("%.0f-%.0f", style.srmLow,
                style.srmHigh));
        styleFgText.setText(String.format("(%.3f-%.3f)", style.fgLow,
                style.fgHigh));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) { // result from editing an existing ingredient
                Ingredient ingredient = (Ingredient) data.getSerializableExtra("extra.INGREDIRENT");
                // Replacing by position relies on editedPosition still pointing at the edited row;
                // it is kept in the saved state, so this holds even if the activity was recreated
                // while the editor was open.
                ingredients.remove(editedPosition);
                ingredients.add(editedPosition, ingredient); //add edited ingredient at the previous position
            } else if (requestCode == 0) { // result from adding a new ingredient
                Ingredient ingredient = (Ingredient) data.getSerializableExtra("extra.INGREDIRENT");
                // Appended at the end; the sort in updateStats then moves it among entries of its
                // type.
                ingredients.add(ingredient);
            } else {
                return;
            }
        } else if (resultCode == 1000) { // the edited ingredient was deleted
            // A deletion result removes the row recorded in editedPosition, whichever request code
            // started the editor.
            ingredients.remove(editedPosition);
        } else {
            // Any other result, such as a cancel, leaves the list and the modified flag unchanged.
            return;
        }
        // Recomputes the stats, which also writes the changed list back into the recipe, before
        // the adapter redraws.
        updateStats();
        adapter.notifyDataSetChanged();
        modified = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.applyTheme(this);
        setContentView(R.layout.recipe_creator);
        ActivityHelper.enableHomeUp(this);

        recipeNameButton = (Button) findViewById(R.id.recipe_name);
        recipeNameButton.setOnClickListener(showDetailsListener);

        gravityText = (TextView) findViewById(R.id.gravity);
        bitternessText = (TextView) findViewById(R.id.bitterness);
        colorText = (TextView) findViewById(R.id.color);
        colorIcon = (ImageView) findViewById(R.id.color_icon);
        estimatedFgText = (TextView) findViewById(R.id.estimated_fg);
        abvText = (TextView) findViewById(R.id.abv);

        styleButton = (Button) findViewById(R.id.style);
        styleButton.setOnClickListener(showStyleListener);
        styleGravityText = (TextView) findViewById(R.id.style_gravity);
        styleBitternessText = (TextView) findViewById(R.id.style_bitterness);
        styleColorText = (TextView) findViewById(R.id.style_color);
        styleFgText = (TextView) findViewById(R.id.style_fg);

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(itemClickListener);

        // On a fresh start the recipe comes first from an imported file, then from the launching
        // intent's extra; on recreation everything written by onSaveInstanceState is restored.
        if (savedInstanceState == null) {
            boolean isImport = Intent.ACTION_VIEW.equals(getIntent()
                    .getAction())
                    && getIntent().getDataString() != null;
            if (isImport) { // Intent to import a recipe file
                // The data string is URL-decoded into the path passed to RecipeStorage.
                String path = Uri.decode(getIntent().getDataString());
                recipe = RecipeStorage.loadRecipe(path);
                if (recipe != null) {
                    // An imported recipe starts modified so onPause writes it into storage.
                    modified = true;
                }
            }
            if (recipe == null) {
                recipe = (Recipe) getIntent().getSerializableExtra("extra.RECIPE");
            }
        } else {
            newRecipe = savedInstanceState.getBoolean("newRecipe");
            modified = savedInstanceState.getBoolean("modified");
            editedPosition = savedInstanceState.getInt("editedPosition");
            recipe = (Recipe) savedInstanceState.getSerializable("extra.RECIPE");
        }

        // With no recipe from any source, a new one takes its units, batch size, boil volume and
        // efficiency from the app preferences.
        if (recipe == null) {
            recipe = new Recipe();
            recipe.title = getString(R.string.untitled_beer);
            recipe.setMetric(AppPrefs.isMetric(this));
            recipe.setBatchSize(AppPrefs.getBatchSize(this, recipe.isMetric));
            recipe.setBoilSize(AppPrefs.getBoilVolume(this, recipe.isMetric));
            recipe.setEfficiency(AppPrefs.getEfficiency(this));
            newRecipe = true;
        }
        // Guarantees a style name before updateStyle and updateStats look it up.
        if (recipe.style == null) {
            recipe.style = "American Pale Ale";
        }
        // The order matters: the list must be filled from the recipe before updateStats copies the
        // list back into it.
        loadIngredients();
        updateStats();
    }

    /*
     * Dialogs
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and then reused, so values that change between
        // showings of the details dialog are filled in onPrepareDialog.
        AlertDialog.Builder builder;
        switch (id) {
        case 0:
            View view = getLayoutInflater().inflate(R.layout.dialog_add_ingredient, null);
            view.findViewById(R.id.button_add_fermentable).setOnClickListener(
                    addFermentableListener);
            view.findViewById(R.id.button_add_hop).setOnClickListener(
                    addHopListener);
            view.findViewById(R.id.button_add_yeast).setOnClickListener(
                    addYeastListener);
            // The add dialog returns here without the shared Cancel button; each of its buttons
            // dismisses it before starting an editor.
            builder = new AlertDialog.Builder(this).setTitle(R.string.add_ingredient).setView(view);
            return builder.create();
        case 3:
            view = getLayoutInflater().inflate(R.layout.dialog_recipe_details, null);
            builder = new AlertDialog.Builder(this).setTitle(
                    R.string.recipe_details).setView(view).setPositiveButton(
                    R.string.save, saveDetailsListener);
            break;
        case 4:
            ArrayList<Style> styles = IngredientDao.queryStyles(this);
            String[] styleNames = new String[styles.size()];
            int i = 0;
            for (Style style : styles) {
                styleNames[i] = style.name;
                i++;
            }
            // Names are listed in query order, the order styleChoiceListener indexes into.
            builder = new AlertDialog.Builder(this).setTitle("Beer style").setItems(styleNames,
                    styleChoiceListener);
            break;
        default:
            return super.onCreateDialog(id);
        }
        // Cases 3 and 4 break out to here, and both get a Cancel button that only closes the
        // dialog.
        return builder.setNegativeButton(android.R.string.cancel, null).create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.creator, menu);
        convertToMetricItem = menu.findItem(R.id.convert_to_metric);
        convertToUsItem = menu.findItem(R.id.convert_to_us);
        // Only the conversion to the other unit system is offered.
        convertToMetricItem.setVisible(!recipe.isMetric);
        convertToUsItem.setVisible(recipe.isMetric);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // getIntent returns this new intent from now on; the recipe already on screen is not
        // reloaded.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        case R.id.convert_to_metric:
            // The menu items swap visibility so the reverse conversion becomes available.
            convertToMetricItem.setVisible(false);
            convertToUsItem.setVisible(true);
            Recipe.toMetric(recipe);
            // The chosen system is stored in the preference that onCreate reads when building a
            // new recipe.
            AppPrefs.setMetric(this, true);
            break;
        case R.id.convert_to_us:
            convertToMetricItem.setVisible(true);
            convertToUsItem.setVisible(false);
            Recipe.toImperial(recipe);
            AppPrefs.setMetric(this, false);
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        // After a conversion, the stats and rows are refreshed and the recipe is marked modified
        // so onPause saves it.
        updateStats();
        adapter.notifyDataSetChanged();
        modified = true;
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The name shown on the button is trimmed and copied into the recipe before any save, so a
        // name edited in the details dialog is the one written.
        recipe.title = recipeNameButton.getText().toString().trim();
        Toast toast;
        if (modified && !newRecipe) { // some changes were made
            String fileName = recipe.tags;
            // recipe.tags holds the file name. When the safe name plus ".qbrew" no longer matches
            // it, the old file is deleted, and the recipe is saved under getUniqueFileName, which
            // tags records even if this save fails, so a later save never takes another recipe's
            // file.
            if (!(recipe.getSafeName() + ".qbrew").equals(recipe.tags)) { // may need to rename file
                RecipeStorage.deleteRecipeFile(recipe.tags);
                fileName = recipe.getUniqueFileName();
                recipe.tags = fileName;
            }
            // A failed save shows a message and leaves modified set, so the next pause tries
            // again.
            boolean fileSaved = RecipeStorage.saveRecipe(recipe, fileName);
            if (!fileSaved) {
                toast = Toast.makeText(this, R.string.message_not_saved, Toast.LENGTH_LONG);
                toast.show();
            } else {
                modified = false;
            }
        } else if (modified && isFinishing()) { // we're closing the activity
            String message;
            // A new recipe is written only when the activity is finishing, under a unique file
            // name; a toast reports success or failure either way.
            if (RecipeStorage.saveRecipe(recipe, recipe.getUniqueFileName())) {
                message = getString(R.string.message_saved);
            } else {
                message = getString(R.string.message_not_saved);
            }
            toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
        case 3:
            final EditText titleText = (EditText) d.findViewById(R.id.title);
            titleText.setText(recipe.title);
            EditText batchText = (EditText) d.findViewById(R.id.batch_size);
            batchText.setText(String
                    .format(Locale.US, "%.3f", recipe.batchSize));
            EditText boilText = (EditText) d.findViewById(R.id.boil_size);
            boilText.setText(String.format(Locale.US, "%.3f", recipe.boilSize));
            Spinner recipeTypeSpinner = (Spinner) d
                    .findViewById(R.id.spinner_recipe_type);
            // The spinner position is the recipe's type code itself; saveDetailsListener reads it
            // back the same way.
            recipeTypeSpinner.setSelection(recipe.type);
            final EditText efficiencyText = (EditText) d
                    .findViewById(R.id.efficiency);
            // Efficiency is stored as a fraction and shown as a percent: 0.72 becomes "72".
            efficiencyText.setText(String.format(Locale.US, "%.0f",
                    recipe.efficiency * 100));
            // The efficiency field is disabled for type 2, and the spinner listener below keeps it
            // in step as the selection changes.
            efficiencyText.setEnabled(recipe.type != 2);
            recipeTypeSpinner
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                View view, int position, long rowId) {
                            efficiencyText.setEnabled(position != 2);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
            ((TextView) d.findViewById(R.id.units_label))
                    .setText(recipe.isMetric ? "l" : "gal");
            ((TextView) d.findViewById(R.id.units_label_2))
                    .setText(recipe.isMetric ? "l" : "gal");
            final EditText timeText = (EditText) d.findViewById(R.id.boil_time);
            timeText.setText("" + recipe.boilTime);
            
            // An untitled recipe gets its title selected so typing replaces it; otherwise focus
            // goes to efficiency with its text selected.
            if (recipe.title.equals(getString(R.string.untitled_beer))) {
                titleText.selectAll();
                titleText.setSelectAllOnFocus(true);
            } else {
                efficiencyText.selectAll();
                efficiencyText.requestFocus();
            }
            // Asks for the soft keyboard to show as the dialog opens.
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The title is copied untrimmed here; onPause trims it.
        recipe.title = recipeNameButton.getText().toString();
        // These keys match the ones onCreate reads when savedInstanceState is not null.
        outState.putSerializable("extra.RECIPE", recipe);
        outState.putBoolean("newRecipe", newRecipe);
        outState.putBoolean("modified", modified);
        // editedPosition is kept so an editor result that arrives after recreation still targets
        // the right row.
        outState.putInt("editedPosition", editedPosition);
    }

    final View.OnClickListener addFermentableListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each add button closes the add dialog and starts an editor with request code 0, so
            // its result is appended as a new row.
            dismissDialog(0);
            Intent intent = new Intent(RecipeCreator.this, EditFermentable.class);
            startActivityForResult(intent, 0);
        }
    };
    final View.OnClickListener addHopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissDialog(0);
            Intent intent = new Intent(RecipeCreator.this, EditHop.class);
            startActivityForResult(intent, 0);
        }
    };
    final View.OnClickListener addYeastListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissDialog(0);
            Intent intent = new Intent(RecipeCreator.this, EditMisc.class);
            startActivityForResult(intent, 0);
        }
    };
    final View.OnClickListener showDetailsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Id 3 is the details dialog, built in onCreateDialog and filled in onPrepareDialog.
            showDialog(3);
        }
    };
    final View.OnClickListener showStyleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Id 4 is the style list, whose choice is handled by styleChoiceListener.
            showDialog(4);
        }
    };
    final DialogInterface.OnClickListener saveDetailsListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Context context = getApplicationContext();
            Dialog d = (Dialog) dialog;
            // The name is put on the button even when unchanged, since onPause and
            // onSaveInstanceState read the title from the button.
            String name = ((EditText) d.findViewById(R.id.title)).getText()
                    .toString().trim();
            recipeNameButton.setText(name);
            if (!recipe.title.equals(name)) {
                recipe.title = name;
                modified = true;
            }
            String batchSizeString = ((EditText) d
                    .findViewById(R.id.batch_size)).getText().toString();
            // Each numeric field is parsed separately; text that does not parse leaves that value
            // unchanged and shows no message.
            try {
                double batchSize = Double.parseDouble(batchSizeString);
                if (batchSize != recipe.batchSize) {
                    recipe.setBatchSize(batchSize);
                    modified = true;
                    // A changed batch size also becomes the stored default for the current unit
                    // system; the boil size below is handled the same way.
                    AppPrefs.setBatchSize(context, (float) batchSize, recipe.isMetric);
                }
            } catch (NumberFormatException e) {
            }
            String boilSizeString = ((EditText) d
                    .findViewById(R.id.boil_size)).getText().toString();
            try {
                double boilSize = Double.parseDouble(boilSizeString);
                if (boilSize != recipe.boilSize) {
                    modified = true;
                    recipe.setBoilSize(boilSize);
                    AppPrefs.setBoilVolume(context, (float) boilSize, recipe.isMetric);
                }
            } catch (NumberFormatException e) {
            }
            String efficiencyString = ((EditText) d
                    .findViewById(R.id.efficiency)).getText().toString();
            try {
                // The field holds a percent, so "75" is stored as 0.75.
                double efficiency = Double.parseDouble(efficiencyString)/100d;
                if (efficiency != recipe.efficiency) {
                    recipe.efficiency = efficiency;
                    modified = true;
                    AppPrefs.setEfficiency(context, (float) efficiency);
                }
            } catch (Exception ignored) {
            }
            int recipeType = ((Spinner) d.findViewById(R.id.spinner_recipe_type))
                            .getSelectedItemPosition();
            // The spinner position is compared directly with the stored type code.
            if (recipeType != recipe.type) {
                recipe.type = recipeType;
                modified = true;
            }
            String boilTimeString = ((EditText) d.findViewById(R.id.boil_time)).getText().toString();
            try {
                int boilTime = Integer.parseInt(boilTimeString);
                if (recipe.boilTime != boilTime) {
                    recipe.boilTime = boilTime;
                    modified = true;
                }
            } catch (Exception ignored) {
            }
            // The stats are recomputed and the rows redrawn every time the dialog is saved,
            // whether or not anything changed.
            updateStats();
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Row for type 0 entries; its title keeps the layout's own text unless setTitle is called, and
     * setTitle also forces dark gray.
     */
    static class AddRowView extends RelativeLayout {
        TextView titleText;

        public AddRowView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.add_new_ingredient, this);
            titleText = (TextView) findViewById(R.id.title);
        }

        public void setTitle(String title) {
            titleText.setText(title);
            titleText.setTextColor(Color.DKGRAY);
        }
    }

    /**
     * Row for fermentables; bind must run before refresh, which reads the bound Grain.
     */
    static class FermentableRowView extends RelativeLayout {
        private TextView nameText;
        private TextView weightText;
        private TextView propertiesText;
        private TextView percentageText;
        RelativeLayout grainView;
        Grain fermentable;

        public FermentableRowView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.fermentable, this);
            nameText = (TextView) findViewById(R.id.title);
            weightText = (TextView) findViewById(R.id.weight);
            propertiesText = (TextView) findViewById(R.id.properties);
            percentageText = (TextView) findViewById(R.id.percentage);
            grainView = (RelativeLayout) findViewById(R.id.grain_view);
        }

        public void refresh() {
            weightText.setText(fermentable.getWeightText());
            percentageText.setText("");
        }

        public void bind(Grain fermentable) {
            this.fermentable = fermentable;
            nameText.setText(fermentable.name);
            // Weight shows three decimals, with kg or lb chosen by the fermentable's own isMetric
            // flag, e.g. 4.5 kg as "4.500 kg".
            weightText.setText(String.format("%.3f %s", fermentable.weightValue, (fermentable.isMetric ? "kg" : "lb")));
            propertiesText.setText(String.format("%.3f, %.1f SRM", fermentable.gravity, fermentable.color));
            percentageText.setText(String.format("%.1f%%", fermentable.percent));
            // Mash ingredients have their time appended, giving text like "1.040, 2.0 SRM, 60
            // min".
            if (fermentable.isMashIngredient) {
                propertiesText.append(String.format(", %d min", fermentable.time));
            }
        }
    }

    /**
     * Row for hops; clear reads the bound Hop, so it needs bind to have run first.
     */
    static class HopRowView extends RelativeLayout {
        private TextView titleText;
        private TextView weightText;
        private TextView propertiesText;
        private TextView timeText;
        RelativeLayout hopView;
        Hop hop;

        public HopRowView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.hop, this);
            titleText = (TextView) findViewById(R.id.title);
            weightText = (TextView) findViewById(R.id.weight);
            propertiesText = (TextView) findViewById(R.id.properties);
            timeText = (TextView) findViewById(R.id.time);
            hopView = (RelativeLayout) findViewById(R.id.hop_view);
        }

        public void clear() {
            weightText.setText("");
            timeText.setText("");
            propertiesText.setText(String.format("Alpha %.1f%%", hop.alphaAcid));
        }

        public void bind(Hop hop) {
            this.hop = hop;
            titleText.setText(hop.name);
            // US amounts show two decimals in ounces and metric amounts show whole grams, so 1.5
            // oz prints as "1.50 oz" and 28.4 g as "28 g".
            if (!hop.isMetric) {
                weightText.setText(String.format("%.2f %s", hop.amount, "oz"));
            } else {
                weightText.setText(String.format("%.0f %s", hop.amount, "g"));
            }
            propertiesText.setText(String.format("Alpha %.1f%%, %.1f IBU", hop.alphaAcid, hop.ibu));
            if (hop.isDryHop) {
                timeText.setText("Dry hop");
            } else {
                // Boil time is cast to int, so 59.9 shows as "59 min".
                timeText.setText(((int) hop.boilTime) + " min");
            }
        }
    }

    /**
     * Row for misc entries (type 3), bound from a Misc.
     */
    static class YeastRowView extends RelativeLayout {
        private TextView titleText;
        private TextView quantityText;
        private TextView propertiesText;
        private TextView timeText;
        RelativeLayout yeastView;

        public YeastRowView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.yeast, this);
            titleText = (TextView) findViewById(R.id.title);
            quantityText = (TextView) findViewById(R.id.quantity);
            propertiesText = (TextView) findViewById(R.id.properties);
            timeText = (TextView) findViewById(R.id.time);
            yeastView = (RelativeLayout) findViewById(R.id.yeast_view);
        }

        public void clear() {
            quantityText.setText("");
        }

        public void bind(Misc misc) {
            titleText.setText(misc.name);
            quantityText.setText(String.format("%.1f unit(s)", misc.amount));
            propertiesText.setText(misc.getTypeName());
            // Notes are appended only when they hold more than whitespace.
            if (misc.notes != null && misc.notes.trim().length() > 0) {
                propertiesText.append(", " + misc.notes);
            }
            // Only boil additions show a time; other rows blank it so a recycled view keeps no old
            // time.
            if (misc.isBoilAddition) {
                timeText.setText(misc.time + " min");
            } else {
                timeText.setText("");
            }
        }
    }

    /**
     * Row for the type 4 entry, showing text passed in by the adapter under the recipe notes
     * heading.
     */
    static class NotesFooterView extends RelativeLayout {
        TextView titleText;
        private TextView notesText;

        public NotesFooterView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.notes, this);
            titleText = (TextView) findViewById(R.id.title);
            titleText.setText(R.string.recipe_notes);
            notesText = (TextView) findViewById(R.id.notes);
        }

        public void setNotes(String notes) {
            notesText.setText(notes);
        }
    }

    /**
     * Type 5 row: the same layout, with the heading replaced by batch notes after the parent
     * constructor sets it.
     */
    static class BatchNotesView extends NotesFooterView {
        public BatchNotesView(Context context) {
            super(context);
            titleText.setText(R.string.batch_notes);
        }
    }

    /**
     * Adapter over the ingredients list; the ListView recycles views by the type from
     * getItemViewType, so a recycled view handed to getView always matches the row's type and the
     * casts hold.
     */
    class IngredientAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ingredients.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for every row; callers read the ingredients list directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final Ingredient ingredient = ingredients.get(position);
            switch (ingredient.getType()) {
            case 1:
                if (view == null) {
                    view = new FermentableRowView(RecipeCreator.this);
                }
                ((FermentableRowView) view).bind((Grain) ingredient);
                break;
            case 2:
                if (view == null) {
                    view = new HopRowView(RecipeCreator.this);
                }
                ((HopRowView) view).bind((Hop) ingredient);
                break;
            case 4: {
                if (view == null) {
                    view = new NotesFooterView(RecipeCreator.this);
                }
                ((NotesFooterView) view).setNotes(recipe.notes);
                break;
            }
            case 3: {
                if (view == null) {
                    view = new YeastRowView(RecipeCreator.this);
                }
                ((YeastRowView) view).bind((Misc) ingredient);
                break;
            }
            // The type 0 row is only created, never bound to data.
            case 0:
                if (view == null) {
                    view = new AddRowView(RecipeCreator.this);
                }
                break;
            case 5: {
                if (view == null) {
                    view = new BatchNotesView(RecipeCreator.this);
                }
                ((BatchNotesView) view).setNotes(recipe.date);
                break;
            }
            default:
                break;
            }
            return view;
        }

        @Override
        public int getItemViewType(int position) {
            // The ListView requires a value from 0 to getViewTypeCount() - 1, so every type code
            // must lie in 0 to 5.
            return ingredients.get(position).getType();
        }

        @Override
        public int getViewTypeCount() {
            // Six view types, one per type code from 0 to 5.
            return 6;
        }
    }
}
