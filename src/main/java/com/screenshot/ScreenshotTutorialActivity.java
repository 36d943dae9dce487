/*
 * Shows the screenshot tutorial layout in a title-less activity with a transparent window
 * background. Its single button ends the activity with RESULT_OK and an empty result intent, so a
 * caller that started it for a result learns that the user pressed it.
 */
package com.screenshot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.torvito.sdk.R;

public class ScreenshotTutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, hence this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(
            new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.activity_screenshot_tutorial);

        Button button = findViewById(R.id.tutorial_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

    }
}
