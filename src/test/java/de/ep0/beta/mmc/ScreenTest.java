/*
 * Robolectric tests of TestActivity's parts that need no login: the device picker, the settings
 * screen and how its values show, bad settings, GPS, gestures, the help dialog, speech output and
 * refusing Bluetooth. The tests start through startWith or start and then use shadows to feed what
 * a device would, such as a location fix, touch events, broadcasts or a text-to-speech init
 * result. The picker test builds DeviceListActivity from the intent TestActivity started and hands
 * the result back with receiveResult; the settings test builds MmcPreferences from its intent in
 * the same way.
 */
package de.ep0.beta.mmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Device picker, settings, GPS, gestures, help, speech and Bluetooth, without a link to the MMC. */
public class ScreenTest extends AppTestBase {

    /**
     * Every preference key the settings screen must hold; the settings test fails on the first key
     * that findPreference cannot find.
     */
    private static final String[] KEYS = { "password_id", "autologin_id", "insecurebluetooth_id",
            "ttssettings_id", "welcome_id", "gps_id", "batterypercent_id", "capacity_id", "consumption_id",
            "speedcalib_id", "textsize_id", "textred_id", "textgreen_id", "textblue_id",
            "backroundColorCheckbox_id", "backroundred_id", "backroundgreen_id", "backroundblue_id",
            "backroundalpha_id", "userButtonText1_id", "userButtonText2_id", "userButtonCheckBox1_id",
            "userButtonCheckBox2_id", "userButtonCommand1_id", "userButtonCommand2_id", "pr2_id",
            "lowcurrent0_id", "highcurrent0_id", "highcurrenttime0_id", "vlow0_id", "vmax0_id",
            "lowcurrent1_id", "highcurrent1_id", "highcurrenttime1_id", "vlow1_id", "vmax1_id",
            "lightvoltage_id", "pedalmode_id", "pcurrent_id", "icurrent_id", "pspeed_id", "ispeed_id" };

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickerListsPairedAndFoundDevicesAndStoresThePick() {
        // start(true) stores no device or password, and the app is then expected to open the
        // picker for a result, which getNextStartedActivityForResult returns.
        start(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (String address : new String[] { ADDRESS, "00:12:6F:00:00:02" }) {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            shadowOf(device).setName("MMC");
            bonded.add(device);
        }
        // The bonded set is replaced after TestActivity started but before the picker is built, so
        // the picker's onCreate lists these two named devices.
        shadowOf(adapter).setBondedDevices(bonded);
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();

        // The scan click starts discovery on the shadow adapter; the found and finished broadcasts
        // are sent by hand and reach the picker's receiver once the looper idles.
        picker.findViewById(R.id.button_scan).performClick();
        BluetoothDevice found = adapter.getRemoteDevice("00:12:6F:00:00:03");
        shadowOf(found).setName("Nachbar");
        picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        picker.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        ListView newDevices = picker.findViewById(R.id.new_devices);
        // A single row means none_found was not added, since a device was found before the
        // finished broadcast.
        assertEquals(1, newDevices.getAdapter().getCount());
        assertEquals("Nachbar\n00:12:6F:00:00:03", newDevices.getAdapter().getItem(0));

        ListView paired = picker.findViewById(R.id.paired_devices);
        // Row 1 is the second bonded device in the set's iteration order, whichever that is, so
        // the expected address is cut from the row itself.
        String row = (String) paired.getAdapter().getItem(1);
        // populateItems creates the row views, so performItemClick has a TextView for the listener
        // to read.
        shadowOf(paired).populateItems();
        shadowOf(paired).performItemClick(1);
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are handed to TestActivity as if it had returned,
        // and the stored device_id must then equal the row's address.
        shadowOf(app).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(row.substring(row.length() - 17), prefs().getString("device_id", ""));
        // start stored no password, so after the pick the app reports that none is stored.
        assertEquals("kein Passwort hinterlegt", toast());
    }

    @Test
    public void settingsScreenHoldsEveryKeyAndItsValuesShowOnReturn() {
        startWith(13);
        shadowOf(app).clickMenuItem(R.id.settings);
        Intent settings = shadowOf(app).getNextStartedActivity();
        MmcPreferences screen = Robolectric.buildActivity(MmcPreferences.class, settings).setup().get();
        assertTrue(toast().startsWith("Die Einstellungen werden"));
        for (String key : KEYS) {
            assertNotNull(key, screen.findPreference(key));
        }
        ((EditTextPreference) screen.findPreference("textsize_id")).setText("12");
        ((EditTextPreference) screen.findPreference("textgreen_id")).setText("0");
        ((EditTextPreference) screen.findPreference("textblue_id")).setText("0");
        ((CheckBoxPreference) screen.findPreference("backroundColorCheckbox_id")).setChecked(true);
        ((EditTextPreference) screen.findPreference("backroundred_id")).setText("0");
        ((EditTextPreference) screen.findPreference("userButtonText2_id")).setText("Hupe");
        ((CheckBoxPreference) screen.findPreference("userButtonCheckBox2_id")).setChecked(true);
        // Pausing, stopping and restarting makes TestActivity come back to the front, and the
        // asserts check that the new settings show on its return.
        controller.pause().stop().restart().start().resume();

        TextView speed = app.findViewById(R.id.speedTextView);
        // A text size setting of 12 shows as a text size of 60 pixels.
        assertEquals(60f, speed.getTextSize(), 0.01);
        // Text green and blue of 0 give pure red, and a background red of 0 with the check box on
        // gives cyan, so the channels not set here read as 255.
        assertEquals(Color.RED, speed.getCurrentTextColor());
        assertEquals(Color.rgb(0, 255, 255), ((ColorDrawable) app.findViewById(R.id.linearall).getBackground()).getColor());
        assertEquals(View.VISIBLE, app.findViewById(R.id.userButton2).getVisibility());
        assertEquals("Hupe", text(R.id.userButton2));
    }

    @Test
    public void badSettingsGiveTheirToasts() {
        // Each value is invalid in its own way: words for a color and the capacity, and an alpha
        // of 300, above the 0 to 255 range.
        startWith(13, "textred_id", "rot", "capacity_id", "viel", "backroundColorCheckbox_id", true,
                "backroundalpha_id", "300");
        // showedToast finds the color toast among the earlier toasts, while the latest toast is
        // the general settings error.
        assertTrue(ShadowToast.showedToast("Fehlerhafter Farbcode"));
        assertEquals("Einstellungen fehlerhaft", toast());
        // With the bad alpha the background is not a ColorDrawable, even though the check box is
        // on.
        assertFalse(app.findViewById(R.id.linearall).getBackground() instanceof ColorDrawable);
    }

    @Test
    public void gpsShowsSpeedAndHeightAndAsksToSwitchItOn() {
        startWith(13, "gps_id", true);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // 5 m/s is 18 km/h, and an altitude of 123.6 m shows rounded as 124m.
        fix.setSpeed(5);
        fix.setAltitude(123.6);
        shadowOf(locations).simulateLocation(fix);
        idle();
        assertEquals("18km/h", text(R.id.speedTextView));
        assertEquals("124m", text(R.id.height));

        // Turning the GPS provider off shows the app's dialog; Button02 opens the location
        // settings and closes it, while Button01 only closes it.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        Dialog gpsDialog = ShadowDialog.getLatestDialog();
        assertTrue(gpsDialog.isShowing());
        gpsDialog.findViewById(R.id.Button02).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(gpsDialog.isShowing());
        // Turning the provider on and off again shows the same dialog instance once more.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertTrue(gpsDialog.isShowing());
        gpsDialog.findViewById(R.id.Button01).performClick();
        assertFalse(gpsDialog.isShowing());
    }

    /** Draws one stroke through these points on the gesture overlay and lets it fade out. */
    private void draw(float... points) {
        GestureOverlayView overlay = app.findViewById(R.id.gesturescreen);
        // All events share one down time, and each move step adds 10 ms to the event time.
        long down = SystemClock.uptimeMillis();
        long time = down;
        overlay.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
        // Each segment between two given points is split into 10 moves; from 50,50 to 150,250 the
        // first step goes to 60,70.
        for (int i = 2; i < points.length; i += 2) {
            for (int step = 1; step <= 10; step++) {
                float x = points[i - 2] + (points[i] - points[i - 2]) * step / 10;
                float y = points[i - 1] + (points[i + 1] - points[i - 1]) * step / 10;
                time += 10;
                overlay.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, x, y, 0));
            }
        }
        overlay.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_UP,
                points[points.length - 2], points[points.length - 1], 0));
        // Advancing the main looper clock by two seconds runs the overlay's delayed work, so the
        // app gets the finished stroke before the next one starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void gesturesSwitchProfilesAndHideOrShowThem() {
        startWith(13);
        // A V stroke is expected to try profile 1; with no connection its activation toast is
        // followed by Error.
        draw(50, 50, 150, 250, 250, 50);
        assertTrue(ShadowToast.showedToast("Profil 1 aktiviert"));
        assertEquals("Error", toast());
        ShadowToast.reset();
        // An inverted V must give only Error, a single toast after the reset.
        draw(50, 250, 150, 50, 250, 250);
        assertEquals("Error", toast());
        assertEquals(1, ShadowToast.shownToastCount());
        // A stroke to the right, back to the middle and then down hides both profile buttons.
        draw(50, 50, 250, 50, 150, 50, 150, 250);
        assertEquals(View.GONE, app.findViewById(R.id.profil0Button).getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.profil1Button).getVisibility());
        // 13 points at 30 degree steps on a circle of radius 100 around 150,150, starting and
        // ending at the top point 150,50, close the circle; it shows profile 1 again.
        float[] circle = new float[26];
        for (int i = 0; i <= 12; i++) {
            circle[2 * i] = 150 + 100 * (float) Math.sin(i * Math.PI / 6);
            circle[2 * i + 1] = 150 - 100 * (float) Math.cos(i * Math.PI / 6);
        }
        draw(circle);
        assertEquals(View.VISIBLE, app.findViewById(R.id.profil1Button).getVisibility());
        // This stroke matches no gesture, so the app shows its not-recognised toast.
        draw(50, 250, 250, 250, 50, 50, 250, 50);
        assertEquals("Eingabe nicht erkannnt", toast());
    }

    @Test
    public void helpDialogOpensAndCloses() {
        startWith(13);
        // The help text opens with the gesture section, and Button01 closes the dialog.
        shadowOf(app).clickMenuItem(R.id.help);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertTrue(((TextView) help.findViewById(R.id.TextView01)).getText().toString().startsWith("Gestensteuerung"));
        help.findViewById(R.id.Button01).performClick();
        assertFalse(help.isShowing());
    }

    @Test
    public void speechSaysTheWelcomeAndTheToasts() {
        // German must be available to the engine, or the app shows the missing-language dialog
        // instead, as the next test checks.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        startWith(13, "ttssettings_id", true, "welcome_id", "Hallo Radler");
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The init callback is run by hand with SUCCESS, which makes the app speak the welcome
        // text.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Hallo Radler", shadowOf(speech).getLastSpokenText());
        app.findViewById(R.id.profil0Button).performClick();
        // Toasts are spoken too, so the Error toast of the unconnected profile button is the last
        // spoken text.
        assertEquals("Error", shadowOf(speech).getLastSpokenText());
    }

    @Test
    public void speechWithoutGermanShowsItsDialog() {
        // No language is made available here, so German is missing when init succeeds.
        startWith(13, "ttssettings_id", true);
        TextToSpeech.OnInitListener engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener();
        engine.onInit(TextToSpeech.SUCCESS);
        assertEquals("Keine Sprachdateien installiert", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // An ERROR init shows the dialog again after it was dismissed.
        engine.onInit(TextToSpeech.ERROR);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void refusingBluetoothEndsTheApp() {
        // A stored device address with Bluetooth off makes the app ask to enable Bluetooth rather
        // than open the picker.
        prefs().edit().putString("device_id", ADDRESS).commit();
        start(false);
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Refusing returns RESULT_CANCELED, after which the app toasts its leaving text and
        // finishes.
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.bt_not_enabled_leaving), toast());
        assertTrue(app.isFinishing());
    }
}
