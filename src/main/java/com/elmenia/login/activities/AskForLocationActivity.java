/*
 * Asks the user for fine-location permission when they tap "got it". It records the outcome on
 * Member as a location status, then picks the next onboarding screen. With permission granted and
 * GPS on, the next screen is SelectCityActivity. When permission is denied or GPS is off, it is
 * SuggestedUsersActivity. Pressing back first posts a logout using the saved cookie, and the
 * activity leaves only once the server confirms.
 */
package com.elmenia.login.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elmenia.R;
import com.elmenia.login.infrastructure.LoginBaseActivity;
import com.elmenia.util.AnalyticsApplication;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.location.MemberLocationStatus;
import com.elmenia.util.models.Member;

import org.json.JSONObject;

public class AskForLocationActivity extends LoginBaseActivity {

    private LocationManager locationManager;
    private Handler handler;

    private Button gotItBtn;

    private AnalyticsApplication analytics;
    /**
     * Assigned in onResume. The click and permission handlers send events through it.
     */
    private Tracker mTracker;
    /**
     * Request code that ties the permission request to the matching case in
     * onRequestPermissionsResult.
     */
    private static final int GPS_PERMISSION = 2;

    private boolean isFromFacebook;

    @Override
    protected void onResume() {
        super.onResume();
        analytics = (AnalyticsApplication) getApplication();
        mTracker = analytics.getDefaultTracker();
        mTracker.setScreenName("Onboarding - Signup"  + " - " + "LocationServices");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ask_for_location);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Defaults to false when the launching intent has no such extra.
        isFromFacebook = getIntent().getBooleanExtra("isFromFacebook", false);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        handler = new Handler();

        gotItBtn = (Button) findViewById(R.id.activity_ask_for_location_got_it_btn);
        gotItBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestUserLocationPermission();
                mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Onboarding-LocationServices")
                                .setAction("GotItTapped")
                                .build()
                );
            }
        });


    }

    /**
     * Without the permission, it records PERMISSION_DENIED first and then shows the system prompt.
     * onRequestPermissionsResult later replaces that status with the user's answer. With the
     * permission already granted, it goes straight to the GPS check.
     */
    private void requestUserLocationPermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Member.setMemberLocationStatus(MemberLocationStatus.PERMISSION_DENIED);

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GPS_PERMISSION);

        } else {
            requestUserLocationProvider();

        }
    }

    /**
     * Records PERMISSION_GRANTED first, then overwrites it with PROVIDER_DISABLED if GPS is off.
     * Only the GPS provider is checked, so network location alone still counts as disabled.
     */
    private void requestUserLocationProvider() {
        Member.setMemberLocationStatus(MemberLocationStatus.PERMISSION_GRANTED);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!gps_enabled) {
            Member.setMemberLocationStatus(MemberLocationStatus.PROVIDER_DISABLED);
            changeActivity(SuggestedUsersActivity.class, true);

        } else {
            changeActivity(SelectCityActivity.class, true);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case GPS_PERMISSION: {

                // An empty results array means the request was interrupted, and it is treated the
                // same as a denial.
                if (grantResults.length > 0) {

                    // Only index 0 is checked, because exactly one permission was requested.
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

                        Member.setMemberLocationStatus(MemberLocationStatus.PERMISSION_DENIED);
                        changeActivity(SuggestedUsersActivity.class, true);

                        mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Onboarding-Signup")
                                        .setAction("LocationPermissionDenied")
                                        .build()
                        );
                    } else {
                        requestUserLocationProvider();
                        mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Onboarding-Signup")
                                        .setAction("LocationPermissionAccepted")
                                        .build()
                        );
                    }
                } else {
                    Member.setMemberLocationStatus(MemberLocationStatus.PERMISSION_DENIED);
                    changeActivity(SuggestedUsersActivity.class, true);

                    mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Onboarding-Signup")
                                    .setAction("LocationPermissionDenied")
                                    .build()
                    );
                }

                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The logout is posted with the stored cookie. The default back behaviour runs, on the
        // request's handler, only after the server reports success.
        new WNDhttpRequest.Builder(this, "logout", HttpMethod.POST)
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject headers, Handler threadHandler) {
                        threadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AskForLocationActivity.super.onBackPressed();
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject headers) {
                        // On failure the activity stays open and the raw response JSON is shown in
                        // a toast.
                        Toast.makeText(AskForLocationActivity.this, "" + headers, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
