/*
 * Settings screen whose entries are inflated from the preferences_screen XML resource in onCreate;
 * the two public constants are the keys for the password and device id values.
 */
package de.ep0.beta.mmc;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

public class MmcPreferences extends PreferenceActivity {

	public static final String PASSWORD = "password";
	public static final String DEVICE_ID = "deviceId";

	private EditTextPreference ispeed_id;
	private EditTextPreference icurrent_id;
	private EditTextPreference pspeed_id;
	private EditTextPreference pcurrent_id;
	private EditTextPreference pedalmode_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_screen);
		init();
	
	}


	private void init() {

		// Tells the user that settings take effect after switching back and forth between the two
		// modes.
		CharSequence text = "Die Einstellungen werden durch hin- und " +
				"herschalten zwischen den beiden Modi übernommen";

		int duration = Toast.LENGTH_LONG;

		Toast toast = Toast.makeText(this,text,duration);
		toast.show();

	}
	
}
