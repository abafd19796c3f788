/*
 * Checks that GlUtil.loadTexture decodes a bundled raw image from a stream, closes that stream,
 * and returns a positive texture id that differs on a second load. ClosingStream wraps the
 * resource stream only to record whether close was called, and still passes the call on.
 */
package com.dalnoren.panorama.gl;

import com.dalnoren.panorama.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FilterInputStream;
import java.io.IOException;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GlUtilTest {

    static class ClosingStream extends FilterInputStream {
        boolean closed;

        ClosingStream() {
            super(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.static_texture));
        }

        @Override
        public void close() throws IOException {
            closed = true;
            super.close();
        }
    }

    @Test
    public void loadTextureDecodesClosesAndGivesNewId() {
        // Two separate streams, so each load can be checked for closing its own input.
        ClosingStream first = new ClosingStream(), second = new ClosingStream();
        int id = GlUtil.loadTexture(first);
        assertTrue(first.closed);
        assertTrue(id > 0);
        assertNotEquals(id, GlUtil.loadTexture(second));
        assertTrue(second.closed);
    }
}
