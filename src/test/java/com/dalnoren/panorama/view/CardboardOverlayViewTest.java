/*
 * Inflates the VR layout, measures and lays out its overlay at exactly 1000 by 400, and checks the
 * result. The overlay must hold two eye views, each half the width. Each eye holds the same image
 * and label, shifted horizontally by equal amounts in opposite directions.
 */
package com.dalnoren.panorama.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnoren.panorama.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CardboardOverlayViewTest {

    @Test
    public void twoEyeViewsSideBySideWithOppositeOffsets() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_panorama_vr, null);
        CardboardOverlayView overlay = (CardboardOverlayView) root.findViewById(R.id.overlay);
        overlay.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, 1000, 400);

        assertEquals(2, overlay.getChildCount());
        ViewGroup left = (ViewGroup) overlay.getChildAt(0), right = (ViewGroup) overlay.getChildAt(1);
        assertEquals(500, left.getWidth());
        assertEquals(500, right.getWidth());
        assertEquals(500, right.getLeft());

        View leftImage = left.getChildAt(0), rightImage = right.getChildAt(0);
        // Centred, the 60-wide image would start at (500 - 60) / 2 = 220; the left eye's copy sits
        // 8 to the right and the right eye's copy 8 to the left.
        assertEquals(228, leftImage.getLeft());
        assertEquals(212, rightImage.getLeft());
        assertEquals(148, leftImage.getTop());
        assertEquals(60, leftImage.getWidth());
        assertEquals(48, leftImage.getHeight());
        View leftLabel = left.getChildAt(1), rightLabel = right.getChildAt(1);
        // Labels span the full eye width and take the same 8-pixel shift, +8 in the left eye and
        // -8 in the right.
        assertEquals(8, leftLabel.getLeft());
        assertEquals(-8, rightLabel.getLeft());
        assertEquals(208, leftLabel.getTop());
        assertEquals(500, rightLabel.getWidth());
    }
}
