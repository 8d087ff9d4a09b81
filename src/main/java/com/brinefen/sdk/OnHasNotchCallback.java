/*
 * Callback that receives a single true-or-false answer about whether a notch exists.
 */
package com.brinefen.sdk;

public interface OnHasNotchCallback {
    void onHasNotchSuccess(boolean hasNotch);
}
