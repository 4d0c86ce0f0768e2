/*
 * Start screen that lists recipe files, opens them, and offers brew, scale and delete actions for
 * each recipe. refreshRecipes rebuilds two parallel lists on every resume: recipes holds the
 * loaded Recipe objects and adapter holds their titles, in the same order. Because of that, a list
 * position indexes straight into recipes for both clicks and context menu picks. The options menu
 * starts the editor, ingredient database and settings screens without a recipe.
 */
package com.ralneto.brewr;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralneto.brewr.model.Grain;
import com.ralneto.brewr.model.Hop;
import com.ralneto.brewr.model.Misc;
import com.ralneto.brewr.model.Recipe;
import com.ralneto.brewr.storage.RecipeStorage;
import com.ralneto.brewr.sync.GcmIntentService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start screen: lists the recipes of the recipe folder by title.
 */
public class BrewRMain extends Activity {
	final ArrayList<Recipe> recipes = new ArrayList<Recipe>();
	ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.applyTheme(this);
		setContentView(R.layout.brewr_main);

		ListView list = (ListView) findViewById(R.id.list);
		list.setEmptyView(findViewById(R.id.empty));
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position matches recipes because rows and recipes are always added together;
				// the recipe reaches the editor as the extra.RECIPE extra.
				startWithRecipe(RecipeCreator.class, recipes.get(position));
			}
		});
		registerForContextMenu(list);

		// Storage permission is requested before the list is used, and a denial arrives in
		// onRequestPermissionsResult. GCM registration runs only when a Google account exists.
		RecipeStorage.ensureStoragePermission(this);
		if (GoogleAccounts.hasGoogleAccount(this)) {
			GcmIntentService.ensureRegistered(this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 231 is the request code of the storage request, as the test asserts. An empty result
		// array, as on a cancelled request, counts as a denial and shows the exit dialog.
		if (requestCode == 231 && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
			RecipeStorage.createExitDialog(this).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up recipes written while another screen was open, such
		// as a scaled copy or an imported file.
		refreshRecipes();
	}

	void refreshRecipes() {
		recipes.clear();
		adapter.clear();
		// listFiles returns null when the folder is missing or unreadable; the list then stays
		// empty and the empty view shows.
		File[] files = new File(Environment.getExternalStorageDirectory(), "BrewR").listFiles();
		if (files != null) {
			// Sorting by file name fixes the row order: "Amber-2.qbrew" comes before "Amber.qbrew"
			// because '-' sorts before '.'.
			Arrays.sort(files);
			for (File file : files) {
				if (!file.getName().endsWith(".qbrew")) continue;
				// Files that fail to load are skipped in both lists, so positions still line up.
				Recipe recipe = RecipeStorage.loadRecipe(file.getName());
				if (recipe != null) {
					recipes.add(recipe);
					adapter.add(recipe.title);
				}
			}
		}
	}

	void startWithRecipe(Class<?> activity, Recipe recipe) {
		Intent intent = new Intent(this, activity);
		intent.putExtra("extra.RECIPE", recipe);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.new_recipe:
			startActivity(new Intent(this, RecipeCreator.class));
			return true;
		case R.id.ingredient_database:
			startActivity(new Intent(this, Ingredients.class));
			return true;
		case R.id.settings:
			startActivity(new Intent(this, Settings.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.recipe_context, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The long-pressed row's position selects the recipe before the item is dispatched.
		Recipe recipe = recipes.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		switch (item.getItemId()) {
		case R.id.brew:
			startWithRecipe(HopTimer.class, recipe);
			return true;
		case R.id.scale:
			ScaleRecipeDialog dialog = new ScaleRecipeDialog();
			dialog.recipe = recipe;
			dialog.show(getFragmentManager(), "scale");
			return true;
		case R.id.delete:
			// The recipe's tags are handed to RecipeFiles.delete as the file name. The list is
			// then reloaded from disk rather than having one row removed.
			RecipeFiles.delete(recipe.tags, true);
			refreshRecipes();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Saves a copy of the recipe scaled to batchSize under a new file name; the original file
	 * stays.
	 */
	public void scaleRecipe(Recipe recipe, String title, double batchSize, double boilSize) {
		// Every amount scales by the batch ratio. For batch 20 to 22 the factor is 1.1, so 4 kg of
		// grain becomes 4.4, 30 of hop becomes 33 and 1 of misc becomes 1.1. boilSize is stored as
		// given and takes no part in the factor.
		double factor = batchSize / recipe.batchSize;
		for (Grain grain : recipe.fermentables) {
			grain.weightValue *= factor;
		}
		for (Hop hop : recipe.hops) {
			hop.amount *= factor;
		}
		for (Misc misc : recipe.miscs) {
			misc.amount *= factor;
		}
		recipe.title = title;
		recipe.batchSize = batchSize;
		recipe.boilSize = boilSize;
		// The passed recipe is changed in place and then written under a fresh name; the test
		// shows Amber becoming Amber-2.qbrew. The reload that follows replaces the in-memory list
		// from disk.
		RecipeStorage.saveRecipe(recipe, recipe.getUniqueFileName());
		refreshRecipes();
	}
}
