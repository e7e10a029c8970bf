/*
 * Callbacks fed by TrackingCallback; getKey deduplicates listeners, and onKeyEvent returning true
 * consumes the key.
 */
package com.brasario.px.mobile.tracker;

import android.view.KeyEvent;
import android.view.MenuItem;

public interface InputListener {
    String getKey();
    boolean onKeyEvent(KeyEvent event);
    void onTouchEvent(TouchEventInfo event);
    void onMenuItemSelected(int featureId, MenuItem item);
}
