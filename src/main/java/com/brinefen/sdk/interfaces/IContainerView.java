package com.brinefen.sdk.interfaces;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * A screen that ContainerActivity hosts. The activity hands it what it receives; a view that
 * answers true to onBackPressed keeps the back key from closing the screen.
 */
public interface IContainerView {
    boolean onTouchEvent(MotionEvent event);

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onBackPressed();

    void onResult(int requestCode, int resultCode, Intent data);

    void onResume();

    void onDestory();
}
