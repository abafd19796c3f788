package org.parceler.a;

import android.os.Parcel;

import org.parceler.TypeRangeParcelConverter;

import java.util.Collection;

public abstract class CollectionParcelConverter<T, C extends Collection<T>> implements TypeRangeParcelConverter<Collection<T>, C> {
    public abstract void itemToParcel(T t, Parcel parcel);

    public abstract C createCollection();

    public abstract T itemFromParcel(Parcel parcel);

    /**
     * Writes the size, then each element in iteration order. A null collection is written as -1,
     * so fromParcel(Parcel) must read in the same order.
     */
    @Override
    public void toParcel(Collection<T> collection, Parcel parcel) {
        // a size of -1 marks a null collection
        if (collection == null) {
            parcel.writeInt(-1);
            return;
        }
        parcel.writeInt(collection.size());
        for (T item : collection) {
            itemToParcel(item, parcel);
        }
    }

    @Override
    public C fromParcel(Parcel parcel) {
        // -1 restores null. Any other count fills a fresh collection from createCollection() by
        // calling itemFromParcel once per element.
        int size = parcel.readInt();
        if (size == -1) {
            return null;
        }
        C collection = createCollection();
        for (int i = 0; i < size; i++) {
            collection.add(itemFromParcel(parcel));
        }
        return collection;
    }
}
