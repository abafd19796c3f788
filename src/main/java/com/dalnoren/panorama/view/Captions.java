/*
 * A text view that holds captions parsed from SubRip-style lines. setCaptionsRAW consumes the
 * given list from the front one block at a time: a counter line, a timecode line, then text lines
 * up to a blank line. Blocks whose counter or timecode do not match, or that end early, are
 * dropped. Start and end times are converted to seconds as doubles and appended as Caption
 * objects.
 */
package com.dalnoren.panorama.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Captions extends TextView {

    /**
     * -1 means no caption has been selected yet.
     */
    int currentIndex = -1;
    ArrayList<Caption> captions = new ArrayList<>();

    public Captions(Context context) {
        super(context);
    }

    public Captions(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Captions(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Empties the caller's list as it parses; results are appended, so a second call keeps the
     * earlier captions.
     */
    public void setCaptionsRAW(ArrayList<String> captionsData) {
        Pattern mCounterPattern = Pattern.compile("^\\s*([0-9]+)\\s*$");
        Pattern mTimeCodePattern = Pattern
                .compile("^\\s*([0-9]+):([0-9]+):([0-9]+),([0-9]+)\\s*-->\\s*([0-9]+):([0-9]+):([0-9]+),([0-9]+)\\s*$");

        while (captionsData.size() > 0) {
            try {
                String counter = captionsData.remove(0);
                String timecode = captionsData.remove(0);
                // The first text line is taken even if blank; if the list runs out inside a block,
                // remove(0) throws, the catch drops the block and the loop ends.
                StringBuffer text = new StringBuffer(captionsData.remove(0));
                while (captionsData.size() > 0 && !"".equals(captionsData.get(0))) {
                    text.append("\n");
                    text.append(captionsData.remove(0));
                }

                double startTime = 0, endTime = 0;

                Matcher counterMatcher = mCounterPattern.matcher(counter);
                Matcher timecodeMatcher = mTimeCodePattern.matcher(timecode);

                if (counterMatcher.matches() && timecodeMatcher.matches()) {
                    // The fourth group is milliseconds divided by 1000, so "00:01:02,500" gives
                    // 0*3600 + 1*60 + 2 + 0.5 = 62.5 seconds, and ",5" means 0.005, not 0.5.
                    startTime = Integer.parseInt(timecodeMatcher.group(1)) * 3600.;
                    startTime += Integer.parseInt(timecodeMatcher.group(2)) * 60.;
                    startTime += Integer.parseInt(timecodeMatcher.group(3));
                    startTime += Integer.parseInt(timecodeMatcher.group(4)) / 1000.;

                    endTime = Integer.parseInt(timecodeMatcher.group(5)) * 3600.;
                    endTime += Integer.parseInt(timecodeMatcher.group(6)) * 60.;
                    endTime += Integer.parseInt(timecodeMatcher.group(7));
                    endTime += Integer.parseInt(timecodeMatcher.group(8)) / 1000.;


                    Caption caption = new Caption(Integer.parseInt(counterMatcher.group(1)), startTime, endTime, text.toString());
                    captions.add(caption);
                }

            } catch (Throwable t) {
                // malformed entries are skipped
            }

            // Skips blank separators so the next pass starts on a counter line; a blank line at
            // the very start is instead read as a counter and spoils that first block.
            while (captionsData.size() > 0 && "".equals(captionsData.get(0))) {
                captionsData.remove(0);
            }
        }
    }

    /**
     * Times are in seconds; index is the counter value from the data, not the position in the
     * list.
     */
    static final class Caption {
        public int index;
        public double startTime, endTime;
        public String text;

        public Caption(int index, double startTime, double endTime, String text) {
            this.index = index;
            this.startTime = startTime;
            this.endTime = endTime;
            this.text = text;
        }

        public String toString() {
            return "c: " + index + "\n" + startTime + "-->" + endTime + "\n" + "text: " + text;
        }
    }
}
