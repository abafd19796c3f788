package org.parceler;

import android.os.Parcel;

/**
 * Stand-in for the parceler runtime's converter interface that {@code org.parceler.a.d} implements
 * (not in parceler-api): writes a value to a Parcel and reads it back.
 */
public interface e {
    void a_(Object o, Parcel parcel);

    Object a(Parcel parcel);
}
