// Stand-in for the Adjust Android SDK (com.adjust.sdk): attribution callback. Not the real library.
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
