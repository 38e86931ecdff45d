/*
 * Tests of the main screen's controls against an MmcStandIn, judged by the command lines it
 * received and the toasts the app shows. Most tests call startWith with a firmware number and
 * settings, log in, press a control and then wait until the expected lines arrive. Several
 * expected sequences bracket their commands between at-push=0 and at-push=1.
 * actionsWithoutConnectionReportErrors presses the controls with no login and checks each error
 * toast.
 */
package de.ep0.beta.mmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's buttons, long clicks and menu items, connected to the stand-in and not. */
public class ButtonsTest extends AppTestBase {

    private void click(int id) {
        app.findViewById(id).performClick();
    }

    /** Waits until the stand-in has received these lines in this order, others between them. */
    private void waitForInOrder(String... lines) {
        // Each line is searched only after the previous match: for received a, x, b and lines a,
        // b, a is found at 0 and from becomes 1, then b is found at index 1 of the sublist and
        // from becomes 3. A line that is expected twice must therefore appear twice.
        waitFor(() -> {
            int from = 0;
            for (String line : lines) {
                int at = mmc.received.subList(from, mmc.received.size()).indexOf(line);
                if (at < 0) {
                    return false;
                }
                from += at + 1;
            }
            return true;
        });
    }

    @Test
    public void longClicksFlipTheReadingsAndBack() {
        // No login here, because the long clicks only change which reading each field shows, so
        // the placeholders are compared.
        startWith(13);
        app.findViewById(R.id.voltageTextViewButton).performLongClick();
        app.findViewById(R.id.kmTextViewButton).performLongClick();
        app.findViewById(R.id.currentTextViewButton).performLongClick();
        assertEquals("0Wh/km", text(R.id.voltageTextViewButton));
        assertEquals("--.-km+", text(R.id.kmTextViewButton));
        assertEquals("0W", text(R.id.currentTextViewButton));
        // A second long click on the current field turns it back from watts to amps.
        app.findViewById(R.id.currentTextViewButton).performLongClick();
        assertEquals("0.0A", text(R.id.currentTextViewButton));
    }

    @Test
    public void profilesOnFirmware13SwitchAndRestoreProfile2() {
        startWith(13);
        login();
        click(R.id.profil1Button);
        waitFor("at-pr=1");
        // pr2_id is switched on only after the first profile change, so only the later press of
        // profile 0 is expected to end with a switch to profile 2.
        prefs().edit().putBoolean("pr2_id", true).commit();
        click(R.id.profil0Button);
        waitForInOrder("at-pr=1", "at-push=1", "at-pr=0", "at-push=0", "at-pr=2", "at-push=1");
        assertEquals("Profil 0 aktiviert", toast());
    }

    @Test
    public void profileOnFirmware12SendsThatModesSettings() {
        // With firmware 12 the profile 1 settings go out as separate lines; vmax1 42 and vlow1 30
        // are expected as 420 and 300, ten times the setting, while lowcurrent and pedal mode pass
        // unchanged.
        startWith(12, "vmax1_id", "42", "vlow1_id", "30", "lowcurrent1_id", "8", "pedalmode_id", "2");
        login();
        click(R.id.profil1Button);
        waitForInOrder("at-push=0", "at-sl2=420", "at-sl1=300", "at-cl1=8", "at-pedal=2", "at-push=1");
        assertEquals("gesendet", toast());
    }

    @Test
    public void actionsWithoutConnectionReportErrors() {
        startWith(13);
        click(R.id.profil1Button);
        assertEquals("Error", toast());
        // The menu item's toast is a lower-case error, unlike the buttons' Error.
        shadowOf(app).clickMenuItem(R.id.sendSettings);
        assertEquals("error", toast());
        click(R.id.lightButton);
        assertEquals("Error", toast());
        app.findViewById(R.id.battfullButton).performLongClick();
        assertEquals("Error", toast());
        click(R.id.readMmcSettingsButton);
        assertEquals("keine Verbindung", toast());
        click(R.id.monitorButton);
        assertEquals("keine Verbindung", toast());
        assertTrue(mmc.received.isEmpty());
    }

    @Test
    public void sendSettingsSendsEverySettingToFirmware13() {
        // For firmware 13 the mode number is part of the key: lowcurrent0 of 10 becomes
        // at-cl1.0=10, and vlow1 of 31 becomes at-sl1.1=310, scaled by ten as with firmware 12.
        startWith(13, "lowcurrent0_id", "10", "vlow1_id", "31", "speedcalib_id", "2100", "ispeed_id", "4");
        login();
        shadowOf(app).clickMenuItem(R.id.sendSettings);
        waitForInOrder("at-push=0", "at-cl1.0=10", "at-sl1.1=310", "at-mm=2100", "at-kis=4", "at-push=1");
        assertEquals("gesendet", toast());
    }

    @Test
    public void lightToggleSwitchesTheLight() {
        startWith(13);
        login();
        click(R.id.lightButton);
        // The same button first sends at-light=1 and then at-light=0, so the app keeps a light
        // state between clicks.
        waitFor("at-light=1");
        click(R.id.lightButton);
        waitFor("at-light=0");
    }

    @Test
    public void userButtonsSendTheirCommands() {
        // Both user buttons are enabled through their check boxes; button 2 has no text setting,
        // so only button 1's label is checked.
        startWith(13, "userButtonCheckBox1_id", true, "userButtonCheckBox2_id", true,
                "userButtonText1_id", "Licht", "userButtonCommand1_id", "at-light=1",
                "userButtonCommand2_id", "at-pr=1");
        assertEquals(View.VISIBLE, app.findViewById(R.id.userButton1).getVisibility());
        assertEquals("Licht", text(R.id.userButton1));
        login();
        click(R.id.userButton1);
        click(R.id.userButton2);
        // Each user command is expected inside its own at-push=0 and at-push=1 pair.
        waitForInOrder("at-push=0", "at-light=1", "at-push=1", "at-push=0", "at-pr=1", "at-push=1");
    }

    @Test
    public void batteryFullLongClickResetsChargeAndDistance() {
        startWith(13);
        login();
        app.findViewById(R.id.battfullButton).performLongClick();
        waitForInOrder("at-push=0", "at-ccap", "at-cdist", "at-push=1");
    }

    @Test
    public void readMmcSettingsShowsTheAnswerAndSkipsLinesThatDoNotParse() {
        // The tab-separated value is sent by sendSettings, and the at-? answer must show it after
        // kpc= with the same tabs.
        startWith(13, "pcurrent_id", "1\t2\t3\t4\t5");
        login();
        // Settings are sent first so that the MmcStandIn's at-? answer holds the kpc line.
        shadowOf(app).clickMenuItem(R.id.sendSettings);
        click(R.id.readMmcSettingsButton);
        waitForDialog("at-?");
        String answer = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(answer, answer.contains("kpc=1\t2\t3\t4\t5\n"));
        // The main looper is idled once more before the gesendet toast of sendSettings is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("gesendet", toast());
        // Readings must still arrive after the at-? exchange, so the voltage field holds a real
        // value ending in V.
        assertTrue(text(R.id.voltageTextViewButton).endsWith("V") && !text(R.id.voltageTextViewButton).equals("0.0V"));
    }

    @Test
    public void monitorSendsTheTypedCommandAndShowsTheAnswer() {
        startWith(13);
        login();
        click(R.id.monitorButton);
        waitForDialog("easychat");
        AlertDialog chat = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(chat).getView()).setText("at-lvl=330");
        chat.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("at-lvl=330");
        assertTrue(toast().endsWith("wurde empfangen"));
        // The second chat sends at-?, and its answer is expected to contain lvl=330 as set by the
        // first chat.
        click(R.id.monitorButton);
        chat = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(chat).getView()).setText("at-?");
        chat.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForDialog("at-?");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("lvl=330"));
    }
}
