/*
 * Callback through which a finished screen capture hands over its Bitmap.
 */
package com.screenshot.library;

import android.graphics.Bitmap;

public interface ScreenshotListener {
    void onScreenshot(Bitmap bitmap);
}
