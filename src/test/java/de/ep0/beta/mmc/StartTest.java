/*
 * Checks the screen the app opens on at start: the placeholder texts for speed, consumption,
 * charge, height, distance, current and voltage, the Bluetooth-off icon on the login button, no
 * toast, a non-default typeface for the speed, and a window that is shown.
 */
package de.ep0.beta.mmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensMainScreenWithPlaceholders() {
        // The activity is started by app() here, ahead of every view check that follows.
        assertEquals("main_screen", app().getResources().getResourceEntryName(R.layout.main_screen));
        assertEquals("0km/h", text(R.id.speedTextView));
        assertEquals("--.-Wh/km", text(R.id.consumeTextView));
        assertEquals("0.0Ah", text(R.id.battTextView));
        assertEquals("0m", text(R.id.height));
        assertEquals("--.-km", text(R.id.kmTextViewButton));
        assertEquals("0.0A", text(R.id.currentTextViewButton));
        assertEquals("0.0V", text(R.id.voltageTextViewButton));
        assertEquals(R.drawable.blutoothiconoff,
                shadowOf(((android.widget.ImageButton) app.findViewById(R.id.loginButton)).getDrawable())
                        .getCreatedFromResId());
        assertNull(toast());
        assertNotEquals(android.graphics.Typeface.DEFAULT,
                ((TextView) app.findViewById(R.id.speedTextView)).getTypeface());
        assertTrue(app.getWindow().getDecorView().isShown());
    }

    private TestActivity app() {
        return startWith(13);
    }
}
