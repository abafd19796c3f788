package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer r1 (not served by any registry): opens a uri for the platform player,
 * file:///android_asset/ from the app's assets and anything else through the platform.
 */
public class DefaultUriDataSource {
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private final Context context;

    public DefaultUriDataSource(Context context, Object listener, String userAgent) {
        this.context = context;
    }

    public void open(MediaPlayer player, Uri uri) throws IOException {
        String path = uri.toString();
        if (path.startsWith(ASSET_PREFIX)) {
            try (AssetFileDescriptor fd = context.getAssets().openFd(path.substring(ASSET_PREFIX.length()))) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        } else {
            player.setDataSource(context, uri);
        }
    }
}
