/*
 * Shows instructions for reaching the USB configuration setting through developer options, with a
 * banner ad and an interstitial ad. onCreate loads both ads, styles the instruction text and wires
 * the button. The button's click handler reads a click counter from this activity's preferences.
 * On even counts it shows the interstitial if one is loaded; otherwise it calls
 * openDeveloperOptions. The interstitial's close listener calls requestNewInterstitial, so a fresh
 * ad is loading for the next even click.
 */
package us.pritero.usbsettings.usbdriver.forandroid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import us.pritero.usbsettings.usbdriver.forandroid.R;

/**
 * App message for Android M+
 */
public class MPlusActivity extends Activity {

    /**
     * The span offsets in onCreate are hard-coded against this exact text, so editing it means
     * recomputing them.
     */
    public static final String M_STRING =
            "USB settings can be set from the developer options of the device by choosing the Select USB configuration option."
            + "\n\n"
            + "(make sure USB Debugging is enabled and the phone is connected to the computer with a USB cable)";

    /**
     * Click counter for the developer-options button, stored under its own key and read with a
     * default of 1.
     */
    private static final String KEY_LAUNCH_COUNT2 = "launchCount2";

    /**
     * A single interstitial instance is reused for the activity's lifetime and reloaded after each
     * close.
     */
    private final InterstitialAd mPlusAd = new InterstitialAd(this);
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m_plus);

        mPlusAd.setAdUnitId(getString(R.string.ad_unit_interstitial2));
        // Reloading on close gives the next qualifying click a ready ad, since isLoaded is false
        // after an ad has been shown.
        mPlusAd.setAdListener( new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });

        // getPreferences returns a preferences file private to this activity, so the counter
        // persists across launches.
        prefs = getPreferences(Context.MODE_PRIVATE);
        initBanner();
        requestNewInterstitial();

        /* Fill in the instruction text with proper styling */
        final TextView txtInstructions = findViewById(R.id.mText);

        SpannableString ss = new SpannableString(M_STRING);

        // Offsets are start-inclusive and end-exclusive: 81 to 105 covers "Select USB
        // configuration", which is made bold italic and 10% larger.
        ss.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 81, 105, 0);
        ss.setSpan(new RelativeSizeSpan(1.1f), 81, 105, 0);
        // 126 to 139 covers "USB Debugging" and 143 to 150 covers "enabled".
        ss.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 126, 139, 0);
        ss.setSpan(new StyleSpan(Typeface.ITALIC), 143, 150, 0);

        txtInstructions.setText(ss);

        /* Opening developer options button. Shows ad if there is one */
        final Button devButton = findViewById(R.id.devButton);
        devButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Trace: the first click reads the default 1, which is odd, so it opens settings
                // and stores 2; the second click reads 2 and shows the ad if loaded.
                int launchCount = prefs.getInt(KEY_LAUNCH_COUNT2, 1);
                if (launchCount % 2 == 0) {
                    if (mPlusAd.isLoaded()) {
                        // On this click the ad is shown instead of opening developer options.
                        mPlusAd.show();
                    } else {
                        openDeveloperOptions();
                    }
                } else {
                    openDeveloperOptions();
                }
                // The counter advances on every click, whichever branch ran; apply writes it
                // asynchronously.
                launchCount ++;
                prefs.edit().putInt(KEY_LAUNCH_COUNT2, launchCount).apply();
            }
        });
    }

    private void initBanner() {
        final AdView adView = findViewById(R.id.banner_m_plus);
        final AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        // The banner loads once per onCreate.
        adView.loadAd(adRequest);
    }

    /**
     * Requests ad
     */
    private void requestNewInterstitial() {
        // Each call builds a new request and starts loading into the shared interstitial.
        final AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        mPlusAd.loadAd(adRequest);
    }

    /**
     * Tries to open developer options
     */
    private void openDeveloperOptions() {
        final Intent devSettings = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        final Intent genSettings = new Intent(Settings.ACTION_SETTINGS);
        // Checks that some activity resolves the developer settings action before starting it;
        // otherwise it falls back to the general settings screen.
        if (getPackageManager().resolveActivity(devSettings, 0) != null) {
            startActivity(devSettings);
        }
        else if (getPackageManager().resolveActivity(genSettings, 0) != null)
        {
            startActivity(genSettings);
        } else {
            // Reached only when neither settings action resolves to an activity.
            Toast.makeText(this, "Cannot find developer options...", Toast.LENGTH_SHORT).show();
        }
    }
}
