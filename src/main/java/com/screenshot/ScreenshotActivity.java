/*
 * Captures the screen through the media projection consent flow and saves it as a JPEG file.
 * onCreate reads the file name from the intent and the display size, then waits 500 ms before
 * launching the system capture prompt. If the user approves, onActivityResult hands the consent
 * result to ScreenshotTaker, sized to the display. Its bitmap callback writes the file under
 * ScreenshotManager.screenshotDirectory, shows a toast and passes the path to the static listener
 * before finishing. On refusal it shows a denial toast and finishes.
 */
package com.screenshot;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.torvito.sdk.R;
import com.screenshot.library.ScreenshotListener;
import com.screenshot.library.ScreenshotTaker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenshotActivity extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance and stays set after the activity finishes; set it
     * before starting the activity to receive the saved path.
     */
    private static ScreenshotCallback listener;
    /**
     * Both storage permissions are requested together under request code 2.
     */
    private static String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private WindowManager windowManager;
    private Point screenSize = new Point();
    private String fileName;

    public static void setListener(ScreenshotCallback listener) {
        ScreenshotActivity.listener = listener;
    }

    public interface ScreenshotCallback {
        void onScreenshotSaved(String screenshotPath);
    }

    /**
     * Only an activity can ask; the service calls it too, where it only checks.
     */
    public static void requestStoragePermission(Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, storagePermissions, 2);
        }
    }

    /**
     * Builds directory/screenshot_<name>.jpg, e.g. "abc" gives screenshot_abc.jpg and a null name
     * gives screenshot_null.jpg; reusing a name overwrites the earlier file because
     * FileOutputStream truncates it.
     */
    private File getScreenshotFile(String fileExtraName) {
        File dir = new File(ScreenshotManager.screenshotDirectory);
        // The mkdirs result is ignored, so an existing directory is fine.
        dir.mkdirs();

        String targetPath = dir.toString();
        return new File(targetPath, "screenshot_" + fileExtraName + ".jpg");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null when the starter omits the "file_name" extra.
        fileName = getIntent().getStringExtra("file_name");
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            // If the window manager is unavailable, screenSize stays 0 by 0; getSize reports the
            // app's usable area, which can be smaller than the full panel.
            windowManager.getDefaultDisplay().getSize(screenSize);
        }

        // The Handler posts to the main looper; below Lollipop nothing is launched and the
        // activity stays open.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    // The request code is not checked on return; only the result code decides what
                    // happens.
                    startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 1);
                }
            }
        }, 500);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent originalData) {
        super.onActivityResult(requestCode, resultCode, originalData);
        // Any non-OK result, including the user cancelling the prompt, takes the denial branch.
        if (resultCode == RESULT_OK) {
            try {
                // Pauses 200 ms before the capture starts; an interrupt is only logged and capture
                // proceeds.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The consent result code and intent are forwarded unchanged, with the application
            // context so the capture does not hold this activity.
            ScreenshotTaker.getInstance()
                    .setSize(screenSize.x, screenSize.y)
                    .takeScreenshot(ScreenshotActivity.this.getApplicationContext(), resultCode, originalData, new ScreenshotListener() {
                        @Override
                        public void onScreenshot(Bitmap screenShot) {
                            requestStoragePermission(ScreenshotActivity.this);

                            try {
                                File screenShotFile = getScreenshotFile(fileName);
                                FileOutputStream fos = new FileOutputStream(screenShotFile);
                                // Quality 70 on the 0–100 JPEG scale.
                                screenShot.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                                fos.flush();
                                fos.close();
                                Toast.makeText(getApplicationContext(), R.string.screenshot_success, Toast.LENGTH_SHORT).show();

                                // The listener runs only after the stream is flushed and closed,
                                // so the file at the path is complete.
                                if (listener != null) {
                                    listener.onScreenshotSaved(screenShotFile.getPath());
                                }
                                // Any exception while writing skips the toast and the listener;
                                // the finish after the catch blocks still closes the activity.
                                finish();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            finish();
                        }
                    }, null);
        } else {
            // Shown when capture consent is not granted.
            Toast.makeText(this, R.string.screenshot_denied_permission, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
