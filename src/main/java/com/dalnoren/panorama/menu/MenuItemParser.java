/*
 * Converts an array of Parcelable wrappers back into MenuItem objects with Parceler, and returns
 * an empty list rather than null when the array is null or empty.
 */
package com.dalnoren.panorama.menu;

import android.os.Parcelable;

import com.dalnoren.panorama.model.MenuItem;

import java.util.ArrayList;

import org.parceler.Parcels;

public class MenuItemParser {
	public static ArrayList<MenuItem> toMenuItems(Parcelable[] parcels) {
		ArrayList<MenuItem> items = null;
		
		if (parcels != null && parcels.length > 0) {
			items = new ArrayList<MenuItem>(parcels.length);
			for (Parcelable parcel: parcels) {
				items.add(Parcels.<MenuItem>unwrap(parcel));
			}
		} else {
			items = new ArrayList<MenuItem>(0);
		}
		
		return items;
	}
}
