/*
 * Reads and writes brewing recipes as XML files in a "BrewR" folder on external storage, and asks
 * for the storage permission this needs. loadRecipe walks the XML with a pull parser and fills a
 * new Recipe; it hands grain, hop and misc elements to BrewDbLoader and batch volumes to
 * parseVolumeAttribute. saveRecipe writes the same element and attribute names with XmlSerializer,
 * so its output can be read back by loadRecipe. The file methods check only that the volume is
 * mounted, not that permission was granted. The permission code is handled separately through
 * ensureStoragePermission and its two dialogs.
 */
package com.ralneto.brewr.storage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralneto.brewr.BrewrApp;
import com.ralneto.brewr.R;
import com.ralneto.brewr.model.Grain;
import com.ralneto.brewr.model.Hop;
import com.ralneto.brewr.model.Misc;
import com.ralneto.brewr.model.Recipe;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class RecipeStorage {

	/**
	 * Returns the result of File.delete, so the caller sees false when storage is unmounted and
	 * also when the file is missing or cannot be removed. The name is always resolved inside the
	 * BrewR folder, unlike in loadRecipe.
	 */
	public static boolean deleteRecipeFile(String filename) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File recipeDirectory = new File(Environment.getExternalStorageDirectory(), "BrewR");
			File recipeFile = new File(recipeDirectory, filename);
			return recipeFile.delete();
		}

		return false;
	}

	public static Recipe loadRecipe(String filename) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			File recipeDirectory = null;
			File recipeFile = null;
			InputStream recipeStream = null;

			if (filename.startsWith("file://")) {
				final String path = filename.substring(7);
				recipeFile = new File(path);
			} else if (filename.startsWith("content:")) {
				try {
					recipeStream = BrewrApp.getAppContext().getContentResolver().openInputStream(Uri.parse(filename));
				} catch (FileNotFoundException e) {
					Log.e("BrewR", "Error opening content file", e);
				}
			} else {
				recipeDirectory = new File(Environment.getExternalStorageDirectory(), "BrewR");
				recipeFile = new File(recipeDirectory, filename);
			}

			// A content URI that failed to open leaves both sources null, so this returns early
			// instead of passing a null File to FileInputStream.
			if (recipeStream == null && (recipeFile == null || !recipeFile.exists())) {
				return null; // couldn't read from disk
			}

			Recipe r = new Recipe();
			// A content stream has no file name, so one is made from the current millisecond count
			// plus ".qbrew", and the current time stands in for the modification time.
			r.tags = (recipeFile != null ? recipeFile.getName() : (System.currentTimeMillis() + ".qbrew"));
			r.savedAt = (recipeFile != null ? recipeFile.lastModified() : System.currentTimeMillis());

			BufferedInputStream inputStream = null;
			try {
				inputStream = new BufferedInputStream((recipeStream != null ? recipeStream : new FileInputStream(recipeFile)), 8192);

				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(inputStream, "utf-8");

				int event;
				// Start tags are matched by name at any depth, so container elements such as
				// grains or hops match nothing and are skipped. nextText consumes the text through
				// the element's end tag.
				while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
					String tagName = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("title".equals(tagName)) {
							r.title = parser.nextText();
						} else if ("grain".equals(tagName)) {
							r.addFermentable(BrewDbLoader.parseGrain(parser));
						} else if ("hop".equals(tagName)) {
							r.addHop(BrewDbLoader.parseHop(parser));
						} else if ("style".equals(tagName)) {
							r.style = parser.nextText();
						} else if ("batch".equals(tagName)) {

							final String quantity = parser.getAttributeValue(null, "quantity");

							// Metric is decided only from the quantity attribute ending in " l"
							// after trimming; the unit of boil-size is not checked.
							if (quantity != null && quantity.trim().endsWith(" l")) {
								r.isMetric = true;
							}

							// No unit conversion is applied. A missing or malformed quantity gives
							// 5. Boil size defaults to the batch size just read, so these two
							// lines must stay in this order.
							r.batchSize = parseVolumeAttribute(parser, "quantity", 5d);
							r.boilSize = parseVolumeAttribute(parser, "boil-size", r.batchSize);

							try {
								// A missing attribute makes parseInt throw NumberFormatException,
								// so both a missing value and a value of zero or less end up as
								// 60.
								r.boilTime = Integer.parseInt(parser.getAttributeValue(null, "boil-time"));
								if (r.boilTime <= 0) {
									r.boilTime = 60;
								}
							} catch (NumberFormatException e) {
								r.boilTime = 60;
							}

							final String eff = parser.getAttributeValue(null, "efficiency");
							if (eff != null) {
								try {
									// An unparseable efficiency leaves the value the new Recipe
									// already held.
									r.efficiency = Double.parseDouble(eff);
								} catch (Exception e) { // could be anything
								}
							}

						} else if ("type".equals(tagName)) {
							// An unknown type name maps to index 0.
							r.type = recipeTypeIndex(parser.nextText());
						} else if ("miscingredient".equals(tagName)) {
							r.addMisc(BrewDbLoader.parseMiscIngredient(parser));
						} else if ("notes".equals(tagName)) {
							final String noteClass = parser.getAttributeValue(null, "class");
							String note = parser.nextText();
							// Only class="recipe" goes to notes. Any other class, or none,
							// is stored as batch notes.
							if ("recipe".equals(noteClass)) {
								r.notes = note;
							} else {
								r.date = note;
							}
						}
					}
				}

			} catch (Exception e) {
				Log.e("BrewR", "Error reading recipe " + filename, e);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}

			return r;
		}

		return null;
	}

	/**
	 * Only values with a space before the unit are read: "5.5 gal" gives 5.5 and "20 l" gives
	 * 20.0, while "20L", "20" or "abc l" give defaultValue. The number is returned as written,
	 * with no conversion between gallons and litres.
	 */
	public static double parseVolumeAttribute(XmlPullParser parser, String attr, double defaultValue) {
		final String value = parser.getAttributeValue(null, attr);
		if (value != null && value.length() > 0) {
			if (value.endsWith(" gal")) {
				try {
					return Double.parseDouble(value.replace(" gal", ""));
				} catch (RuntimeException e) {
				}
			} else if (value.endsWith(" l")) {
				try {
					return Double.parseDouble(value.replace(" l", ""));
				} catch (RuntimeException e) {
				}
			}
		}

		return defaultValue;
	}

	/**
	 * Save a recipe to disk
	 *
	 * @param recipe   {@link Recipe} to be saved
	 * @param filename Name of file to save to
	 */
	public static boolean saveRecipe(Recipe recipe, String filename) {
		// Returns true only after the whole document was flushed with no writer error; an
		// unmounted volume or any IOException gives false.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			File recipeDirectory = new File(Environment.getExternalStorageDirectory(), "BrewR");
			if (!recipeDirectory.exists()) {
				// If mkdir fails, the FileWriter below throws an IOException, which is caught, so
				// the method returns false.
				recipeDirectory.mkdir();
			}

			File recipeFile = new File(recipeDirectory, filename);
			// Batch and boil volumes share one unit, and the space that format puts before it
			// matches the suffixes parseVolumeAttribute expects.
			final String volumeUnit = recipe.isMetric ? "l" : "gal";
			PrintWriter pw = null;

			try {

				// FileWriter replaces any existing file of the same name.
				pw = new PrintWriter(new BufferedWriter(new FileWriter(recipeFile), 8192));
				XmlSerializer serializer = Xml.newSerializer();

				serializer.setOutput(pw);
				serializer.startDocument("utf-8", false);

				serializer.docdecl(" recipe");
				serializer.startTag(null, "recipe").attribute(null, "application", "qbrew").attribute(null, "version", "0.4.1");

				serializer.startTag(null, "title").text(recipe.title).endTag(null, "title");
				if (recipe.author != null) {
					serializer.startTag(null, "brewer").text(recipe.author).endTag(null, "brewer");
				}
				serializer.startTag(null, "style").text(recipe.style).endTag(null, "style");
				// Locale.US keeps a dot as the decimal separator so Double.parseDouble can read it
				// back; %f gives six decimals, e.g. 5.0 becomes "5.000000 gal".
				serializer.startTag(null, "batch")
						.attribute(null, "quantity", String.format(Locale.US, "%f %s", recipe.batchSize, volumeUnit))
						.attribute(null, "boil-size", String.format(Locale.US, "%f %s", recipe.boilSize, volumeUnit))
						.attribute(null, "boil-time", String.format(Locale.US, "%d", recipe.boilTime))
						.attribute(null, "efficiency", recipe.efficiency + "")
						.endTag(null, "batch");
				// The type is written by name; loadRecipe turns it back into an index with
				// recipeTypeIndex.
				serializer.startTag(null, "type").text(recipe.getTypeName()).endTag(null, "type");

				serializer.startTag(null, "grains");
				for (Grain g : recipe.fermentables) {
					serializer.startTag(null, "grain").attribute(null, "quantity", String.format(Locale.US, "%f %s", g.weightValue, g.isMetric ? "kg" : "lb"))
							.attribute(null, "extract", g.gravity + "")
							.attribute(null, "color", g.color + "")
							.attribute(null, "type", g.getTypeName())
							.attribute(null, "use", g.getUseName())
							.attribute(null, "late-add", g.isMashIngredient + "")
							.attribute(null, "time", g.time + "")
							.text(g.name).endTag(null, "grain");
				}
				serializer.endTag(null, "grains");

				serializer.startTag(null, "hops");
				for (Hop h : recipe.hops) {
					serializer.startTag(null, "hop").attribute(null, "quantity", String.format(Locale.US, "%f %s", h.amount, h.isMetric ? "g" : "oz"))
							.attribute(null, "alpha", h.alphaAcid + "")
							.attribute(null, "time", (int) h.boilTime + "")
							.attribute(null, "dry-hop", h.isDryHop + "")
							.attribute(null, "type", h.getFormName()).text(h.name).endTag(null, "hop");
				}
				serializer.endTag(null, "hops");

				serializer.startTag(null, "miscingredients");
				for (Misc m : recipe.miscs) {
					serializer.startTag(null, "miscingredient")
							.attribute(null, "quantity", m.amount + " unit")
							.attribute(null, "type", m.getTypeName())
							.attribute(null, "notes", m.notes + "")
							.attribute(null, "add-to-boil", m.isBoilAddition + "")
							.attribute(null, "boil-time", m.time + "")
							.text(m.name)
							.endTag(null, "miscingredient");
				}
				serializer.endTag(null, "miscingredients");

				if (recipe.notes != null) {
					// The class values "recipe" and "batch" match the branch in loadRecipe that
					// sends recipe notes to notes and all others to date.
					serializer.startTag(null, "notes").attribute(null, "class", "recipe").text(recipe.notes).endTag(null, "notes");
				}

				if (recipe.date != null) {
					serializer.startTag(null, "notes").attribute(null, "class", "batch").text(recipe.date).endTag(null, "notes");
				}

				serializer.endTag(null, "recipe");

				serializer.endDocument();
				serializer.flush();
				pw.flush();
				// PrintWriter hides write errors, such as a full volume; checkError reports them.
				if (pw.checkError()) {
					throw new IOException("Error writing " + recipeFile);
				}

				// tags is updated only after a successful write, so it names the file last saved.
				recipe.tags = filename;

				return true;
			} catch (IOException e) {
				Log.e("BrewR", "Error saving recipe", e);
			} finally {
				if (pw != null) {
					// Runs on both success and failure; on success it runs after the return value
					// is fixed.
					pw.close();
				}
			}
		}

		return false;
	}

	/**
	 * Finds the type name in the recipeTypes string array resource, ignoring case, and returns its
	 * position; a null or unmatched name gives 0 because equalsIgnoreCase(null) is false.
	 */
	static int recipeTypeIndex(String type) {
		String[] recipetypes = BrewrApp.getAppContext().getResources().getStringArray(R.array.recipeTypes);
		int i = 0;
		for (String s : recipetypes) {
			if (s.equalsIgnoreCase(type)) {
				return i;
			}
			i++;
		}

		return 0;
	}

    // Permission code
    public static void ensureStoragePermission(final Activity activity) {
        // Does nothing when permission is already granted. After an earlier denial the explaining
        // dialog is shown first; otherwise the request goes straight out. Both paths use request
        // code 231, so the Activity's permission result callback sees one code.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // already rejected once
                createPermissionDialog(activity).show();
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        231);
            }
        }
    }

    /**
     * Not cancelable, so the only way out is OK, which always sends the permission request again.
     */
    static AlertDialog createPermissionDialog(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final String title = "Please Allow Permission.";
        final String message = "For backward compatibility your recipes are stored on the common Media volume, and so we need the Files/Media access permission.";
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        231);
            }
        })
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message);

        return builder.create();
    }

    /**
     * Not cancelable; OK finishes the given Activity. The caller decides when to show it.
     */
    public static AlertDialog createExitDialog(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final String title = "Application Will Exit";
        final String message = "For backward compatibility your recipes are stored on the common Media volume, and so we need the Files/Media management permission.\n\nPlease enable this permission in Settings and rerun the app.";
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }
        })
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message);

        return builder.create();
    }
}
