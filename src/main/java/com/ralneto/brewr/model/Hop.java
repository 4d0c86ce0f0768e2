package com.ralneto.brewr.model;

public class Hop implements Ingredient {
	public String name;
	public double amount;
	public int form;
	public boolean isDryHop;
	public boolean isMetric;
	public double alphaAcid;
	public double boilTime;
	public double ibu;
	public long rowId;
	

	/**
	 * Bitterness from one addition at one gravity after hopBoilTime minutes. The volume is in
	 * the recipe's units, and the amount is first converted to them.
	 */
	public double calculateUtilization(double batchSize, boolean recipeIsMetric, double OG, double hopBoilTime) {
		double hopAmount = amount;
		
		//convert to recipe units
		if (recipeIsMetric != isMetric) {
			if (isMetric) { //hops is metric, recipe is not
				hopAmount = hopAmount / 28.3495231;
			} else { //hops is not metric, recipe is
				hopAmount = hopAmount * 28.3495231;
			}
		}
		
		// For OG 1.050 this gives about 1.053. With 60 minutes, the time part is (1 - e^-2.4)/4.15
		// ≈ 0.219, so utilization is about 0.231.
		double gravityFactor = 1.65 * Math.pow(0.000125, (OG - 1.0));
		
		// Metric recipes use 10 and imperial ones 74.89. For example, 28 g at alpha 5 with
		// utilization 0.231 in 20 l gives 28*5*0.231*10/20 ≈ 16.2.
		double unitFactor = 10;
		if (!recipeIsMetric) unitFactor = 74.89;
		
		//Calculate Hop boil Time factor
		double timeFactor = Math.pow(Math.E, -0.04 * hopBoilTime);
		//Calculate Utilization
		double hopUtilisation = gravityFactor * ((1 - timeFactor) /  4.15);
		
		//calculate bitterness of a single hop addition
		double ibu = ((hopAmount * alphaAcid * hopUtilisation * unitFactor) / batchSize);
		
		//Correct for physical form
		if (form != 0) {
			// Any form other than 0 is counted at 90%.
			ibu *= 0.9;
		}
		
		return ibu;
	}

	//Calculate total IBU based on hop addition schedules.
	public double calculateIbu(double batchVolume, boolean isMetric, double[] wortGravities, double[] hopAdditionTimes) {
		double ibu = 0;
		
		// Expects times longest first, as getBoilTimes returns them, and takes entry 0 as the full
		// boil. The bounds are minutes elapsed: a 60-minute boil with an addition at 15 gives 0,
		// 45 and 60.
		double fullBoilTime = hopAdditionTimes[0];
		double[] elapsedBounds = new double[hopAdditionTimes.length + 1];
		
		for (int i=0; i< elapsedBounds.length-1; i++) {
			elapsedBounds[i] = (fullBoilTime - hopAdditionTimes[i]);
		}
		elapsedBounds[elapsedBounds.length-1] = fullBoilTime;
		
		// Each interval adds the utilization gained between its two bounds, counted as minutes
		// since this hop went in (boilTime minutes before the end, or at the start for a longer
		// one), using that interval's gravity. wortGravities must not be longer than
		// hopAdditionTimes.
		double addedAt = fullBoilTime - Math.min(boilTime, fullBoilTime);
		for (int i=0; i< wortGravities.length; i++) {
			ibu += calculateUtilization(batchVolume, isMetric, wortGravities[i], Math.max(0, elapsedBounds[i+1] - addedAt));
			ibu -= calculateUtilization(batchVolume, isMetric, wortGravities[i], Math.max(0, elapsedBounds[i] - addedAt));
		}

		// The total is also stored in ibu.
		this.ibu = ibu;
		return ibu;
	}

	public String getFormName() {
		// Form codes other than 0, 1 and 2 give null.
		switch (form) {
		case 0: return "Pellet";
		case 1: return "Plug";
		case 2: return "Whole";
		}
		return null;
	}
	
	@Override
	public int getType() {
		return 2;
	}

}
