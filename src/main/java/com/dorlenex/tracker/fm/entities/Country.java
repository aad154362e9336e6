/*
 * Fixed set of regions, each pairing a display name with a flag drawable resource id; toString
 * returns the display name, so a Country placed in a list or adapter shows that name.
 */
package com.dorlenex.tracker.fm.entities;

import com.dorlenex.tracker.R;

public enum Country {
	USA ("United States", R.drawable.flag_usa),
	DEU ("Germany", R.drawable.flag_deutschland),
	FRA ("France", R.drawable.flag_frankreich),
	GBR ("United Kingdom", R.drawable.flag_uk),
	NLD ("Netherlands", R.drawable.flag_netherlands),
	ESP ("Spain", R.drawable.flag_spanien),
	CAN ("Canada", R.drawable.flag_canada),
	CHN ("China", R.drawable.flag_china),
	/**
	 * These last three regions share one flag drawable, so getImageid alone cannot tell them
	 * apart.
	 */
	AMS ("South America", R.drawable.flag_united_nations),
	AMC ("Central America, Caribbean", R.drawable.flag_united_nations),
	OTH ("Other", R.drawable.flag_united_nations);	
	private String longName;
	private int imageid;
	private Country(String longName, int imageid) {
		this.longName = longName;
		this.imageid = imageid;
	}
	public String getLongName() {
		return longName;
	}
	/**
	 * @return the imageid
	 */
	public int getImageid() {
		return imageid;
	}
	
	@Override
	public String toString() {
		return getLongName();
	}
	
}
