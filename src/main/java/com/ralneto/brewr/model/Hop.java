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
	public double calculateUtilization(double batchSizeRaw, boolean recipeIsMetric, double OG, double hopBoilTime) {
		double batchSize = batchSizeRaw;
		double old_s_hop_amount = amount;
		
		//convert to recipe units
		if (recipeIsMetric != isMetric) {
			if (isMetric) { //hops is metric, recipe is not
				old_s_hop_amount = old_s_hop_amount / 28.3495231;
			} else { //hops is not metric, recipe is
				old_s_hop_amount = old_s_hop_amount * 28.3495231;
			}
		}
		
		double f_OG = 0.000125;
		// For OG 1.050 this gives about 1.053. With 60 minutes, the time part is (1 - e^-2.4)/4.15
		// ≈ 0.219, so utilization is about 0.231.
		double f_OG_part = 1.65 * Math.pow(f_OG, (OG - 1.0));
		
		// Metric recipes use 10 and imperial ones 74.89. For example, 28 g at alpha 5 with
		// utilization 0.231 in 20 l gives 28*5*0.231*10/20 ≈ 16.2.
		double Bignesslevel = 10;
		if (!recipeIsMetric) Bignesslevel = 74.89;
		
		//Calculate Hop boil Time factor
		double f_t_part = Math.pow(2.71828182845904523536, -0.04 * hopBoilTime);
		//Calculate Utilization
		double hopUtilisation = f_OG_part * ((1 - f_t_part) /  4.15);
		
		//calculate bitterness of a single hop addition
		double ibu = ((old_s_hop_amount * alphaAcid * hopUtilisation * Bignesslevel) / batchSize);
		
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
		double boilSize = hopAdditionTimes[0];
		double[] startingBoilVolumes = new double[hopAdditionTimes.length + 1];
		
		for (int i=0; i< startingBoilVolumes.length-1; i++) {
			startingBoilVolumes[i] = (boilSize - hopAdditionTimes[i]);
		}
		startingBoilVolumes[startingBoilVolumes.length-1] = boilSize;
		
		// Each interval adds the utilization gained between its two bounds, counted as minutes
		// since this hop went in (boilTime minutes before the end, or at the start for a longer
		// one), using that interval's gravity. wortGravities must not be longer than
		// hopAdditionTimes.
		double addedAt = boilSize - Math.min(boilTime, boilSize);
		for (int i=0; i< wortGravities.length; i++) {
			ibu += calculateUtilization(batchVolume, isMetric, wortGravities[i], Math.max(0, startingBoilVolumes[i+1] - addedAt));
			ibu -= calculateUtilization(batchVolume, isMetric, wortGravities[i], Math.max(0, startingBoilVolumes[i] - addedAt));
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
