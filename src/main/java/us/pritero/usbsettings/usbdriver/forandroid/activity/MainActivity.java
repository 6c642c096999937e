/*
 * Entry screen that opens the system USB settings screen, with a banner and an interstitial ad.
 * onCreate requests a permission, loads both ads, styles the instructions and wires the button.
 * Each click reads a persisted counter: even counts with a loaded interstitial show the ad, and
 * all other clicks call openUsbSettings. openUsbSettings targets the settings app's USB screen
 * directly. If that screen cannot be found, it opens MPlusActivity on API 23 and up, or shows a
 * toast on older versions.
 */
package us.pritero.usbsettings.usbdriver.forandroid.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableString;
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

public class MainActivity extends Activity {

    /**
     * Counter for clicks on the USB settings button, read with a default of 1.
     */
    private static final String KEY_LAUNCH_COUNT = "launchCount";

    private final InterstitialAd mainAd = new InterstitialAd(this);
    /**
     * The bold spans in onCreate index into this exact string.
     */
    private static final String TEXT_INSTRUCTIONS = "Please connect the device to a computer with a USB cable, enable USB Debugging and press the following button to open USB Settings:";

    private SharedPreferences prefs;


    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Asks for the permission at startup with request code 0.
        ActivityCompat.requestPermissions(this,
                                          new String[]{"android.permission.MANAGE_USB"},
                                          0);

        mainAd.setAdUnitId(getString(R.string.ad_unit_interstitial));
        // Loads a new ad after each close so a later even click can show one.
        mainAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });

        prefs = getPreferences(Context.MODE_PRIVATE);
        initBanner();
        requestNewInterstitial();

        /* Fill in the instruction text with proper styling */

        SpannableString ss = new SpannableString(TEXT_INSTRUCTIONS);
        // End is exclusive: 7 to 56 is "connect the device to a computer with a USB cable", 58 to
        // 64 is "enable", and 65 to 78 is "USB Debugging".
        ss.setSpan(new StyleSpan(Typeface.BOLD), 7, 56, 0);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 58, 64, 0);
        ss.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 65, 78, 0);
        final TextView txtInstructions = findViewById(R.id.text_instructions);
        txtInstructions.setText(ss);

        final Button usbSettings = findViewById(R.id.button_usb_settings);
        usbSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v)
            {
                // Trace: default 1 is odd, so the first click opens settings and stores 2; the
                // second shows the ad only if isLoaded, otherwise it falls through to settings.
                int launchCount = prefs.getInt(KEY_LAUNCH_COUNT, 1);
                if (launchCount % 2 == 0 && mainAd.isLoaded()) {
                    mainAd.show();
                } else {
                    openUsbSettings();
                }
                // Incremented and saved after every click, whichever branch ran.
                launchCount ++;
                prefs.edit().putInt(KEY_LAUNCH_COUNT, launchCount).apply();
            }
        });
    }

    private void initBanner() {
        final AdView adView = findViewById(R.id.banner_main);
        final AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        // Loads the banner once when the activity is created.
        adView.loadAd(adRequest);
    }

    private void requestNewInterstitial() {
        final AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
        mainAd.loadAd(adRequest);
    }

    private void openUsbSettings() {

        /* Opening regular usb options, if cannot, shows a different screen for API 23+ */
        Intent in = new Intent();

        try {
            // Explicitly targets the settings app's UsbSettings component; startActivity throws
            // ActivityNotFoundException if that component does not exist.
            in.setComponent(new ComponentName("com.android.settings", "com.android.settings.UsbSettings"));
            startActivity(in);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // On API 23 and up, MPlusActivity instead explains how to reach USB configuration
            // through developer options.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startActivity(new Intent(this, MPlusActivity.class));
            } else {
                Toast.makeText(this, "This device does not seem to be supported...", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
