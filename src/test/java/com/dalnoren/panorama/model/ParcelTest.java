/*
 * Checks Parceler round trips. A MenuItem is written through its generated MenuItem$$Parcelable,
 * read back together with a wrapped null, and turned into a list by MenuItemParser. A
 * CollectionParcelConverter must keep order and null entries, and must tell a null collection from
 * an empty one.
 */
package com.dalnoren.panorama.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalnoren.panorama.menu.MenuItemParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.a.CollectionParcelConverter;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    static Parcel written(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(parcelable, 0);
        // Rewinding is needed because reads start at the current position, which sits at the end
        // after writing.
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void menuItemsRoundTripThroughParcel() {
        MenuItem item = new MenuItem();
        item.index = 3;
        item.title = "Title";
        item.subtitle = "Sub";
        item.imageSourceUri = "thumb";
        item.url = "sample.mp4";
        // Both reads use the test's class loader so the parcel can find the generated class.
        Parcelable[] read = {written(new MenuItem$$Parcelable(item)).readParcelable(getClass().getClassLoader()),
                written(new MenuItem$$Parcelable((MenuItem) null)).readParcelable(getClass().getClassLoader())};

        ArrayList<MenuItem> items = MenuItemParser.toMenuItems(read);
        MenuItem copy = items.get(0);
        assertEquals(Arrays.asList(3, "Title", "Sub", "thumb", "sample.mp4"),
                Arrays.asList(copy.index, copy.title, copy.subtitle, copy.imageSourceUri, copy.url));
        // A wrapped null comes back as a null entry rather than being dropped, so list positions
        // match the input.
        assertNull(items.get(1));
        // Both a null array and an empty one give an empty list.
        assertTrue(MenuItemParser.toMenuItems(null).isEmpty());
        assertTrue(MenuItemParser.toMenuItems(new Parcelable[0]).isEmpty());
    }

    /**
     * Supplies only the per-item write, the per-item read and the empty list to fill.
     */
    static class StringList extends CollectionParcelConverter<String, List<String>> {
        @Override public void itemToParcel(String s, Parcel parcel) { parcel.writeString(s); }
        @Override public List<String> createCollection() { return new ArrayList<>(); }
        @Override public String itemFromParcel(Parcel parcel) { return parcel.readString(); }
    }

    @Test
    public void collectionRoundTripKeepsOrderAndNull() {
        StringList converter = new StringList();
        Parcel parcel = Parcel.obtain();
        converter.toParcel(Arrays.asList("a", null, "c"), parcel);
        // Three collections are written back to back and read in the same order, so the encoding
        // of null must differ from that of an empty list.
        converter.toParcel(null, parcel);
        converter.toParcel(new ArrayList<String>(), parcel);
        parcel.setDataPosition(0);
        assertEquals(Arrays.asList("a", null, "c"), converter.fromParcel(parcel));
        assertNull(converter.fromParcel(parcel));
        assertEquals(new ArrayList<String>(), converter.fromParcel(parcel));
    }
}
