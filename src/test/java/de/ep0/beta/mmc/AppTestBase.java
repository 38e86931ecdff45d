/*
 * Shared setup and teardown for the Robolectric tests that drive TestActivity against an
 * MmcStandIn. startWith registers an MmcStandIn under ADDRESS, writes the address, password and
 * any extra settings into the default shared preferences, and then start bonds ADDRESS on the
 * shadow adapter and launches the activity from the launcher intent. The wait helpers pump the
 * main looper in 50 ms steps while the app's threads talk to the MmcStandIn, and they fail after
 * 15 seconds. tearDown destroys the activity, waits until no TestActivity inner-class thread is
 * left and unregisters the MmcStandIn.
 */
package de.ep0.beta.mmc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import de.ep0.beta.mmc.stubs.MmcStandIn;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as the launcher does, with Bluetooth on and the MMC stand-in paired. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Used three ways: as the MmcStandIn's registration key, as the stored device_id, and as the
     * one bonded device on the shadow adapter.
     */
    static final String ADDRESS = "00:12:6F:00:00:01";
    /**
     * Set by startWith; tests read what the app sent from its received list.
     */
    MmcStandIn mmc;
    ActivityController<TestActivity> controller;
    TestActivity app;

    /**
     * These are the same default preferences the app reads, so values written here are what it
     * sees when it starts.
     */
    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Pairs a stand-in with this firmware, stores its address and password, and starts the app. */
    TestActivity startWith(int firmware, Object... settings) {
        mmc = new MmcStandIn("geheim", firmware);
        MmcStandIn.register(ADDRESS, mmc);
        SharedPreferences.Editor editor = prefs().edit().putString("device_id", ADDRESS)
                .putString("password_id", "geheim");
        // settings is read as key and value pairs: a Boolean value goes to putBoolean, and
        // anything else is cast to String, so an odd count or a non-String value throws. A pair
        // may override device_id or password_id, since it is put after them.
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) {
                editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            } else {
                editor.putString((String) settings[i], (String) settings[i + 1]);
            }
        }
        // commit writes synchronously, so the values are stored before the activity is built in
        // start.
        editor.commit();
        return start(true);
    }

    TestActivity start(boolean bluetoothOn) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off the app is expected to ask for it to be enabled, as
        // refusingBluetoothEndsTheApp checks.
        shadowOf(adapter).setEnabled(bluetoothOn);
        Set<BluetoothDevice> bonded = new HashSet<>();
        // Only ADDRESS is bonded here; tests that need more devices replace the bonded set
        // afterwards.
        bonded.add(adapter.getRemoteDevice(ADDRESS));
        shadowOf(adapter).setBondedDevices(bonded);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("de.ep0.beta.mmc");
        // setup drives the activity through create, start and resume, so it is on screen when this
        // returns.
        controller = Robolectric.buildActivity(TestActivity.class, launcher).setup();
        app = controller.get();
        return app;
    }

    /** Logs in through the login icon and waits for the first data line on screen. */
    void login() {
        app.findViewById(R.id.loginButton).performClick();
        // 0.0V is the placeholder the voltage field shows while logged out, so any other text
        // means a data line reached the screen.
        waitFor(() -> !text(R.id.voltageTextViewButton).equals("0.0V"));
    }

    String text(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main looper while the app's threads and the stand-in work, until the condition holds. */
    void waitFor(BooleanSupplier condition) {
        // The deadline is checked on each turn, so a condition that never holds fails with timed
        // out instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the work posted to the main thread, and the sleep gives the app's
            // threads and the MmcStandIn time to move on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the app's plain dialog with this title, as alertbuilder shows it. */
    void waitForDialog(String title) {
        // No dialog may exist yet, hence the null check first; String.valueOf turns a null title
        // into text instead of failing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    void waitFor(String line) {
        // True once the MmcStandIn has received this exact line at any position.
        waitFor(() -> mmc.received.contains(line));
    }

    @After
    public void tearDown() {
        // Skipped when start was never called or the test already destroyed the activity.
        if (controller != null && !app.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // A thread whose bottom stack frame belongs to a TestActivity inner class is still
        // running; waiting for none keeps such a thread from reaching the next test's MmcStandIn.
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> stack.length > 0
                && stack[stack.length - 1].getClassName().startsWith("de.ep0.beta.mmc.TestActivity$")));
        MmcStandIn.register(ADDRESS, null);
    }
}
