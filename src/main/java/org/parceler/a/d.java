package org.parceler.a;

import android.os.Parcel;

import java.util.Collection;

public abstract class d<T, C extends Collection<T>> implements org.parceler.e {
    public abstract void a(T t, Parcel parcel);

    public abstract C b();

    public abstract T e_(Parcel parcel);

    @Override
    public void a_(Object o, Parcel parcel) {
        a((Collection) o, parcel);
    }

    @Override
    public Object a(Parcel parcel) {
        return b(parcel);
    }

    /**
     * Writes the size, then each element in iteration order. A null collection is written as -1,
     * so b(Parcel) must read in the same order.
     */
    public void a(Collection<T> collection, Parcel parcel) {
        // a size of -1 marks a null collection
        if (collection == null) {
            parcel.writeInt(-1);
            return;
        }
        parcel.writeInt(collection.size());
        for (T item : collection) {
            a(item, parcel);
        }
    }

    public C b(Parcel parcel) {
        // -1 restores null. Any other count fills a fresh collection from b() by calling e_ once
        // per element.
        int readInt = parcel.readInt();
        if (readInt == -1) {
            return null;
        }
        Collection collection = b();
        for (int i = 0; i < readInt; i++) {
            collection.add(e_(parcel));
        }
        return (C) collection;
    }
}
