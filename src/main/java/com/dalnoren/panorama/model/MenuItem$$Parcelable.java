/*
 * Lets a MenuItem travel in an Android Parcel under the Parceler wrapper contract. Writing emits a
 * presence flag, -1 for null and 1 otherwise, then the item's five fields; the Parcel constructor,
 * reached through CREATOR, reads the flag and the fields back in the same order. getParcel hands
 * back the wrapped item.
 */
package com.dalnoren.panorama.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class MenuItem$$Parcelable implements Parcelable, ParcelWrapper<MenuItem> {
    private MenuItem menuItem;
    /**
     * Android finds this static field by name when recreating the wrapper from a parcel.
     */
    public static final com.dalnoren.panorama.model.MenuItem$$Parcelable.MenuItemCreator CREATOR = new com.dalnoren.panorama.model.MenuItem$$Parcelable.MenuItemCreator();

    public MenuItem$$Parcelable(Parcel parcel) {
        // Any flag other than -1 is taken to mean an item follows.
        this.menuItem = parcel.readInt() == -1 ? null : this.readcom_dalnoren_panorama_model_MenuItem(parcel);
    }

    public MenuItem$$Parcelable(MenuItem item) {
        this.menuItem = item;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        if (this.menuItem == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(1);
            this.writecom_dalnoren_panorama_model_MenuItem(this.menuItem, parcel, flags);
        }

    }

    public int describeContents() {
        return 0;
    }

    public MenuItem getParcel() {
        return this.menuItem;
    }

    private MenuItem readcom_dalnoren_panorama_model_MenuItem(Parcel parcel) {
        MenuItem item = new MenuItem();
        // Order must match the write method exactly; a Parcel stores values by position without
        // names, so one mismatch shifts every later field.
        item.imageSourceUri = parcel.readString();
        item.subtitle = parcel.readString();
        item.index = parcel.readInt();
        item.title = parcel.readString();
        item.url = parcel.readString();
        return item;
    }

    private void writecom_dalnoren_panorama_model_MenuItem(MenuItem item, Parcel parcel, int flags) {
        parcel.writeString(item.imageSourceUri);
        parcel.writeString(item.subtitle);
        // Written as an int to match readInt on the other side.
        parcel.writeInt(item.index);
        parcel.writeString(item.title);
        parcel.writeString(item.url);
    }

    public static final class MenuItemCreator implements Creator<com.dalnoren.panorama.model.MenuItem$$Parcelable> {
        public MenuItemCreator() {
        }

        public com.dalnoren.panorama.model.MenuItem$$Parcelable createFromParcel(Parcel parcel) {
            return new com.dalnoren.panorama.model.MenuItem$$Parcelable(parcel);
        }

        public com.dalnoren.panorama.model.MenuItem$$Parcelable[] newArray(int size) {
            return new com.dalnoren.panorama.model.MenuItem$$Parcelable[size];
        }
    }
}
