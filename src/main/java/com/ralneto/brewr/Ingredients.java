/*
 * Shows three tabs that list fermentables, hops and yeast/other ingredients, each list headed by a
 * placeholder "Add" row. A tapped row picks a managed dialog by numeric id: row 0 opens an add
 * dialog, and any other row stores the tapped ingredient and opens an edit dialog. The edit
 * dialog's Delete button leads to a confirmation dialog. Each save or delete writes through
 * IngredientDao or the ContentResolver and then calls refreshLists with a bit mask (1 grains, 2
 * hops, 4 yeasts). refreshLists queries on a worker thread and swaps the backing lists on the UI
 * thread. The options menu can wipe all three tables and reload defaults from BrewDbLoader behind
 * a progress dialog.
 */
package com.ralneto.brewr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralneto.brewr.model.Grain;
import com.ralneto.brewr.model.Hop;
import com.ralneto.brewr.model.Ingredient;
import com.ralneto.brewr.model.Misc;
import com.ralneto.brewr.model.Water;
import com.ralneto.brewr.storage.BrewDbLoader;
import com.ralneto.brewr.storage.IngredientDao;

import java.util.ArrayList;
import java.util.List;

public class Ingredients extends TabActivity implements AdapterView.OnItemClickListener {
	/**
	 * The backing lists are shared by reference with the three adapters and changed only on the UI
	 * thread. After each refresh, index 0 holds the Add placeholder.
	 */
	ArrayList<Ingredient> fermentables = new ArrayList<Ingredient>();
	ArrayList<Ingredient> hops = new ArrayList<Ingredient>();
	ArrayList<Ingredient> yeasts = new ArrayList<Ingredient>();
	/**
	 * Kept so onItemClick can tell, by identity, which list was tapped, and so refreshLists can
	 * notify the matching adapter.
	 */
	IngredientAdapter grainAdapter, hopAdapter, yeastAdapter;
	ProgressDialog progressDialog;
	/**
	 * Set by onItemClick before an edit dialog opens, then read by onPrepareDialog, the save-edit
	 * listeners and the delete confirmations. Those dialogs therefore act on the last row tapped
	 * in each list.
	 */
	Grain selectedFermentable;
	Hop selectedHop;
	Misc selectedYeast;

	/**
	 * Bit 1 reloads grains, 2 hops and 4 yeasts, so 5 refreshes grains and yeasts and leaves hops
	 * alone. Database reads happen off the UI thread into local lists, and only the swap into the
	 * shared lists happens on the UI thread.
	 */
	private void refreshLists(final int whichLists) {
		new Thread() {
			@Override
			public void run() {
				final boolean g = (whichLists & 1) > 0;
				final boolean h = (whichLists & 2) > 0;
				final boolean y = (whichLists & 4) > 0;

				final ArrayList<Grain> grainList = new ArrayList<Grain>();
				final ArrayList<Hop> hopList = new ArrayList<Hop>();
				final ArrayList<Misc> yeastList = new ArrayList<Misc>();

				// Only the selected kinds are queried; lists whose bit is clear keep their current
				// rows untouched.
				if (g) grainList.addAll(IngredientDao.queryGrains(Ingredients.this));
				if (h) hopList.addAll(IngredientDao.queryHops(Ingredients.this));
				if (y) yeastList.addAll(IngredientDao.queryMiscIngredients(Ingredients.this));

				// The shared lists and adapters are read by the ListViews on the UI thread, so the
				// rows are replaced and notifyDataSetChanged is called there, keeping the count
				// the adapter reports in step with the list.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (g) {
							fermentables.clear();
							// The placeholder goes first because onItemClick treats position 0 as
							// "add new" and the adapter draws type-0 rows as add rows.
							fermentables.add(new Water("Add fermentable"));
							fermentables.addAll(grainList);
							grainAdapter.notifyDataSetChanged();
						}
						if (h) {
							hops.clear();
							hops.add(new Water("Add hop"));
							hops.addAll(hopList);
							hopAdapter.notifyDataSetChanged();
						}
						if (y) {
							yeasts.clear();
							yeasts.add(new Water("Add yeast/other"));
							yeasts.addAll(yeastList);
							yeastAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * The progress dialog is created once and then shown again on later resets, because it is
	 * dismissed when the reset finishes or when the activity pauses.
	 */
	private void resetToDefaults() {
		if (progressDialog == null)
			progressDialog = ProgressDialog.show(this, null, "Please wait...");
		else
			progressDialog.show();
		// The wipe and reload run on a worker thread; the lists are refreshed only after every
		// insert has been issued.
		new Thread() {
			@Override
			public void run() {
				ContentResolver resolver = getContentResolver();
				// A null selection deletes every row of the table, so custom ingredients are lost
				// as well as defaults.
				resolver.delete(ContentProvider.grainsUri, null, null);
				resolver.delete(ContentProvider.hopsUri, null, null);
				resolver.delete(ContentProvider.yeastsUri, null, null);

				// One ContentValues object is reused for every row; clearing it first keeps keys
				// from one ingredient kind out of the next insert.
				ContentValues values = new ContentValues();
				List<Grain> grains = BrewDbLoader.getGrains(Ingredients.this);
				for (Grain grain : grains) {
					values.clear();
					values.put("name", grain.name);
					values.put("color", grain.color);
					values.put("gravity", grain.gravity);
					values.put("type", grain.type);
					values.put("useType", grain.useType);
					resolver.insert(ContentProvider.grainsUri, values);
				}

				List<Hop> hops = BrewDbLoader.getHops(Ingredients.this);
				for (Hop hop : hops) {
					values.clear();
					values.put("name", hop.name);
					values.put("alpha", hop.alphaAcid);
					values.put("type", hop.form);
					resolver.insert(ContentProvider.hopsUri, values);
				}

				List<Misc> yeast = BrewDbLoader.getMiscIngredients(Ingredients.this);
				for (Misc misc : yeast) {
					values.clear();
					values.put("name", misc.name);
					values.put("notes", misc.notes);
					values.put("type", misc.miscType);
					resolver.insert(ContentProvider.yeastsUri, values);
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Skipped if the activity is closing, because the lists and dialog belong
						// to it. 7 reloads all three lists (1 | 2 | 4). Dismissed, not hidden, so
						// its window goes; the next reset shows it again.
						if (!isFinishing()) {
							progressDialog.dismiss();
							refreshLists(7);
						}
					}
				});
			}
		}.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so the layout is inflated with it.
		ActivityHelper.applyTheme(this);
		setContentView(R.layout.ingredients);
		ActivityHelper.setupActionBar(this);

		TabHost tabs = getTabHost();
		// Each tab's content is one of the three ListViews already in the layout, identified by
		// id.
		tabs.addTab(tabs.newTabSpec("tab_grains").setIndicator(getString(R.string.fermentable), getResources().getDrawable(R.drawable.grains)).setContent(R.id.list1));
		tabs.addTab(tabs.newTabSpec("tab_hops").setIndicator(getString(R.string.hops), getResources().getDrawable(R.drawable.hops)).setContent(R.id.list2));
		tabs.addTab(tabs.newTabSpec("tab_yeast").setIndicator(getString(R.string.yeast_other), getResources().getDrawable(R.drawable.flask)).setContent(R.id.list3));

		// Sets up ingredient lists
		ListView list = (ListView) findViewById(R.id.list1);
		// The assignment inside the call stores the adapter field that onItemClick compares
		// against and that refreshLists notifies.
		list.setAdapter(grainAdapter = new IngredientAdapter(fermentables));
		list.setOnItemClickListener(this);
		list = (ListView) findViewById(R.id.list2);
		list.setAdapter(hopAdapter = new IngredientAdapter(hops));
		list.setOnItemClickListener(this);
		list = (ListView) findViewById(R.id.list3);
		list.setAdapter(yeastAdapter = new IngredientAdapter(yeasts));
		list.setOnItemClickListener(this);

		// The lists start empty, so all three tabs show nothing until this background load posts
		// its results.
		refreshLists(1 | 2 | 4);
	}

	/**
	 * Ids 0, 1 and 5 are the edit dialogs; 2, 3 and 4 are the delete confirmations; 6, 7 and 8 are
	 * the add dialogs; 9 is the reset prompt. Managed dialogs are built once per id and reused,
	 * which is why onPrepareDialog refills the edit forms each time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder b = null;
		switch (id) {
			case 0:
				// Edit and add dialogs for the same kind inflate the same layout, so the save
				// listeners read the same view ids.
				b = new AlertDialog.Builder(this).setTitle("Edit fermentable").setView(LayoutInflater.from(this).inflate(R.layout.dialog_edit_grain, null)).setPositiveButton("Save", saveEditedFermentableListener).setNeutralButton("Delete", deleteFermentableListener);
				break;
			case 1:
				b = new AlertDialog.Builder(this).setTitle("Edit hops").setView(LayoutInflater.from(this).inflate(R.layout.dialog_edit_hop, null)).setPositiveButton("Save", saveEditedHopListener).setNeutralButton("Delete", deleteHopListener);
				break;
			case 2:
				b = new AlertDialog.Builder(this).setTitle("Delete grain").setMessage("Are you sure you want to delete this grain?")
						.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The row is addressed by appending the selected ingredient's
								// rowId to the table URI. This delete runs on the UI thread, and
								// only the grain list is reloaded.
								getContentResolver().delete(ContentUris.withAppendedId(ContentProvider.grainsUri, selectedFermentable.rowId), null, null);
								refreshLists(1);
							}
						});
				break;
			case 3:
				b = new AlertDialog.Builder(this).setTitle("Delete hops").setMessage("Are you sure you want to delete this hop?")
						.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getContentResolver().delete(ContentUris.withAppendedId(ContentProvider.hopsUri, selectedHop.rowId), null, null);
								refreshLists(2);
							}
						});
				break;
			case 4:
				b = new AlertDialog.Builder(this).setTitle("Delete yeast/other").setMessage("Are you sure you want to delete this yeast/other ingredient?")
						.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getContentResolver().delete(ContentUris.withAppendedId(ContentProvider.yeastsUri, selectedYeast.rowId), null, null);
								refreshLists(4);
							}
						});
				break;
			case 5:
				b = new AlertDialog.Builder(this).setTitle("Edit yeast/other").setView(LayoutInflater.from(this).inflate(R.layout.dialog_edit_yeast, null)).setPositiveButton("Save", saveEditedYeastListener).setNeutralButton("Delete", deleteYeastListener);
				break;
			case 6:
				b = new AlertDialog.Builder(this).setTitle("Add fermentable").setView(LayoutInflater.from(this).inflate(R.layout.dialog_edit_grain, null)).setPositiveButton("Save", saveNewFermentableListener);
				break;
			case 7:
				b = new AlertDialog.Builder(this).setTitle("Add hop").setView(LayoutInflater.from(this).inflate(R.layout.dialog_edit_hop, null)).setPositiveButton("Save", saveNewHopListener);
				break;
			case 8:
				b = new AlertDialog.Builder(this).setTitle("Add yeast/other").setView(LayoutInflater.from(this).inflate(R.layout.dialog_edit_yeast, null)).setPositiveButton("Save", saveNewYeastListener);
				break;
			case 9:
				b = new AlertDialog.Builder(this).setTitle("Reset defaults").setMessage(Html.fromHtml("Are you sure you want to load default values?<br/>NOTE: Your custom ingredients WILL BE LOST!")).setPositiveButton("Reset", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						resetToDefaults();
					}
				});
				break;
			default:
				return super.onCreateDialog(id);
		}
		// Every dialog built above gets a Cancel button; ids not handled above have already
		// returned through super.
		b.setNegativeButton(android.R.string.cancel, null);
		return b.create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.database_editor, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Example: tapping row 3 in the hops tab stores hops.get(3) in selectedHop and shows dialog 1;
	 * tapping row 0 there shows add dialog 7 instead.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		if (parent.getAdapter().equals(grainAdapter)) {
			if (position == 0)
				showDialog(6);
			else {
				// The cast holds because every row after index 0 in this list came from
				// queryGrains.
				selectedFermentable = (Grain) fermentables.get(position);
				showDialog(0);
			}
		} else if (parent.getAdapter().equals(hopAdapter)) {
			if (position == 0)
				showDialog(7);
			else {
				selectedHop = (Hop) hops.get(position);
				showDialog(1);
			}
		} else if (parent.getAdapter().equals(yeastAdapter)) {
			if (position == 0)
				showDialog(8);
			else {
				selectedYeast = (Misc) yeasts.get(position);
				showDialog(5);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.reset_defaults:
				showDialog(9);
				return true;
			// The up affordance set by ActivityHelper arrives as android.R.id.home and simply
			// closes this screen.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The dialog is dismissed so it is not left on screen while the activity is paused; the
		// reset thread keeps running.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Runs each time a managed dialog is about to show, so the edit forms show the currently
	 * selected ingredient rather than the one from the dialog's first use.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case 0:
				// With no selection the form keeps whatever values it last held.
				if (selectedFermentable == null) return;
				((TextView) dialog.findViewById(R.id.name)).setText(selectedFermentable.name);
				((TextView) dialog.findViewById(R.id.gravity)).setText("" + selectedFermentable.gravity);
				((TextView) dialog.findViewById(R.id.color)).setText("" + selectedFermentable.color);
				((Spinner) dialog.findViewById(R.id.spinner_type)).setSelection(selectedFermentable.type);
				break;
			case 1:
				if (selectedHop == null) return;
				((TextView) dialog.findViewById(R.id.name)).setText(selectedHop.name);
				((TextView) dialog.findViewById(R.id.alpha)).setText("" + selectedHop.alphaAcid);
				((Spinner) dialog.findViewById(R.id.spinner_type)).setSelection(selectedHop.form);
				break;
			case 5:
				if (selectedYeast == null) return;
				((TextView) dialog.findViewById(R.id.name)).setText(selectedYeast.name);
				((TextView) dialog.findViewById(R.id.notes)).setText(selectedYeast.notes);
				((Spinner) dialog.findViewById(R.id.spinner_type)).setSelection(selectedYeast.miscType);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The adapter wraps one of the activity's lists by reference, so changes made in refreshLists
	 * show after notifyDataSetChanged without building a new adapter.
	 */
	class IngredientAdapter extends BaseAdapter {
		ArrayList<Ingredient> items;

		IngredientAdapter(ArrayList<Ingredient> objects) {
			items = objects;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// onItemClick reads rows straight from the backing lists, not through getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// The view type comes from the ingredient itself and must stay below getViewTypeCount.
			// Because of this, a recycled convertView always matches the row's class and the casts
			// in getView hold.
			return items.get(position).getType();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Ingredient object = items.get(position);

			// Type 0 is the Water placeholder drawn as an add row, 1 a Grain, 2 a Hop and 3 a
			// Misc; each uses a row view class from RecipeCreator.
			switch (object.getType()) {
				case 0:
					if (convertView == null) convertView = new RecipeCreator.AddRowView(Ingredients.this);
					((RecipeCreator.AddRowView) convertView).setTitle(((Water) object).name);
					break;
				case 1:
					if (convertView == null) convertView = new RecipeCreator.FermentableRowView(Ingredients.this);
					((RecipeCreator.FermentableRowView) convertView).bind((Grain) object);
					((RecipeCreator.FermentableRowView) convertView).refresh();
					break;
				case 2:
					if (convertView == null) convertView = new RecipeCreator.HopRowView(Ingredients.this);
					((RecipeCreator.HopRowView) convertView).bind((Hop) object);
					((RecipeCreator.HopRowView) convertView).clear();
					break;
				case 3:
					if (convertView == null) convertView = new RecipeCreator.YeastRowView(Ingredients.this);
					((RecipeCreator.YeastRowView) convertView).bind((Misc) object);
					((RecipeCreator.YeastRowView) convertView).clear();
					break;
			}

			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			// This must cover every value getType can return, here 0 through 3.
			return 4;
		}
	}

	/**
	 * Delete on an edit dialog does not delete anything; it opens the matching confirmation dialog
	 * (2, 3 or 4), which uses the same selected field.
	 */
	final DialogInterface.OnClickListener deleteFermentableListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			showDialog(2);
		}
	};
	final DialogInterface.OnClickListener deleteHopListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			showDialog(3);
		}
	};
	final DialogInterface.OnClickListener deleteYeastListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			showDialog(4);
		}
	};
	/**
	 * The fields are trimmed, and gravity and color fall back to 1.0 when blank or not a number,
	 * so "abc" is saved as 1.0. The insert runs on the UI thread, and then only the grain list is
	 * reloaded.
	 */
	final DialogInterface.OnClickListener saveNewFermentableListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			Grain grain = new Grain();
			Dialog d = (Dialog) dialog;
			grain.name = ((TextView) d.findViewById(R.id.name)).getText().toString().trim();
			String text = ((TextView) d.findViewById(R.id.gravity)).getText().toString().trim();
			try {
				grain.gravity = Double.parseDouble(text);
			} catch (NumberFormatException e) {
				grain.gravity = 1d;
			}
			text = ((TextView) d.findViewById(R.id.color)).getText().toString().trim();
			try {
				grain.color = Double.parseDouble(text);
			} catch (NumberFormatException e) {
				grain.color = 1d;
			}
			grain.type = ((Spinner) d.findViewById(R.id.spinner_type)).getSelectedItemPosition();

			IngredientDao.insertGrain(getApplicationContext(), grain);
			refreshLists(1);
		}
	};
	/**
	 * The selected Grain is changed in place before the update, so the row in fermentables shows
	 * the new values even before refreshLists replaces it.
	 */
	final DialogInterface.OnClickListener saveEditedFermentableListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			Dialog d = (Dialog) dialog;
			String text = ((TextView) d.findViewById(R.id.name)).getText().toString().trim();
			selectedFermentable.name = text;
			text = ((TextView) d.findViewById(R.id.gravity)).getText().toString().trim();
			try {
				selectedFermentable.gravity = Double.parseDouble(text);
			} catch (NumberFormatException e) {
				selectedFermentable.gravity = 1d;
			}
			text = ((TextView) d.findViewById(R.id.color)).getText().toString().trim();
			try {
				selectedFermentable.color = Double.parseDouble(text);
			} catch (NumberFormatException e) {
				selectedFermentable.color = 1d;
			}
			selectedFermentable.type = ((Spinner) d.findViewById(R.id.spinner_type)).getSelectedItemPosition();

			IngredientDao.updateGrain(getApplicationContext(), selectedFermentable);
			refreshLists(1);
		}
	};

	/**
	 * Alpha acid falls back to 5.0 when the field is blank or not a number, e.g. "" becomes 5.0.
	 */
	final DialogInterface.OnClickListener saveNewHopListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			Hop hop = new Hop();
			Dialog d = (Dialog) dialog;
			hop.name = ((TextView) d.findViewById(R.id.name)).getText().toString().trim();
			String text = ((TextView) d.findViewById(R.id.alpha)).getText().toString().trim();
			try {
				hop.alphaAcid = Double.parseDouble(text);
			} catch (NumberFormatException e) {
				hop.alphaAcid = 5d;
			}
			hop.form = ((Spinner) d.findViewById(R.id.spinner_type)).getSelectedItemPosition();

			IngredientDao.insertHop(getApplicationContext(), hop);
			refreshLists(2);
		}
	};
	/**
	 * This changes the Hop held in the hops list, then writes it back by its rowId and reloads
	 * only the hop list.
	 */
	final DialogInterface.OnClickListener saveEditedHopListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			Dialog d = (Dialog) dialog;
			String text = ((TextView) d.findViewById(R.id.name)).getText().toString().trim();
			selectedHop.name = text;
			text = ((TextView) d.findViewById(R.id.alpha)).getText().toString().trim();
			try {
				selectedHop.alphaAcid = Double.parseDouble(text);
			} catch (NumberFormatException e) {
				selectedHop.alphaAcid = 5d;
			}
			selectedHop.form = ((Spinner) d.findViewById(R.id.spinner_type)).getSelectedItemPosition();

			IngredientDao.updateHop(getApplicationContext(), selectedHop);
			refreshLists(2);
		}
	};

	/**
	 * No field needs parsing here, so whatever the user typed is stored after trimming.
	 */
	final DialogInterface.OnClickListener saveNewYeastListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			Dialog d = (Dialog) dialog;
			Misc misc = new Misc();
			misc.name = ((TextView) d.findViewById(R.id.name)).getText().toString().trim();
			misc.notes = ((TextView) d.findViewById(R.id.notes)).getText().toString().trim();
			misc.miscType = ((Spinner) d.findViewById(R.id.spinner_type)).getSelectedItemPosition();

			IngredientDao.insertMiscIngredient(getApplicationContext(), misc);
			refreshLists(4);
		}
	};
	/**
	 * This changes the selected Misc in place, writes it back, and reloads only the yeast/other
	 * list.
	 */
	final DialogInterface.OnClickListener saveEditedYeastListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			Dialog d = (Dialog) dialog;
			String text = ((TextView) d.findViewById(R.id.name)).getText().toString().trim();
			selectedYeast.name = text;
			text = ((TextView) d.findViewById(R.id.notes)).getText().toString().trim();
			selectedYeast.notes = text;
			selectedYeast.miscType = ((Spinner) d.findViewById(R.id.spinner_type)).getSelectedItemPosition();

			IngredientDao.updateMiscIngredient(getApplicationContext(), selectedYeast);
			refreshLists(4);
		}
	};
}
