/*
 * Serializable recipe holding batch details, lists of grains, hops and misc items, and the brewing
 * estimates worked out from them. Each calculation converts volumes to gallons and weights to
 * pounds using each item's own isMetric flag, so one recipe may mix units; toMetric and toImperial
 * convert everything at once. getIbu takes the times at which mash-flagged grains enter from
 * getBoilTimes, finds the wort gravity at each time through getGravityAt scaled to the boil
 * volume, and hands both arrays to every hop. getUniqueFileName finds a free file name in the
 * external BrewR folder and also changes the title to match it.
 */
package com.ralneto.brewr.model;

import android.content.Context;
import android.os.Environment;

import com.ralneto.brewr.BrewrApp;
import com.ralneto.brewr.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeSet;

public class Recipe implements Serializable {
	public String title;
	public String style;
	public String tags;
	public long savedAt;
	/**
	 * Selects the efficiency rule in getOriginalGravity and getGravityAt, and indexes recipeTypes
	 * in getTypeName.
	 */
	public int type;
	public String author;
	/**
	 * Minutes; also the first and largest entry returned by getBoilTimes.
	 */
	public int boilTime = 60;
	/**
	 * Stored as a fraction, so 0.7 means 70%.
	 */
	public double efficiency = 0.7;
	public String date;
	public String notes;
	public double batchSize;
	public double boilSize;
	public boolean isMetric;
	public ArrayList<Grain> fermentables = new ArrayList<Grain>();
	public ArrayList<Hop> hops = new ArrayList<Hop>();
	public ArrayList<Misc> miscs = new ArrayList<Misc>();
	
	public String getSafeName() {
		// Each of < > : | " % * ? / . and the backslash becomes an underscore; a null title
		// throws.
		return title.replaceAll("[<>:|\"%*?/.\\\\]", "_");
	}
	
	public String getUniqueFileName() {
		//Sanitize recipe name so its safe for file name
		String fileName = getSafeName();
		String title = this.title;
		File dir = new File(Environment.getExternalStorageDirectory(), "BrewR");
		File file = new File(dir, fileName + ".qbrew");
		int suffixNumber = 2;
		String newSuffix;
		// fileName is never reassigned, so each pass builds the candidate from the first name plus
		// the next number: with "IPA.qbrew" taken it tries "IPA-2", then "IPA-3".
		while (file.exists()) {
			String candidateName;
			int lastDash = fileName.lastIndexOf('-');
			if (lastDash != -1) {					
				try {
					int existingNumber = Integer.parseInt(fileName.substring(lastDash+1));
					// If the name already ends in this number, skip past it, so "Brew-2" leads to
					// "Brew-3" and not "Brew-2" again.
					if (suffixNumber == existingNumber) suffixNumber++;
					newSuffix = "-" + suffixNumber;
					candidateName = fileName.substring(0, lastDash) + newSuffix;
					lastDash = this.title.lastIndexOf('-');
					if (lastDash > 0) title = this.title.substring(0, lastDash) + newSuffix;
				} catch (NumberFormatException ex) {
					newSuffix = "-" + suffixNumber;
					candidateName = fileName + newSuffix;
					title =  this.title + newSuffix;
				}
			} else {
				newSuffix = "-" + suffixNumber;
				candidateName = fileName + newSuffix;
				title =  this.title + newSuffix;
			}
			file = new File(dir, candidateName + ".qbrew");
			suffixNumber++;
		}

		// Side effect: the title gets the same suffix as the chosen file name.
		this.title = title;
		return file.getName();
	}
	
	public String getTypeName() {
		return BrewrApp.getAppContext().getResources().getStringArray(R.array.recipeTypes)[type];
	}
	
	/**
	 * Adds colour times pounds over gallons for each grain, then applies a power curve: 10 lb at
	 * colour 4 in 5 gal gives 8, and 1.4922 * 8^0.6859 is about 6.2.
	 */
	public double getColor() {
		double colorUnits = 0;
		
		//figure batch size in gal
		double batchSize = isMetric ? this.batchSize/3.78541178 : this.batchSize;
		
		//for every fermentable
		for (Grain fermentable : fermentables) {
			//color multiplied by the weight (lb), divided by the volume (gal).
			double weightInLbs = fermentable.isMetric ? fermentable.weightValue/0.45359237 : fermentable.weightValue;
			colorUnits += fermentable.color * weightInLbs / batchSize;
		}
		//color units from weight
		return Math.pow(colorUnits, 0.6859) * 1.4922;
	}
	
	public double estimateFinalGravity() {
		//min 75% AA during ferment
		double aa = 0.75;
		
		// Assumes 75% of the gravity points ferment, so OG 1.060 gives 1.015.
		return (getOriginalGravity()-1f)*(1-aa) + 1;	
	}
	
	public double getAbv() {
		// Gravity drop times 131.25: from 1.060 to 1.015 this is 0.045 * 131.25, about 5.9.
		return (getOriginalGravity() - estimateFinalGravity())*131.25;
	}
	
	//Calculate the Original Gravity
	public double getOriginalGravity() {
		//figure batch size in gal
		double batchSize = isMetric ? this.batchSize/3.78541178 : this.batchSize;
		
		double extractValue = 0;
		
		//For every added fermentable, regardless of when it is added.
		for (Grain fermentable : fermentables) 
		{
			double eff;
			
			// Recipe types 0 and 1 apply the recipe efficiency to grain types 0 and 2, recipe type
			// 2 fixes it at 0.5 for them, and every other case counts the full extract.
			if (type == 0 || type == 1) {
				switch (fermentable.type) {
					case 0: case 2: eff = efficiency; break;
					default: eff = 1.0; break;
				}
			} else if (type == 2) {
				switch (fermentable.type) {
					case 0: case 2: eff = 0.5; break;
					default: eff = 1.0; break;
				}
			} else {
				eff = 1.0;
			}
			
			double weightInLbs = (fermentable.isMetric ? fermentable.weightValue/0.45359237 : fermentable.weightValue);
			// Gravity is the per-pound specific gravity: 1.037 over 10 lb at 0.7 adds 0.259, and
			// over 5 gal that gives an OG of about 1.052.
			extractValue += eff*(fermentable.gravity - 1)*weightInLbs;
		}
		return extractValue / batchSize + 1;
	}
	
	public double getGravityAt(int time) {
		// =fermentable's (ppg) * lbs * efficiency * 1000 / gallons /1000 +1
		
		double extractValue = 0;
		
		//For every added fermentable.
		for (Grain fermentable : fermentables) 
		{
			// Skips a mash-flagged grain whose time is below the requested time, so at each boil
			// time from getBoilTimes a grain counts only from the time it enters onward.
			if (fermentable.isMashIngredient && fermentable.time < time) continue;
			double eff = efficiency;
			
			if (type == 0 || type == 1) {
				switch (fermentable.type) {
					case 0: case 2: eff = efficiency; break;
					default: eff = 1.0; break;
				}
			} else if (type == 2) {
				switch (fermentable.type) {
					case 0: case 2: eff = 0.5; break;
					default: eff = 1.0; break;
				}
			} else {
				eff = 1.0;
			}
				
			//number of points per pound (ppg) multiplied by the weight (lb), and divide by the volume (gal).
			double weightInLbs = (fermentable.isMetric ? fermentable.weightValue/0.45359237 : fermentable.weightValue);
			extractValue += eff*(fermentable.gravity - 1)*weightInLbs;
		}
		
		//Calculate the recipe's OG.
		return 1f + (extractValue/ (this.isMetric ? this.batchSize/3.78541178 : this.batchSize));
	}
	
	//Get the boil times at which fermentables are added, longest first
	public double[] getBoilTimes() {
		// The b-a comparator sorts largest first and the set drops repeats: a 60 minute boil with
		// grains at 15 and 60 gives [60, 15].
		TreeSet<Integer> hitTimes = new TreeSet<Integer>(new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return b-a;
			}
		});
		hitTimes.add(boilTime);
		
		for (Grain f : fermentables) {
			if (f.isMashIngredient) {
				hitTimes.add(f.time);
			}
		}

		double[] values = new double[hitTimes.size()];
		for (int i=0; i<values.length; i++) {
			// Takes the set's first element, which is its largest remaining time, on each pass.
			int first = hitTimes.first();
			values[i] = first;
			hitTimes.remove(first);
		}
		
		return values;
	}
	
	//Calculate total IBU
	public double getIbu() {
		double ibu = 0;
		double[] hopHitTimes = getBoilTimes();
		double[] wortGravities = new double[hopHitTimes.length];
		
		//Convert hitTimes to specific gravity at each interval
		for (int i=0; i<hopHitTimes.length; i++) {
			// Scales each gravity from batch to boil volume: 1.050 with a 5 gal batch and a 6 gal
			// boil becomes 1 + 0.050 * 5 / 6, about 1.042.
			wortGravities[i] = ((getGravityAt((int)hopHitTimes[i])-1) * batchSize / boilSize + 1);
		}
		
		for (Hop hop : hops) {
			// Each hop adds the bitterness it gains across these gravity intervals.
			ibu += hop.calculateIbu(batchSize, isMetric, wortGravities, hopHitTimes);
		}
		
		return ibu;
	}

	public void setBatchSize(double v) {
		batchSize = v;
	}
	
	public void setMetric(boolean isMetric) {
		this.isMetric = isMetric;
	}
	
	public void setBoilSize(double v) {
		boilSize = v;
	}
	
	public void setEfficiency(double v) {
		efficiency = v;
	}
	
	/**
	 * Truncates to three decimals by casting to int instead of rounding: 1.23456 gives "1.234",
	 * and 2 gives "2.0".
	 */
	public static String formatWeight(double d) {
		return (((double)((int)(d*1000)))/1000) + "";
	}
	
	/**
	 * Same truncation to two decimals, so 0.999 gives "0.99".
	 */
	public static String formatAmount(double d) {
		return (((double)((int)(d*100)))/100) + "";
	}
	
	/**
	 * Amounts appear in each item's own units (kg or lb, g or oz) with no conversion, and the misc
	 * section appears only when that list has items.
	 */
	public String toHtml(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append("<head><style type='text/css'>");
		sb.append("\ttable {border-collapse: collapse; border-style: hidden; color: #666666}");
		sb.append("\ttable td, table th {border: 1px solid #666666; padding: 5pt}");
		sb.append("   .heading {width:92%; background-color:#eeeeee; padding: 5pt; margin-bottom: 3pt; font-weight:bold;}");
		sb.append("</style></head>");
		sb.append("<div class='heading'>" + context.getString(R.string.fermentable) + "</div>");
		sb.append("<table width='95%'>");
		for (Grain f : fermentables) {
			// %% produces a literal percent sign for width='50%'.
			sb.append(String.format("<tr><td width='50%%'>%s</td><td>%s %s</td></tr>", f.name, formatWeight(f.weightValue), f.isMetric ? "kg" : "lb"));
		}
		sb.append("</table>");
		
		sb.append("<p/><div class='heading'>" + context.getString(R.string.hops) + "</div><table width='95%'>");
		for (Hop h : hops) {
			String hopTime = h.isDryHop ? context.getString(R.string.dry_hop) : ((int)h.boilTime) + " min";
			if (h.isMetric) {
				sb.append(String.format("<tr><td width='50%%'>%s</td><td>%s %s @ %s</td></tr>", h.name, formatAmount(h.amount), "g", hopTime));
			} else {
				sb.append(String.format("<tr><td width='50%%'>%s</td><td>%s %s @ %s</td></tr>", h.name, formatAmount(h.amount), "oz", hopTime));
			}
		}
		sb.append("</table>");

		if (miscs.size() > 0) {
			sb.append("<p/><div class='heading'>" + context.getString(R.string.yeast_other)+ "</div><table width='95%'>");
			for (Misc m : miscs) {
				if (m.isBoilAddition) {
					sb.append(String.format("<tr><td width='50%%'>%s</td><td>%.1f units @ %d min</td></tr>", m.name, m.amount, m.time));
				} else {
					sb.append(String.format("<tr><td width='50%%'>%s</td><td>%.1f units</td></tr>", m.name, m.amount));
				}
			}
			sb.append("</table>");
		}
		
		return sb.toString();
	}

	/**
	 * After adding, recomputes every grain's share of the total weight from its raw weightValue:
	 * weights 8 and 2 give 80 and 20. With a total of zero, the percents are left as they were.
	 */
	public void addFermentable(Grain f) {
		fermentables.add(f);
		
		//Update percents
		double grainTotal = 0;
		for (Grain ferm : fermentables) {
			grainTotal += ferm.weightValue;
		}
		for (Grain ferm : fermentables) {
			if (grainTotal > 0) {
				ferm.percent = ferm.weightValue*100.0/grainTotal;
			}
		}
	}

	public void addHop(Hop h) {
		hops.add(h);
	}
	
	public void addMisc(Misc m) {
		miscs.add(m);
	}

	/**
	 * Returns the internal list itself, so a caller's changes to it change the recipe.
	 */
	public ArrayList<Grain> getFermentables() {
		return fermentables;
	}

	public ArrayList<Hop> getHops() {
		return hops;
	}

	public ArrayList<Misc> getMiscs() {
		return miscs;
	}

	public void clearIngredients() {
		fermentables.clear();
		hops.clear();
		miscs.clear();
	}
	
	/**
	 * Does nothing when the recipe is already metric; otherwise converts both volumes to litres,
	 * and each hop and grain not yet metric, skipping items that already are.
	 */
	public static void toMetric(Recipe recipe) {
		if (recipe.isMetric) return;
		recipe.isMetric = true;
		recipe.batchSize *= 3.78541178;
		recipe.boilSize *= 3.78541178;
		
		for (Hop hop : recipe.hops) {
			if (hop.isMetric) continue;
			hop.isMetric = true;
			hop.amount *= 28.3495231;
		}
		
		for (Grain grain : recipe.fermentables) {
			if (grain.isMetric) continue;
			grain.isMetric = true;
			grain.weightValue *= 0.45359237;
		}
	}
	
	/**
	 * Reverse of toMetric: does nothing unless the recipe is metric, and converts only the items
	 * still in metric units.
	 */
	public static void toImperial(Recipe recipe) {
		if (!recipe.isMetric) return;
		recipe.isMetric = false;
		recipe.batchSize /= 3.78541178;
		recipe.boilSize /= 3.78541178;
		
		for (Hop hop : recipe.hops) {
			if (!hop.isMetric) continue;
			hop.isMetric = false;
			hop.amount /= 28.3495231;
		}
		
		for (Grain grain : recipe.fermentables) {
			if (!grain.isMetric) continue;
			grain.isMetric = false;
			grain.weightValue /= 0.45359237;
		}
	}
}
