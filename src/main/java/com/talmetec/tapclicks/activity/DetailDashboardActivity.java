/*
 * Shows the services layout and, when the launching intent carries EXTRA_DATA, reads that
 * parcelable DashboardData into mData; nothing else in the class uses mData.
 */
package com.talmetec.tapclicks.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.models.DashboardData;

public class DetailDashboardActivity extends AppCompatActivity {
    public static final String EXTRA_DATA = "DetailDashboardActivity.data";

    private DashboardData mData;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.fragment_services);

        Bundle extras = getIntent().getExtras();

        // Both checks let the screen open without extras, in which case mData stays null.
        if (extras != null) {
            if (extras.containsKey(EXTRA_DATA)) {
                mData = extras.getParcelable(EXTRA_DATA);
            }
        }

    }
}
