package com.torvito.example;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.torvito.sdk.Offerwall;

/**
 * A host app's activity: it opens the offerwall and hands its links on to it.
 */
public class ExampleHostActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Offerwall.initApp(this, "demo-app-key", "demo-user");
        Offerwall.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Offerwall.onNewIntent(this, intent);
    }
}
