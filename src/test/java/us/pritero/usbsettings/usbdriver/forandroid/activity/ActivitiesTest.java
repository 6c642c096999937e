/*
 * Robolectric tests that drive the launcher screen (MainActivity) and MPlusActivity through button
 * clicks, checking the intents they start, their toasts, the spans in their styled text, the state
 * of their interstitials and the press counters they keep in preferences. Helpers build the
 * checks: spans renders a TextView's spans as text, adLoaded reads an activity's private
 * InterstitialAd by field name, resolves registers a package-manager match for an action, and
 * launchMain opens the main screen the way the launcher does. Robolectric builds a fresh
 * application for each test, so registered matches, toasts and preferences do not carry over
 * between tests.
 */
package us.pritero.usbsettings.usbdriver.forandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import us.pritero.usbsettings.usbdriver.forandroid.R;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    /**
     * Explicit component that the main button starts when USB settings can be opened.
     */
    private static final ComponentName USB_SETTINGS =
            new ComponentName("com.android.settings", "com.android.settings.UsbSettings");

    /** Each style or size span of the view's text, as "kind text|" (style 1 bold, 2 italic, 3 both). */
    private static String spans(TextView view) {
        // The text must be Spanned, or the cast fails.
        Spanned text = (Spanned) view.getText();
        StringBuilder out = new StringBuilder();
        for (Object span : text.getSpans(0, text.length(), Object.class)) {
            // Spans come in getSpans order; any span that is not a StyleSpan is cast to
            // RelativeSizeSpan, so other kinds fail the cast. For example, bold-italic over "USB
            // Debugging" renders as "style3 USB Debugging|".
            out.append(span instanceof StyleSpan ? "style" + ((StyleSpan) span).getStyle()
                    : "size" + ((RelativeSizeSpan) span).getSizeChange())
                    .append(' ').append(text, text.getSpanStart(span), text.getSpanEnd(span)).append('|');
        }
        return out.toString();
    }

    private static boolean adLoaded(Activity activity, String field) {
        // The field name must match the activity's private field, such as "mainAd" or "mPlusAd".
        return ((InterstitialAd) ReflectionHelpers.getField(activity, field)).isLoaded();
    }

    private static void resolves(String action) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = action;
        Context context = RuntimeEnvironment.getApplication();
        // After this, the package manager resolves an Intent carrying this action to an activity
        // in com.android.settings; without it, the activities find no match for that action.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    private static MainActivity launchMain() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Checks that the manifest's launcher entry is MainActivity before building it from that
        // same intent.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // getNextStartedActivity pops a queue, so dropping this entry leaves the button's intents
        // first for the tests.
        shadowOf(activity).getNextStartedActivity(); // the permission dialog
        return activity;
    }

    @Test
    public void launcherOpensMainScreen() {
        MainActivity activity = launchMain();

        assertEquals("style1 connect the device to a computer with a USB cable|style1 enable|style3 USB Debugging|",
                spans(activity.findViewById(R.id.text_instructions)));
        assertEquals("Open USB settings", ((Button) activity.findViewById(R.id.button_usb_settings)).getText());
        assertTrue(activity.findViewById(R.id.banner_main) instanceof AdView);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The launch asks for MANAGE_USB with request code 0.
        assertEquals("android.permission.MANAGE_USB", request.requestedPermissions[0]);
        assertEquals(0, request.requestCode);
        assertTrue(adLoaded(activity, "mainAd"));
    }

    @Test
    public void everySecondPressShowsTheAdInsteadOfUsbSettings() {
        MainActivity activity = launchMain();
        ShadowActivity shadow = shadowOf(activity);
        Button button = activity.findViewById(R.id.button_usb_settings);

        button.performClick();
        assertEquals(USB_SETTINGS, shadow.getNextStartedActivity().getComponent());
        button.performClick();
        // The second press starts nothing, because the interstitial is shown in place of settings.
        assertNull(shadow.getNextStartedActivity());
        // The stub's show clears loaded, so true here means loadAd was called again after the ad
        // was shown.
        assertTrue(adLoaded(activity, "mainAd"));
        button.performClick();
        assertEquals(USB_SETTINGS, shadow.getNextStartedActivity().getComponent());
        // One launch and three presses leave launchCount at 4, one more than the number of
        // presses.
        assertEquals(4, activity.getPreferences(Context.MODE_PRIVATE).getInt("launchCount", 0));
    }

    @Test
    public void missingUsbSettingsOpensMPlusScreenOrToastsBeforeAndroid6() {
        MainActivity activity = launchMain();
        // With checkActivities on, starting an intent that resolves to no activity throws
        // ActivityNotFoundException, so the USB settings component fails and the activity falls
        // back to the MPlus screen.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Button button = activity.findViewById(R.id.button_usb_settings);

        button.performClick();
        assertEquals(MPlusActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // API 22 is below Android 6 (API 23), so the fallback becomes a toast instead of the MPlus
        // screen.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        button.performClick(); // the second press shows the interstitial
        // The third press hits the missing USB settings again, this time on API 22.
        button.performClick();
        assertEquals("This device does not seem to be supported...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void mPlusScreenShowsStyledInstructions() {
        MPlusActivity activity = Robolectric.setupActivity(MPlusActivity.class);

        assertEquals("style3 Select USB configuration|size1.1 Select USB configuration|style3 USB Debugging|style2 enabled|",
                spans(activity.findViewById(R.id.mText)));
        assertEquals("Open developer options", ((Button) activity.findViewById(R.id.devButton)).getText());
        assertTrue(activity.findViewById(R.id.banner_m_plus) instanceof AdView);
        assertTrue(adLoaded(activity, "mPlusAd"));
    }

    @Test
    public void everySecondPressShowsTheAdInsteadOfDeveloperOptions() {
        // Without this match, the developer options action finds nothing and the activity shows a
        // toast, as the last test shows.
        resolves(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        MPlusActivity activity = Robolectric.setupActivity(MPlusActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        Button button = activity.findViewById(R.id.devButton);

        button.performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadow.getNextStartedActivity().getAction());
        button.performClick();
        assertNull(shadow.getNextStartedActivity());
        assertTrue(adLoaded(activity, "mPlusAd"));
        button.performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadow.getNextStartedActivity().getAction());
        // This screen keeps its own counter, launchCount2, which reaches 4 after three presses
        // here.
        assertEquals(4, activity.getPreferences(Context.MODE_PRIVATE).getInt("launchCount2", 0));
    }

    @Test
    public void developerOptionsFallBackToSettingsThenToAToast() {
        MPlusActivity activity = Robolectric.setupActivity(MPlusActivity.class);
        Button button = activity.findViewById(R.id.devButton);

        button.performClick();
        // With nothing registered, the first press starts no activity and only shows a toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Cannot find developer options...", ShadowToast.getTextOfLatestToast());

        resolves(Settings.ACTION_SETTINGS);
        button.performClick(); // the second press shows the interstitial
        // The third press still finds no developer options, and now falls back to the general
        // settings action registered above.
        button.performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
