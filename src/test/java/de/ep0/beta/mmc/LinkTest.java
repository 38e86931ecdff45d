/*
 * Tests of the link between TestActivity and an MmcStandIn: login, live readings, logout, exit and
 * the failure paths. Each test starts the app through AppTestBase, uses the login icon or a menu
 * item, and checks the lines the MmcStandIn received, the screen texts, the login icon's drawable
 * and the notification.
 */
package de.ep0.beta.mmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.ImageButton;
import de.ep0.beta.mmc.stubs.MmcStandIn;
import org.junit.Test;

/** Log in, live readings, log out and the failure paths, against the MMC stand-in. */
public class LinkTest extends AppTestBase {

    /**
     * The resource the login button's image was made from tells the connected icon from the
     * disconnected one.
     */
    private int icon() {
        return shadowOf(((ImageButton) app.findViewById(R.id.loginButton)).getDrawable()).getCreatedFromResId();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void loginSendsPasswordAndShowsReadingsOfFirmware13() {
        startWith(13);
        login();
        // The password is expected as the very first line sent, before any at- command.
        assertEquals("geheim", mmc.received.get(0));
        assertTrue(mmc.received.contains("at-push=1"));
        assertEquals(R.drawable.blutoothicon, icon());
        waitFor(() -> !text(R.id.speedTextView).equals("0km/h"));
        assertTrue(text(R.id.currentTextViewButton).endsWith("A"));
        assertTrue(text(R.id.kmTextViewButton).endsWith("km"));
        // Only the first notification is read, through the android.text extra that holds its text.
        assertEquals("Es wurden bereits: 0.0 Ah verbraucht", shadowOf(notifications()).getAllNotifications()
                .get(0).extras.getCharSequence("android.text").toString());
        waitFor("at-0");
    }

    @Test
    public void firmware12LinesShowReadingsWithoutDistance() {
        // capacity_id 10 with batterypercent_id on makes the battery field show a percentage,
        // 100.0 % here.
        startWith(12, "capacity_id", "10", "batterypercent_id", true);
        login();
        waitFor(() -> !text(R.id.speedTextView).equals("0km/h"));
        assertEquals("100.0 %", text(R.id.battTextView));
        // With firmware 12 lines the range field is expected to show 0km+ after the long click.
        app.findViewById(R.id.kmTextViewButton).performLongClick();
        waitFor(() -> text(R.id.kmTextViewButton).equals("0km+"));
    }

    @Test
    public void wrongPasswordEndsInItsDialog() {
        // This pair overrides the geheim password that startWith stored, while the MmcStandIn
        // still expects geheim, so the login is rejected.
        startWith(13, "password_id", "falsch");
        app.findViewById(R.id.loginButton).performClick();
        waitForDialog("Wrong password");
        assertEquals(R.drawable.blutoothiconoff, icon());
    }

    @Test
    public void noDeviceAtTheAddressFailsTheLogin() {
        startWith(13);
        // Unregistering after start leaves the bonded address with no MmcStandIn behind it, so the
        // menu login fails.
        MmcStandIn.register(ADDRESS, null);
        shadowOf(app).clickMenuItem(R.id.login);
        waitForDialog("Login failed");
    }

    @Test
    public void logoutRestoresPlaceholdersAndRemovesTheNotification() {
        startWith(13);
        login();
        // A long click on the login icon logs out.
        app.findViewById(R.id.loginButton).performLongClick();
        waitFor("at-logout");
        assertTrue(mmc.received.contains("at-push=0"));
        assertEquals("0.0V", text(R.id.voltageTextViewButton));
        assertEquals(R.drawable.blutoothiconoff, icon());
        // The main looper is idled before the notification list is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void menuExitLogsOutAndFinishes() {
        startWith(13);
        login();
        shadowOf(app).clickMenuItem(R.id.exit);
        waitFor("at-logout");
        assertTrue(app.isFinishing());
    }

    @Test
    public void connectionLossIsReported() {
        startWith(13);
        login();
        // After mmc.drop the test expects the conn lost toast and the 0.0V placeholder, with no
        // action taken in the app.
        mmc.drop();
        waitFor(() -> "conn lost".equals(toast()));
        waitFor(() -> text(R.id.voltageTextViewButton).equals("0.0V"));
    }
}
