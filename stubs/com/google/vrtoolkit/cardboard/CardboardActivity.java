package com.google.vrtoolkit.cardboard;

import android.app.Activity;

/**
 * Stand-in for the Cardboard SDK's activity: it holds the CardboardView and pauses it with the
 * activity.
 */
public class CardboardActivity extends Activity {
    private CardboardView cardboardView;

    public void setCardboardView(CardboardView cardboardView) {
        this.cardboardView = cardboardView;
    }

    public CardboardView getCardboardView() {
        return cardboardView;
    }

    public void onCardboardTrigger() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cardboardView != null) {
            cardboardView.onPause();
        }
    }
}
