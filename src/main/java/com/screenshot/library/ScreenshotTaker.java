package com.screenshot.library;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;

/**
 * Captures one frame of the screen through MediaProjection. The frame is mirrored onto an
 * ImageReader of the set size, and the first image becomes the Bitmap handed to the listener.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenshotTaker {

    private static ScreenshotTaker sInstance;

    private int mWidth;
    private int mHeight;

    public static ScreenshotTaker getInstance() {
        if (sInstance == null) {
            sInstance = new ScreenshotTaker();
        }
        return sInstance;
    }

    public ScreenshotTaker setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        return this;
    }

    /**
     * resultCode and data are the answer to the screen-capture consent. The listener runs on the
     * handler's thread, or on the calling thread's looper when the handler is null.
     */
    public void takeScreenshot(Context context, int resultCode, Intent data, final ScreenshotListener listener, Handler handler) {
        final int width = mWidth;
        final int height = mHeight;
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        final MediaProjection projection = manager.getMediaProjection(resultCode, data);
        if (projection == null) {
            return;
        }
        // Capture may only start once a callback is registered.
        projection.registerCallback(new MediaProjection.Callback() {
        }, handler);
        final ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        final VirtualDisplay display = projection.createVirtualDisplay("screenshot", width, height,
                context.getResources().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                Image image = imageReader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                imageReader.setOnImageAvailableListener(null, null);
                Image.Plane plane = image.getPlanes()[0];
                int pixelStride = plane.getPixelStride();
                // Rows may be wider than the image; the padding is cut off below.
                int rowPadding = plane.getRowStride() - pixelStride * width;
                Bitmap padded = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                padded.copyPixelsFromBuffer(plane.getBuffer());
                image.close();
                Bitmap bitmap = Bitmap.createBitmap(padded, 0, 0, width, height);
                display.release();
                imageReader.close();
                listener.onScreenshot(bitmap);
                projection.stop();
            }
        }, handler);
    }
}
