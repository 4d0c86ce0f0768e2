/*
 * Removes a recipe file and, when asked, tells the sync server.
 */
package com.ralneto.brewr;

import android.content.Context;
import android.os.Environment;

import com.ralneto.brewr.storage.RecipeStorage;
import com.ralneto.brewr.sync.SyncService;

import java.io.File;

public class RecipeFiles {
	/**
	 * Deletes the file from the recipe folder and says whether it did. With sync true and sync
	 * enabled, the server is told too.
	 */
	public static boolean delete(String fileName, boolean sync) {
		Context context = BrewrApp.getAppContext();
		// The time is read before deleting, because a file that no longer exists reports 0. The
		// server uses this time to refuse the delete when it holds a newer copy.
		long lastModified = new File(new File(Environment.getExternalStorageDirectory(), "BrewR"), fileName).lastModified();
		boolean deleted = RecipeStorage.deleteRecipeFile(fileName);
		if (deleted && sync && Settings.isSyncEnabled(context)) {
			SyncService.deleteFile(context, fileName, lastModified, null, true);
		}
		return deleted;
	}
}
