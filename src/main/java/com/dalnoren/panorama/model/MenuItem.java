/*
 * Plain data for one menu entry, serialized by Parceler through the @Parcel annotation.
 */
package com.dalnoren.panorama.model;

import org.parceler.Parcel;

@Parcel
public class MenuItem {

    public int index;
    public String title;
    public String imageSourceUri;
    public String subtitle;
    public String url;

}
