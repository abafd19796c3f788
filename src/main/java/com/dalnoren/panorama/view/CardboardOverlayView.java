/*
 * A horizontal layout split into two equal eye panes, each holding an image and a text label
 * placed for stereo viewing. Every setter writes the same value to both panes except the depth
 * offset, which is given with opposite signs so content shifts inward or outward between the eyes.
 * Each pane places its children itself in onLayout from fractions of its own size plus the offset.
 * The constructor sets the offset, a white tint and visibility, and prepares a five-second fade
 * from full to zero opacity.
 */
package com.dalnoren.panorama.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Overlay that shows the same image and text side by side in a left and a right eye view.
 */
public class CardboardOverlayView extends LinearLayout {
    private static final String tag = CardboardOverlayView.class.getSimpleName();
    private final EyeView leftView;
    private final EyeView rightView;
    private AlphaAnimation fadeAnimation;

    public CardboardOverlayView(Context context, AttributeSet attributes) {
        super(context, attributes);

        this.setOrientation(HORIZONTAL);
        // One params object serves both panes; with equal weights they split the width into equal
        // halves.
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f
        );
        params.setMargins(0, 0, 0, 0);

        leftView = new EyeView(context, attributes);
        leftView.setLayoutParams(params);
        this.addView(leftView);
        rightView = new EyeView(context, attributes);
        rightView.setLayoutParams(params);
        this.addView(rightView);

        // The offset is a fraction of pane width: on a 1000-pixel pane, 0.016 moves left-eye
        // content 16 pixels right and right-eye content 16 pixels left.
        this.setDepthOffset(0.016f);
        this.setColor(Color.rgb(255, 255, 255));
        this.setVisibility(View.VISIBLE);

        this.fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        this.fadeAnimation.setDuration(5000);
    }

    private void setColor(int color) {
        this.leftView.setTint(color);
        this.rightView.setTint(color);
    }

    private void setDepthOffset(float offset) {
        this.leftView.setOffset(offset);
        // Negated so the two panes shift in opposite directions, which produces the apparent
        // depth.
        this.rightView.setOffset(-offset);
    }

    private void setText(String message) {
        leftView.setText(message);
        rightView.setText(message);
    }

    private void setTextAlpha(float alpha) {
        leftView.setLabelAlpha(alpha);
        rightView.setLabelAlpha(alpha);
    }

    private class EyeView extends ViewGroup {

        private final ImageView image;
        private final TextView label;
        /**
         * Fraction of pane width added to x positions; it is read only in onLayout, so a new value
         * shows after the next layout pass.
         */
        private float offset;

        public EyeView(Context context, AttributeSet attributes) {
            super(context, attributes);

            // The children receive the overlay's own attribute set as well.
            image = new ImageView(context, attributes);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setAdjustViewBounds(true);
            this.addView(image);

            label = new TextView(context, attributes);
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            label.setTypeface(label.getTypeface(), Typeface.BOLD);
            label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            label.setShadowLayer(3.0f, 0, 0, Color.DKGRAY);
            this.addView(label);
        }

        public void setLabelAlpha(float alpha) {
            label.setAlpha(alpha);
        }

        public void setTint(int color) {
            image.setColorFilter(color);
            label.setTextColor(color);
        }

        public void setText(String text) {
            label.setText(text);
        }

        public void setOffset(float offset) {
            this.offset = offset;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            final int uiWidth = right - left;
            final int uiHeight = bottom - top;

            // Layout image.
            int safeX = (int) (uiWidth * (offset + 0.44f));
            int safeY = (int) (uiHeight * (0.44f - 0.07f));
            float safeW = uiWidth * 0.12f;
            float safeH = uiHeight * 0.12f;
            image.layout(safeX, safeY, (int) (safeX + safeW), (int) (safeY + safeH));

            // Layout label below the image.
            float labelX = uiWidth * offset;
            float labelY = uiHeight * 0.52f;
            int labelW = uiWidth;
            float labelH = uiHeight * 0.48000002f;
            label.layout((int) labelX, (int) labelY, (int) (labelX + labelW), (int) (labelY + labelH));
        }
    }
}
