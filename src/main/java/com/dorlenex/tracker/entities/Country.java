/*
 * Lists the selectable countries and regions, each pairing an English display name with a flag
 * drawable; AMS, AMC and OTH share one flag image.
 */
package com.dorlenex.tracker.entities;

import com.dorlenex.tracker.R;

public enum Country {

	USA("United States", R.drawable.flag_usa), 
	DEU("Germany", 		R.drawable.flag_deutschland), 
	FRA("France", 		R.drawable.flag_frankreich), 
	GBR("United Kingdom", R.drawable.flag_uk),
	NLD("Netherlands", 	R.drawable.flag_netherlands),
	ESP("Spain", 	    R.drawable.flag_spanien),
	CAN("Canada", 		R.drawable.flag_canada), 
	CHN("China", 		R.drawable.flag_china),
	AMS("South America", R.drawable.flag_united_nations),
	AMC("Central America, Caribbean", R.drawable.flag_united_nations),
	OTH("Other", 		R.drawable.flag_united_nations);
	
	private String longName;
	private int imageid;
 
    private Country(String longName, int imageid) {
        this.longName = longName;
        this.imageid = imageid;
    }
 
    public String getLongName() {
        return longName;
    }
    
    public int getImageid(){
        return imageid;
    }
	
    /**
     * Returns the long name, so string conversion shows "Germany" instead of "DEU".
     */
    @Override
    public String toString(){
        return getLongName();
    }
}
