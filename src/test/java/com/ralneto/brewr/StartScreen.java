/*
 * Copies the recipe files given on the command line into the app's external recipe folder, builds
 * the main activity, and prints every entry of its start-screen list.
 */
package com.ralneto.brewr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Not part of the suite: the README's start command. Starts BrewRMain under Robolectric with the
 * .qbrew files of the folder named by -Dbrewr.recipes in its recipe folder, and prints what the
 * start screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
	@Test
	public void start() throws Exception {
		// External storage is reported as mounted so the app can use the folder created below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File recipeDir = new File(Environment.getExternalStorageDirectory(), "BrewR");
		recipeDir.mkdirs();
		// The property defaults to the working directory, and listFiles gives null when the path
		// is not a readable directory, so the loop then copies nothing.
		File[] given = new File(System.getProperty("brewr.recipes", ".")).listFiles();
		for (File file : given == null ? new File[0] : given) {
			if (file.getName().endsWith(".qbrew")) {
				Files.copy(file.toPath(), new File(recipeDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		BrewRMain main = Robolectric.buildActivity(BrewRMain.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.list);
		// Makes the list view build its rows from the adapter so the count and items below reflect
		// the loaded recipes.
		shadowOf(list).populateItems();
		System.out.println("BrewR start screen lists " + list.getCount() + " recipe(s):");
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItemAtPosition(i));
		}
	}
}
