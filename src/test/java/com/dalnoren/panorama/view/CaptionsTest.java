/*
 * Checks that Captions.setCaptionsRAW parses SRT-style blocks, each made of a number, a timecode
 * line and text lines ended by a blank line. The input list is consumed, and a block with a
 * non-numeric counter or a timecode without milliseconds is dropped. A later call appends to the
 * captions already held.
 */
package com.dalnoren.panorama.view;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CaptionsTest {

    static ArrayList<String> lines(String... lines) {
        return new ArrayList<>(Arrays.asList(lines));
    }

    @Test
    public void srtBlocksBecomeCaptionsAndMalformedOnesAreDropped() {
        Captions captions = new Captions(RuntimeEnvironment.getApplication());
        // Only the first and fourth blocks are kept; the fourth checks trimming and a one-digit
        // millisecond field: 01:02:03,5 gives 3723.005 s, so the 5 counts as 5 ms, not 500.
        ArrayList<String> input = lines(
                "1", "00:00:01,500 --> 00:00:03,000", "Hello", "World", "",
                "x", "00:00:04,000 --> 00:00:05,000", "bad counter", "",
                "3", "00:00:04 --> 00:00:05", "bad timecode", "", "",
                "4", " 01:02:03,5 --> 01:02:04,000 ", "Four");
        captions.setCaptionsRAW(input);
        // The parser removes lines as it reads them and leaves the list empty.
        assertTrue(input.isEmpty());
        assertEquals(2, captions.captions.size());
        Captions.Caption first = captions.captions.get(0);
        assertEquals(1, first.index);
        assertEquals(1.5, first.startTime, 1e-9);
        assertEquals(3.0, first.endTime, 1e-9);
        assertEquals("Hello\nWorld", first.text);
        Captions.Caption second = captions.captions.get(1);
        assertEquals(4, second.index);
        assertEquals(3723.005, second.startTime, 1e-9);
        assertEquals(3724.0, second.endTime, 1e-9);

        // The last block has no text line and is not kept, so this call adds one caption, not two.
        captions.setCaptionsRAW(lines("5", "00:00:09,000 --> 00:00:10,000", "Five", "", "6", "00:00:11,000 --> 00:00:12,000"));
        assertEquals(3, captions.captions.size());
        assertEquals("Five", captions.captions.get(2).text);
    }
}
