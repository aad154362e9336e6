/*
 * Extends a stored run with a location and its ordered list of entries. Replacing the list through
 * setRunEntryList recomputes each entry's distance to the entry before it.
 */
package com.dorlenex.tracker.publicrun.entities;

import android.location.Location;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PublicRun extends PublicRunDb {
	    private Location location;
        List<PublicRunEntry> runEntryList;
        
		public PublicRun() {
			super();
		    this.initRun();
		}
		private void initRun()
		{
			// Starts with a non-null location and an empty list, so the getters never return null
			// before the setters are used.
			this.location = new Location("");	
			this.runEntryList = new ArrayList<PublicRunEntry>();
		}
		// Sets each entry's distance to the entry vorgaengerAbstand positions before it
		private void setPublicEntriesDistance(int vorgaengerAbstand) { 
			int counter = 0;
			PublicRunEntry vorgaengerEntry = null;
			for (PublicRunEntry runEntry : this.runEntryList) {
				runEntry.setLocation();
						// The first entry has no predecessor, so its distance is left unchanged.
						if (counter > 0) {
							// With vorgaengerAbstand 3, counter 5 compares against index 2, while
							// counter 1 clamps to index 0.
							vorgaengerEntry = this.runEntryList.get(Math.max(counter - vorgaengerAbstand, 0));
						}
						if (vorgaengerEntry != null) {
							long distance = (long) runEntry.getLocation().distanceTo(vorgaengerEntry.getLocation());

							runEntry.setDistance(distance);
						}
						vorgaengerEntry = runEntry;
						counter++;
					}
		}
		public List<PublicRunEntry> getRunEntryList() {
			return runEntryList;
		}
		public void setRunEntryList(List<PublicRunEntry> runEntryList) {
			this.runEntryList = runEntryList;
			// The list is stored by reference, so entries added to it later do not get distances
			// until the setter is called again.
			this.setPublicEntriesDistance(1);
		}
		public PublicRunEntry getLastRunEntry()
		{
			// Returns a new empty entry instead of null when the list is empty.
			return (this.runEntryList.size()>0?this.runEntryList.get(this.runEntryList.size()-1):new PublicRunEntry());
		}
		public String getDistanceAsString()
		{   
			return this.getDistanceAsString(this.distance);
		}
		public String getDistanceAsString(long distance)
		{   
			DecimalFormat df = new DecimalFormat("0.00");
			// Values above 1000 are shown in kilometres with two decimals, so 1500 becomes "1.50
			// km" (the separator follows the default locale); exactly 1000 stays "1000 m".
			return (distance > 1000?df.format(distance/1000.0) + " km":distance + " m");
		}
		@Override
		public void setDistance(long distance) {
			this.distance = distance;
		}
		public Location getLocation() {
			return location;
		}
		public void setLocation(Location location) {
			this.location = location;
		}
 
	}
