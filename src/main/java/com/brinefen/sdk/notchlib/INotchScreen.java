package com.brinefen.sdk.notchlib;

/**
 * Types of the notch (display cutout) queries of NotchScreenManager.
 */
public interface INotchScreen {

    interface NotchScreenCallback {
        void onResult(NotchScreenInfo notchScreenInfo);
    }

    class NotchScreenInfo {
        public boolean hasNotch = false;
    }
}
