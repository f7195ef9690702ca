package com.dallavan.core;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.calvetix.R;

public class RateAppActivity extends AppCompatActivity {
    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_core_activity_rate);
        findViewById(R.id.rate_layout).setOnClickListener(new CloseClickListener());
        findViewById(R.id.rate_panel).setOnClickListener(new NoOpClickListener());
    }

    /**
     * Consumes a click without any effect.
     */
    class NoOpClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Closes the rate screen by finishing this activity.
     */
    class CloseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finish();
        }
    }

}
