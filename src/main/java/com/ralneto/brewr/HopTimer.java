/*
 * Runs a boil countdown for one recipe and lists its boil-time additions, latest-added last,
 * highlighting any addition whose time was passed within the last minute. The countdown itself
 * runs in HopTimerService: startTimer hands it the recipe, start time and boil length, and
 * serviceListener receives ticks and the finish signal, registered only while the activity is
 * resumed. Each tick refreshes the clock text and secondsLeft, then re-renders the list through
 * HopListAdapter. State comes from the saved bundle, from the service when opened with
 * ACTION_SHOW_ONGOING_TIMER, or from the launching intent's recipe. The boil time can only be
 * edited through dialogs 0 and 1 while no timer is started, and edits are saved back into the
 * recipe.
 */
package com.ralneto.brewr;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralneto.brewr.model.Grain;
import com.ralneto.brewr.model.Hop;
import com.ralneto.brewr.model.Ingredient;
import com.ralneto.brewr.model.Misc;
import com.ralneto.brewr.model.Recipe;
import com.ralneto.brewr.storage.RecipeStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HopTimer extends Activity {
	/**
	 * Shared by every instance of this activity; set in onResume and cleared in onPause, so a
	 * start that runs late (see dialog 2) can tell whether the screen is still showing before
	 * registering the listener.
	 */
	static boolean resumed;

	// Ingredient types: 1 = fermentable, 2 = hop, 3 = misc
	static final Comparator<Ingredient> timeOrder = new Comparator<Ingredient>() {
		// Orders by time, largest first: a 60-minute hop against a 15-minute one gives 15 - 60 =
		// -45, so the 60-minute hop sorts first. Types other than 1, 2 or 3 count as time 0, and a
		// hop's fractional boil time is truncated by the int cast.
		public int compare(Ingredient f1, Ingredient f2) {
			int t1 = 0, t2 = 0;

			switch (f1.getType()) {
			case 1:
				t1 = ((Grain) f1).time;
				break;
			case 2:
				t1 = (int) ((Hop) f1).boilTime;
				break;
			case 3:
				t1 = ((Misc) f1).time;
				break;
			}

			switch (f2.getType()) {
			case 1:
				t2 = ((Grain) f2).time;
				break;
			case 2:
				t2 = (int) ((Hop) f2).boilTime;
				break;
			case 3:
				t2 = ((Misc) f2).time;
				break;
			}

			return t2 - t1;
		}
	};
	TextView timeText;
	Button startButton, stopButton;
	HopListAdapter adapter;
	Handler handler;
	Recipe recipe;
	boolean started;

	/**
	 * timeStarted is wall-clock milliseconds, while boilSeconds is the full countdown length and
	 * secondsLeft is what the clock and the row highlighting read.
	 */
	long timeStarted, boilSeconds, secondsLeft;
	final String[] boilTimeOptions = new String[] { "90", "75", "60", "45",
			"30", "15", "10", "5", "1", "Enter my own time" };
	/**
	 * Index into boilTimeOptions; onPrepareDialog overwrites it each time dialog 0 opens.
	 */
	int selectedBoilOption = 2;
	Ringtone alarmTone;

	ArrayList<Ingredient> ingredients = new ArrayList<Ingredient>();
	MenuItem boilTimeItem;

	/**
	 * Takes the longest of the recipe boil time, every hop's boil time and every boil-addition
	 * misc time, all converted to seconds. For example, a 60-minute recipe with a 75-minute hop
	 * gives 4500.
	 */
	int computeBoilSeconds() {
		double seconds = recipe.boilTime * 60.0;
		for (Hop h : recipe.hops) {
			if (seconds < h.boilTime * 60)
				seconds = h.boilTime * 60;
		}
		for (Misc m : recipe.miscs) {
			if (m.isBoilAddition && seconds < m.time * 60)
				seconds = m.time * 60;
		}
		return (int) seconds;
	}

	void loadAlarmTone() {
		Uri alarm = AppPrefs.getAlarmToneUri(this);
		// With no saved preference, the system default alarm sound is used.
		if (alarm == null) {
			alarm = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_ALARM);
		}
		alarmTone = RingtoneManager.getRingtone(this, alarm);
	}

	/**
	 * Keeps only non-dry hops, boil-addition miscs and mash-ingredient fermentables, then sorts
	 * them with timeOrder. A null recipe leaves the list untouched.
	 */
	void rebuildIngredients() {
		if (recipe == null)
			return;
		ingredients.clear();
		if (recipe.hops != null)
			for (Hop h : recipe.hops) {
				if (!h.isDryHop)
					ingredients.add(h);
			}
		if (recipe.miscs != null)
			for (Misc m : recipe.miscs) {
				if (m.isBoilAddition)
					ingredients.add(m);
			}
		if (recipe.fermentables != null)
			for (Grain g : recipe.fermentables) {
				if (g.isMashIngredient)
					ingredients.add(g);
			}
		Collections.sort(ingredients, timeOrder);
	}

	void resetTimer() {
		// Recomputes from the recipe, so a boil time typed into the dialogs is raised again by any
		// longer hop. For example, a typed 45 minutes with a 60-minute hop resets to 3600 seconds.
		secondsLeft = boilSeconds = computeBoilSeconds();
		updateTimeText();
	}

	void startTimer() {
		started = true;
		timeStarted = System.currentTimeMillis();

		startButton.setEnabled(!started);
		stopButton.setEnabled(started);

		// The menu item is null until onCreateOptionsMenu has run.
		if (boilTimeItem != null) {
			boilTimeItem.setEnabled(false);
		}

		// These extras carry everything the service needs to count down on its own.
		Intent start = new Intent(getApplicationContext(), HopTimerService.class);
		start.putExtra("extra.RECIPE", recipe);
		start.putExtra("timeStarted", timeStarted);
		start.putExtra("boilTime", boilSeconds);
		startService(start);
		// The listener is registered only after the service has been started, and only while
		// the screen is showing: a delayed start may fire after it has left, and onResume
		// registers it on return.
		if (resumed) {
			HopTimerService.addListener(serviceListener);
		}
	}

	/**
	 * Each callback moves onto the UI thread with runOnUiThread before touching views or fields.
	 */
	final HopTimerService.TimerListener serviceListener = new HopTimerService.TimerListener() {

		@Override
		public void onFinished() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					started = false;
					// Once the countdown ends, the stop button turns into a reset button that only
					// restores this screen.
					stopButton.setText(R.string.reset_timer);
					stopButton.setOnClickListener(resetClick);
				}
			});
		}

		@Override
		public void onTick(final int minutes, final int seconds) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					timeText.setText(String.format("%02d:%02d", minutes < 0 ? 0
							: minutes, seconds < 0 ? 0 : seconds));

					// Read back from the service so the adapter's highlighting matches the
					// displayed clock.
					secondsLeft = HopTimerService.getSecondsRemaining();
					adapter.notifyDataSetChanged();
				}
			});
		}

	};

	final OnClickListener startClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// If another timer is already running, dialog 2 lets the user replace it or view it.
			if (!HopTimerService.isRunning()) {
				startTimer();
			} else {
				showDialog(2);
			}
		}
	};

	final OnClickListener stopClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showDialog(3);
		}
	};
	/**
	 * Returns the screen to its idle state after a finished countdown without calling the service.
	 */
	final OnClickListener resetClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			started = false;
			startButton.setEnabled(!started);
			stopButton.setEnabled(started);
			stopButton.setText(R.string.stop_timer);
			stopButton.setOnClickListener(stopClick);

			if (boilTimeItem != null) {
				boilTimeItem.setEnabled(true);
			}

			resetTimer();
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Silences the alarm, tells the service to stop, then restores the idle buttons and the full
	 * countdown.
	 */
	void stopTimer() {
		if (alarmTone != null) {
			alarmTone.stop();
		}
		started = false;
		startButton.setEnabled(true);
		stopButton.setEnabled(false);
		stopButton.setText(R.string.stop_timer);
		stopButton.setOnClickListener(stopClick);

		if (boilTimeItem != null) {
			boilTimeItem.setEnabled(true);
		}
		HopTimerService.stopTimer();
		resetTimer();
		adapter.notifyDataSetChanged();
	}

	void updateTimeText() {
		// The cast applies before the division, so 3725 seconds shows as 62:05, and negative parts
		// display as 0.
		int minutes = (int) secondsLeft / 60;
		int seconds = (int) secondsLeft % 60;
		timeText.setText(String.format("%02d:%02d", minutes < 0 ? 0 : minutes,
				seconds < 0 ? 0 : seconds));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked; only a RESULT_OK reply carrying a non-null picked URI
		// replaces the preference and the tone.
		if (resultCode == RESULT_OK) {
			Uri uri = data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				AppPrefs.setAlarmToneUri(this, uri);
				alarmTone = RingtoneManager.getRingtone(this, uri);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.applyTheme(this);
		// Show the Up button in the action bar.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
				ActionBar.DISPLAY_HOME_AS_UP);
		getActionBar().setTitle(R.string.hop_timer);
		setContentView(R.layout.hop_timer);

		timeText = (TextView) findViewById(R.id.time);
		timeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!started)
					showDialog(0);
			}
		});
		startButton = (Button) findViewById(R.id.button_start);
		startButton.setOnClickListener(startClick);
		stopButton = (Button) findViewById(R.id.button_stop);
		stopButton.setOnClickListener(stopClick);

		loadAlarmTone();
		setVolumeControlStream(AudioManager.STREAM_ALARM);

		handler = new Handler();
		adapter = new HopListAdapter();

		// A restored bundle takes priority, then an ongoing service timer; the intent extra is
		// used only when neither supplied a recipe, and without one the activity closes.
		if (savedInstanceState != null) {
			recipe = (Recipe) savedInstanceState.getSerializable("recipe");
			rebuildIngredients();
			started = savedInstanceState.getBoolean("started");
			timeStarted = savedInstanceState.getLong("timeStarted");
			boilSeconds = savedInstanceState.getLong("boilTime");
			secondsLeft = savedInstanceState.getLong("seconds");
		} else if ("ACTION_SHOW_ONGOING_TIMER".equals(getIntent().getAction())) {
			started = true;
			secondsLeft = HopTimerService.getSecondsRemaining();
			recipe = HopTimerService.getRecipe();
			rebuildIngredients();
			// Zero remaining means the service has already finished, so the button opens as a
			// reset instead of a stop.
			if (secondsLeft == 0) {
				stopButton.setText(R.string.reset_timer);
				stopButton.setOnClickListener(resetClick);
			}
		}

		if (recipe == null) {
			recipe = (Recipe) getIntent().getSerializableExtra("extra.RECIPE");
			if (recipe == null) {
				finish();
				return;
			}
			rebuildIngredients();
			secondsLeft = boilSeconds = computeBoilSeconds();
		}

		startButton.setEnabled(!started);
		stopButton.setEnabled(started);

		ListView lv = (ListView) findViewById(R.id.list);
		// The footer is added before setAdapter is called.
		if (recipe.notes != null) {
			RecipeCreator.NotesFooterView footerView = new RecipeCreator.NotesFooterView(
					this);
			footerView.setNotes(recipe.notes);
			lv.addFooterView(footerView);
		}
		lv.setAdapter(adapter);

		updateTimeText();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids: 0 picks a preset boil time, 1 takes a typed time, 2 resolves a clash with a
		// running timer, and 3 confirms a stop.
		switch (id) {
		case 0:
			return new AlertDialog.Builder(this)
					.setTitle("Set boil time")
					.setSingleChoiceItems(boilTimeOptions, 0,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									selectedBoilOption = which;
								}
							})
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String min = boilTimeOptions[selectedBoilOption];
									// The last option opens dialog 1 instead; otherwise the
									// minutes are parsed, for example "45" gives 2700 seconds, and
									// stored in the recipe.
									if (selectedBoilOption == boilTimeOptions.length - 1) {
										showDialog(1);
									} else {
										int time = Integer.parseInt(min);
										secondsLeft = boilSeconds = time * 60;
										recipe.boilTime = time;
										RecipeStorage.saveRecipe(recipe,
												recipe.tags);
									}
									updateTimeText();
								}
							})
					.setNegativeButton(android.R.string.cancel, null).create();

		case 1: {
			View view = LayoutInflater.from(this).inflate(
					R.layout.dialog_enter_boil_time, null);
			final TextView boilTimeEntry = (TextView) view
					.findViewById(R.id.entry_boil_time);

			return new AlertDialog.Builder(this).setTitle("Enter boil time")
					.setView(view)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Non-numeric input leaves the time and the recipe unchanged.
									try {
										int time = Integer
												.parseInt(boilTimeEntry
														.getText() + "");
										secondsLeft = boilSeconds = time * 60;
										recipe.boilTime = time;
										updateTimeText();
										RecipeStorage.saveRecipe(recipe,
												recipe.tags);
									} catch (NumberFormatException e) {
										// Bad time selected !
									}
								}
							}).setNegativeButton(android.R.string.cancel, null)
					.create();
		}

		case 2:
			return new AlertDialog.Builder(this)
					.setTitle("Timer running")
					.setMessage(
							Html.fromHtml("Another timer is "
									+ "<b>already running</b>. Would you "
									+ "like to stop it and start this one?"))
					.setPositiveButton("Stop running",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The start is posted 1100 ms after the stop, with the start
									// button disabled in between. startTimer then registers the
									// listener only if the screen is still resumed.
									HopTimerService.stopTimer();
									startButton.setEnabled(false);
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											startTimer();
										}
									}, 1100);
								}
							})
					.setNeutralButton("Show running",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The new instance reads its recipe and remaining time from
									// the service.
									Intent show = new Intent(HopTimer.this,
											HopTimer.class);
									show.setAction("ACTION_SHOW_ONGOING_TIMER");
									startActivity(show);
								}
							})
					.setNegativeButton(android.R.string.cancel, null).create();

		case 3:
			return new AlertDialog.Builder(this)
					.setTitle("Stop timer")
					.setMessage("Are you sure you want to stop this timer?")
					.setPositiveButton(R.string.stop_timer,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									stopTimer();
								}
							})
					.setNegativeButton(android.R.string.cancel, null).create();

		default:
			return null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.hop_timer, menu);
		boilTimeItem = menu.findItem(R.id.boil_time);
		// Editing the boil time is disabled while a timer is started.
		boilTimeItem.setEnabled(!started);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.alarm_tone: {
			Intent ring = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			ring.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
					RingtoneManager.TYPE_ALARM);
			ring.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);

			Uri tone = AppPrefs.getAlarmToneUri(this);
			if (tone == null)
				tone = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_ALARM);

			// Preselects the current tone in the picker.
			ring.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, tone);
			startActivityForResult(ring, 0);
		}
			break;

		case R.id.boil_time:
			if (!started)
				showDialog(0);
			break;

		case android.R.id.home:
			finish();
			break;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		// Ticks stop reaching this screen while it is hidden; onResume registers the listener
		// again if a timer is started.
		HopTimerService.removeListener(serviceListener);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 0:
			// Checks the option that matches the current boil minutes; for example 4500 seconds
			// checks "75". A time with no matching option falls back to index 2, which is "60".
			int selected = 2;
			for (int i = 0; i < boilTimeOptions.length; i++) {
				if (boilTimeOptions[i].equals(String.valueOf(boilSeconds / 60))) {
					selected = i;
					break;
				}
			}
			((AlertDialog) dialog).getListView().setItemChecked(selected, true);
			selectedBoilOption = selected;
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;

		// An idle screen does not need tick updates.
		if (started) {
			HopTimerService.addListener(serviceListener);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreate.
		outState.putSerializable("recipe", recipe);
		outState.putLong("timeStarted", timeStarted);
		outState.putLong("boilTime", boilSeconds);
		outState.putBoolean("started", started);
		outState.putLong("seconds", secondsLeft);
	}

	/**
	 * The three view types line up with the three row classes, so a recycled convertView always
	 * has the class that getView casts it to.
	 */
	class HopListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return ingredients.size();
		}

		@Override
		public Object getItem(int position) {
			// getView reads the ingredients list directly, so nothing relies on this return value.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			Ingredient i = ingredients.get(position);
			// 2 = hop, 3 = misc, anything else is a fermentable
			if (i.getType() == 2)
				return 0;
			else if (i.getType() == 3)
				return 1;

			return 2;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Ingredient ing = ingredients.get(position);
			if (ing instanceof Hop) {
				RecipeCreator.HopRowView row = (RecipeCreator.HopRowView) convertView;
				if (row == null) {
					row = new RecipeCreator.HopRowView(HopTimer.this);
				}
				Hop hop = (Hop) ing;
				row.bind(hop);

				// Layout params and padding are captured before the background changes and applied
				// again afterwards, because setting a background resource can replace the view's
				// padding with the drawable's.
				ViewGroup.LayoutParams params = row.hopView.getLayoutParams();
				int padding = row.hopView.getPaddingBottom();

				// A row is highlighted while the remaining time is under its addition time by less
				// than a minute. For a 15-minute hop, 900 seconds, secondsLeft 870 highlights it
				// because 900 > 870 and 900 < 930, while secondsLeft 840 does not.
				double dueSeconds = hop.boilTime * 60;
				if (dueSeconds > secondsLeft && dueSeconds < secondsLeft + 60)
					row.hopView.setBackgroundResource(R.drawable.hop_bg_throw_now);
				else
					row.hopView.setBackgroundResource(R.drawable.hop_bg);
				row.hopView.setPadding(padding, padding, padding, padding);
				row.hopView.setLayoutParams(params);

				return row;
			} else if (ing instanceof Misc) {
				RecipeCreator.YeastRowView row = (RecipeCreator.YeastRowView) convertView;
				if (row == null) {
					row = new RecipeCreator.YeastRowView(HopTimer.this);
				}
				Misc misc = (Misc) ing;
				row.bind(misc);

				ViewGroup.LayoutParams params = row.yeastView.getLayoutParams();
				int padding = row.yeastView.getPaddingBottom();

				int dueSeconds = misc.time * 60;
				if (dueSeconds > secondsLeft && dueSeconds < secondsLeft + 60)
					row.yeastView.setBackgroundResource(R.drawable.yeast_bg_throw_now);
				else
					row.yeastView.setBackgroundResource(R.drawable.yeast_bg);
				row.yeastView.setPadding(padding, padding, padding, padding);
				row.yeastView.setLayoutParams(params);

				return row;
			}

			// Any ingredient that is neither a Hop nor a Misc is treated as a Grain.
			RecipeCreator.FermentableRowView row = (RecipeCreator.FermentableRowView) convertView;
			if (row == null) {
				row = new RecipeCreator.FermentableRowView(HopTimer.this);
			}
			Grain grain = (Grain) ing;
			row.bind(grain);

			ViewGroup.LayoutParams params = row.grainView.getLayoutParams();
			int padding = row.grainView.getPaddingBottom();

			int boilMins = grain.time;
			if (boilMins * 60 > secondsLeft && boilMins * 60 < secondsLeft + 60)
				row.grainView.setBackgroundResource(R.drawable.grain_bg_throw_now);
			else
				row.grainView.setBackgroundResource(R.drawable.grain_bg);

			row.grainView.setPadding(padding, padding, padding, padding);
			row.grainView.setLayoutParams(params);

			return row;
		}
	}
}
