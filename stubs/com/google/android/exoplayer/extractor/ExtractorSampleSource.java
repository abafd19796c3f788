package com.google.android.exoplayer.extractor;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
 * Stand-in for ExoPlayer r1 (not served by any registry): the media at a uri, read through its
 * data source.
 */
public class ExtractorSampleSource implements SampleSource {
    public final android.net.Uri uri;
    public final DefaultUriDataSource dataSource;

    public ExtractorSampleSource(android.net.Uri uri, DefaultUriDataSource dataSource, Allocator allocator,
                                 int requestedBufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
    }
}
