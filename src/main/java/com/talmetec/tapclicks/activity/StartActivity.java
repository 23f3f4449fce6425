/*
 * Activity whose onCreate only runs the superclass setup; it sets no layout and starts nothing.
 */
package com.talmetec.tapclicks.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
