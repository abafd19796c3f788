package com.dalnoren.rnpanorama;

import com.dalnoren.panorama.R;

/**
 * The resources SimplePlayerActivity uses, named after their R values.
 */
public final class AppResources {

    public static final class Layouts {
        public static final int activity_simpleplayer = R.layout.activity_simpleplayer;
    }

    public static final class ViewIds {
        public static final int surface_view = R.id.surface_view;
    }
}
