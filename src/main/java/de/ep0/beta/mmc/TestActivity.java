/*
 * Shows live readings from a Bluetooth serial device and sends it text commands. login opens an
 * RFCOMM socket and starts three threads. A reader parses tab-separated lines into driveStatus and
 * posts screen updates. A password thread resends the stored password until the reader sees a
 * reply. A keep-alive thread writes "at-0" every ten seconds. The shared running flag gates all
 * three loops and most writes, and logout clears it. Preferences supply colors, sizes, the device
 * address, user-button commands and the settings that applyV12 or sendSettingsV13 push, chosen by
 * the firmware version detected from the first data line.
 */
package de.ep0.beta.mmc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Acts as its own text-to-speech init listener (onInit) and gesture listener (onGesturePerformed);
 * both are registered in onCreate with this as the callback.
 */
public class TestActivity extends Activity implements TextToSpeech.OnInitListener,
        GestureOverlayView.OnGesturePerformedListener {
    private static final String TAG = TestActivity.class.getName();

    /**
     * Notification id that statusbar posts under and that logout and onDestroy cancel; reusing one
     * id makes each new battery notification replace the previous one.
     */
    final int HELLO_ID = 1234;

    /**
     * Base text size from textsize_id; setTextsize multiplies it per view, and a value that fails
     * to parse leaves the last good one (8 at start).
     */
    private int textsize = 8;

    /**
     * Text color channels read from textred_id, textgreen_id and textblue_id and combined into
     * color; a parse failure in a later channel leaves earlier channels already updated.
     */
    private int blue = 255;

    private int green = 255;

    private int red = 255;

    /**
     * Background channels filled by setBackroundcolor from the backround*_id preferences and
     * combined into backroundColor.
     */
    private int redbackround;

    private int greenbackround;

    private int bluebackround;

    private int alphabackround = 0;

    /**
     * Text color for all grouped views and buttons, opaque white until setTextcolor reads the
     * preferences.
     */
    private int color = 0xffffffff;

    private int backroundColor = 0xff000000;

    private static final int CENTER_VERTICAL = Gravity.CENTER_VERTICAL;

    private static final int CENTER_HORIZONTAL = Gravity.CENTER_HORIZONTAL;

    /**
     * Firmware format, detected from the first data line with at least five fields: seven fields
     * set 13, exactly five set 12, six leave it unchanged. At 0, setProfile reports an error and
     * sendSettingsV13 refuses to send. logout never resets it.
     */
    private int version = 0;

    /**
     * Calibration factor from speedcalib_id, used as a multiplier in the reader's distance
     * formula; at 0 (the default) every parsed distance is 0.
     */
    private int at_mm = 0;

    /**
     * Becomes true only after onInit succeeds in setting German; tts and ttstoast also need the
     * ttssettings_id preference before they speak.
     */
    private boolean ttsON = false;

    /**
     * Connection flag shared by the UI thread and the three login threads. login sets it before
     * starting them, and each loop checks it once per pass. sendToMmc and most handlers write only
     * while it is true, and logout clears it to stop the threads.
     */
    private boolean running = false;

    /** Counts logins; a keep-alive thread ends once a later login has started. */
    private int loginCount = 0;

    /**
     * True from login until the reader thread has both streams and enters its loop. The password
     * thread waits for it to turn false. If it is still true after about five seconds, the login
     * is reported as failed.
     */
    private boolean loggingIn = true;

    /**
     * While true, the reader appends every received line to mmcDataInput instead of replacing it,
     * so a multi-line answer to "at-?" is collected. getMmcSettings and easychat set and clear it
     * around fixed waits.
     */
    private boolean inputlogging = false;

    /**
     * Set by the reader when a line contains "ok" or parses as a data line; the password thread
     * clears it first and then resends the password until it becomes true.
     */
    private boolean sucessfullyLoggedIn = false;

    /**
     * Text from the device, written by the reader thread and read on the UI thread after a sleep.
     * Normally it holds "mmc: " plus the last line; while inputlogging is set it holds every line,
     * each ending in a newline.
     */
    private String mmcDataInput = "";

    /**
     * Bluetooth address of the device from device_id; an empty value makes onCreate and login open
     * DeviceListActivity instead of connecting.
     */
    private String deviceId = "";

    private Button profil0Button, profil1Button, userButton1, userButton2,
            readMmcSettingsButton, easychatButton,
            battfullButton;

    private TextView battTextView, speedTextView, height;

    private TextView consumeTextView;

    private ToggleButton lightButton;

    private ImageButton loginButton;

    private GestureLibrary mLibrary;

    /**
     * Groups filled in onCreate so that setTextcolor, setTextsize, setInitText and
     * setTfForAllTextViews can style views in loops. onResume relies on onCreate having built them
     * first.
     */
    private TextView[] allTextViews;

    private Button[] allButtons;

    /**
     * Buttons whose tag is a MultipleTextView; a long click flips the tag's checked state, which
     * chooses which of two readings the reader thread writes into the button.
     */
    private Button[] allMultipleTextViews;

    private Button kmTextViewButton;

    private Button voltageTextViewButton;

    private Button currentTextViewButton;

    /**
     * Holds the parsed device values and the GPS speed; the reader thread fills it, and the UI
     * runnable reads formatted strings back from it.
     */
    private DriveStatus driveStatus = new DriveStatus();

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs must be assigned before anything below, because the color parse, the background
        // check and even ttstoast in the catch read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Must come before setContentView; Android throws if a window feature is requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main_screen);

        // --Einschalt-Animation-----------------------
        LinearLayout linearall = (LinearLayout) findViewById(R.id.linearall);
        // The background is applied before the fade starts so that it fades in together with the
        // layout.
        boolean backroundColorCheckbox = prefs.getBoolean(
                "backroundColorCheckbox_id", false);
        if (backroundColorCheckbox) {
            setBackroundcolor();
        }
        // Fades the whole layout from transparent to opaque over 1500 ms; setFillAfter keeps the
        // final opaque state once the animation ends.
        AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
        alpha.setFillAfter(true);
        alpha.setDuration(1500);
        linearall.startAnimation(alpha);
        // --Gesturen-----------------------------------

        mLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
        // A failed load only shows a toast; onGesturePerformed still asks the same library later.
        if (!mLibrary.load()) {
            Toast toast = Toast
                    .makeText(this, "error loading gestures", Toast.LENGTH_LONG);
            toast.show();
        }
        // --TTS---------------------------------------
        boolean ttssettings = prefs.getBoolean("ttssettings_id", false);
        // mTts is created only if speech is enabled at creation time. Enabling the preference
        // later has no effect until the activity is recreated, because ttsON stays false.
        if (ttssettings) {
            mTts = new TextToSpeech(this, this);
        }

        // --Gesturen-----------------------------------

        GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gesturescreen);
        gestures.addOnGesturePerformedListener(this);

        // --allgemein--------------------------------
        Typeface tf = Typeface.createFromAsset(getAssets(),
                "fonts/font1.TTF");

        // A non-numeric channel skips Color.rgb, so color keeps its previous value, opaque white
        // at first start.
        try {
            red = Integer.parseInt(prefs.getString("textred_id", "255"));
            green = Integer.parseInt(prefs.getString("textgreen_id", "255"));
            blue = Integer.parseInt(prefs.getString("textblue_id", "255"));
            color = Color.rgb(red, green, blue);

        } catch (Exception e1) {
            ttstoast("Fehlerhafter Farbcode", "Fehlerhafter Farbcode");
        }
        // Built once here and shown by LocListener.onProviderDisabled. Button01 just dismisses it;
        // Button02 opens the system location settings and then dismisses it.
        gpsdialog = new Dialog(this);
        gpsdialog.setContentView(R.layout.gpsdialog);
        gpsdialog.setTitle("GPS aktivieren");
        gpsdialog.setCancelable(true);
        TextView textView = (TextView) gpsdialog.findViewById(R.id.TextView01);
        textView
                .setText("Aktivieren sie das GPS für die Geschwindigkeitsmessung");

        Button button01 = (Button) gpsdialog.findViewById(R.id.Button01);
        button01.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                gpsdialog.cancel();

            }

        });
        Button button02 = (Button) gpsdialog.findViewById(R.id.Button02);
        button02.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent gpsOptionsIntent = new Intent(
                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(gpsOptionsIntent);
                gpsdialog.cancel();
            }
        });

        speedTextView = (TextView) findViewById(R.id.speedTextView);
        // Each tag pairs an initial text with a number. setInitText reads the text and setTextsize
        // reads the number, so tags must be set before either runs.
        speedTextView.setTag(new ViewAttribut("0km/h", 5));
        consumeTextView = (TextView) findViewById(R.id.consumeTextView);
        consumeTextView.setTag(new ViewAttribut("--.-Wh/km", 5));
        battTextView = (TextView) findViewById(R.id.battTextView);
        battTextView.setTag(new ViewAttribut("0.0Ah", 3));
        height = (TextView) findViewById(R.id.height);
        height.setTag(new ViewAttribut("0m", 3));
        allTextViews = new TextView[] { speedTextView, consumeTextView,
                battTextView, height };

        // aktuelle TextViews
        voltageTextViewButton = (Button) findViewById(R.id.voltageTextViewButton);
        voltageTextViewButton.setTag(new MultipleTextView("0Wh/km", "0.0V", 5));
        // Flips between the two readings. While connected, the reader thread rewrites the text on
        // the next data line, so the matching initial text is set here only when not running.
        voltageTextViewButton.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                MultipleTextView temp = ((MultipleTextView) voltageTextViewButton
                        .getTag());
                if (temp.isChecked()) {
                    temp.setChecked(false);
                    if (!running) {
                        voltageTextViewButton
                                .setText(temp.getDisabledInitText());
                    }
                } else {
                    temp.setChecked(true);
                    if (!running) {
                        voltageTextViewButton
                                .setText(temp.getEnabledInitText());
                    }
                }

                return true;
            }

        });
        kmTextViewButton = (Button) findViewById(R.id.kmTextViewButton);
        kmTextViewButton.setTag(new MultipleTextView("--.-km+", "--.-km", 3));
        // Same toggle for the distance button: remaining versus driven distance, with the initial
        // text shown only while disconnected.
        kmTextViewButton.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                MultipleTextView temp = (MultipleTextView) kmTextViewButton
                        .getTag();
                if (temp.isChecked()) {
                    temp.setChecked(false);
                    if (!running) {
                        kmTextViewButton.setText(temp.getDisabledInitText());
                    }
                } else {
                    temp.setChecked(true);
                    if (!running) {
                        kmTextViewButton.setText(temp.getEnabledInitText());
                    }
                }

                return true;
            }

        });

        currentTextViewButton = (Button) findViewById(R.id.currentTextViewButton);
        currentTextViewButton.setTag(new MultipleTextView("0W", "0.0A", 5));
        // Same toggle for the current button: current in A versus power in W.
        currentTextViewButton.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                MultipleTextView temp = (MultipleTextView) currentTextViewButton
                        .getTag();
                if (temp.isChecked()) {
                    temp.setChecked(false);
                    if (!running) {
                        currentTextViewButton.setText(temp
                                .getDisabledInitText());
                    }
                } else {
                    temp.setChecked(true);
                    if (!running) {
                        currentTextViewButton.setText(temp
                                .getEnabledInitText());
                    }
                }

                return true;
            }

        });

        // Built before setInitText and the styling calls, which iterate this array and read each
        // button's tag.
        allMultipleTextViews = new Button[] { kmTextViewButton,
                currentTextViewButton, voltageTextViewButton };

        setInitText();

        setTfForAllTextViews(tf);
        setGravityForAllTextViews();

        // --Button----------------------------------
        // Image
        loginButton = (ImageButton) findViewById(R.id.loginButton);

        // The icon shows the connection state: login swaps in the connected icon, logout restores
        // this one.
        loginButton.setImageResource(R.drawable.blutoothiconoff);
        // A short click only connects; disconnecting takes a long click, which toggles depending
        // on running.
        loginButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                if (!running) {
                    login();
                }
            }
        });
        loginButton.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View arg0) {
                if (running) {
                    logout();
                } else {
                    login();
                }
                return true;
            }

        });
        // Text

        readMmcSettingsButton = (Button) findViewById(R.id.readMmcSettingsButton);
        readMmcSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showMmcSettings();
            }
        });

        easychatButton = (Button) findViewById(R.id.monitorButton);
        easychatButton.setTextColor(color);
        easychatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                easychat();
            }
        });

        profil0Button = (Button) findViewById(R.id.profil0Button);
        profil0Button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                profil0Button.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // setProfile reports most of its own failures by toast; this catch covers
                // exceptions it lets through.
                try {
                    if (setProfile(0)) {
                        ttstoast("Profil 0 aktiviert", "Profil 0 aktiviert");
                    }
                } catch (Exception e) {
                    ttstoast("es ist ein Fehler aufgetreten", "Error");
                }

            }
        });

        profil1Button = (Button) findViewById(R.id.profil1Button);
        profil1Button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                profil1Button.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                ttstoast("Profil 1 aktiviert", "Profil 1 aktiviert");
                try {
                    setProfile(1);
                } catch (Exception e) {
                    ttstoast("es ist ein Fehler aufgetreten", "Error");
                }

            }

        });

        userButton1 = (Button) findViewById(R.id.userButton1);

        userButton1.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                userButton1.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                try {
                    // sendToMmc returns true when a write went out. The OR is therefore true if
                    // any of the three sends succeeded, and the toast appears only when none did.
                    // The command comes from userButtonCommand1_id, defaulting to "at-0".
                    boolean error = sendToMmc("at-push=0");
                    error = error
                            | sendToMmc(prefs.getString("userButtonCommand1_id",
                                    "at-0"));
                    error = error | sendToMmc("at-push=1");
                    if (!error) {
                        ttstoast("Error", "Error");
                    }

                } catch (Exception e) {
                    ttstoast("Error1", "Error1");
                }

            }
        });

        userButton2 = (Button) findViewById(R.id.userButton2);

        userButton2.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                userButton2.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                try {
                    // Same sequence as userButton1, using userButtonCommand2_id.
                    boolean error = sendToMmc("at-push=0");
                    error = error
                            | sendToMmc(prefs.getString("userButtonCommand2_id",
                                    "at-0"));
                    error = error | sendToMmc("at-push=1");
                    if (!error) {
                        ttstoast("Error", "Error");
                    }

                } catch (Exception e) {
                    ttstoast("Error1", "Error1");
                }

            }
        });
        lightButton = (ToggleButton) findViewById(R.id.lightButton);

        lightButton
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        // The toggle changes its checked state even while disconnected; in that
                        // case nothing is sent and only an error is reported. When connected, the
                        // light command is wrapped in at-push=0 and at-push=1, each spaced by
                        // sendToMmc's 100 ms pause.
                        if (running) {
                            Log.v(TAG, "changing light status");
                            sendToMmc("at-push=0");
                            if (isChecked) {
                                sendToMmc("at-light=1");
                                tts("Licht an");
                            } else {
                                sendToMmc("at-light=0");
                                tts("Licht aus");
                            }
                            sendToMmc("at-push=1");
                        } else {
                            Log.v(TAG, "changing light status failed");
                            ttstoast("es ist ein Fehler aufgetreten", "Error");
                        }
                    }
                });

        battfullButton = (Button) findViewById(R.id.battfullButton);
        // A long click writes "at-ccap" and "at-cdist" directly with "\r" endings and 100 ms gaps,
        // wrapped in at-push=0 and at-push=1. Returning true consumes the click. Any write
        // exception, such as a null stream, ends in the error toast.
        battfullButton.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                try {
                    if (running) {
                        Log.v(TAG, "setting battery full");
                        mmOutStream.write(("at-push=0\r").getBytes());
                        Thread.sleep(100);
                        mmOutStream.write(("at-ccap\r").getBytes());
                        Thread.sleep(100);
                        mmOutStream.write(("at-cdist\r").getBytes());
                        Thread.sleep(100);
                        mmOutStream.write(("at-push=1\r").getBytes());
                    } else {
                        ttstoast("es ist ein Fehler aufgetreten", "Error");
                    }
                } catch (Exception e) {
                    Log.v(TAG, "setting battery full failed", e);
                    ttstoast("es ist ein Fehler aufgetreten", "Error");
                }
                return true;
            }
        });

        allButtons = new Button[] { profil0Button, profil1Button,
                userButton1, userButton2, lightButton, readMmcSettingsButton,
                easychatButton, battfullButton, };

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        deviceId = prefs.getString("device_id", "");
        // On first start there is no stored address, so the device picker opens; its result is
        // stored in onActivityResult.
        if ("".equals(deviceId)) {
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Styles are reapplied on every resume, so changes made in MmcPreferences show up on
        // return.
        setTextcolor();
        setTextsize();
        setBackroundcolor();
        // Each user button is labeled from its text preference and hidden unless its checkbox
        // preference is set.
        userButton1.setText(prefs.getString("userButtonText1_id", "Button1"));
        boolean userButtonCheckBox1 = prefs.getBoolean(
                "userButtonCheckBox1_id", false);
        if (userButtonCheckBox1) {
            userButton1.setVisibility(View.VISIBLE);
        } else {
            userButton1.setVisibility(View.GONE);
        }

        userButton2.setText(prefs.getString("userButtonText2_id", "Button2"));
        boolean userButtonCheckBox2 = prefs.getBoolean(
                "userButtonCheckBox2_id", false);
        if (userButtonCheckBox2) {
            userButton2.setVisibility(View.VISIBLE);
        } else {
            userButton2.setVisibility(View.GONE);
        }
        boolean gpsBoolean = prefs.getBoolean("gps_id", false);
        // GPS updates are requested only when the preference is on and a "gps" provider exists.
        // Zero minimum time and distance ask for every fix. onPause removes them.
        if ((gpsBoolean) && (locationManager.getProvider("gps") != null)) {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 0, 0, locListener);
        }
        // If Bluetooth is off, the enable request is shown and auto-login waits for
        // onActivityResult. Otherwise auto-login runs now; login ignores the call if already
        // running.
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            } else {
                boolean autologinBoolean = prefs.getBoolean("autologin_id",
                        false);
                if (autologinBoolean) {
                    login();
                }
            }
        }
        // These parse in order, so a bad capacity_id skips consumption_id and speedcalib_id as
        // well, leaving their previous values.
        try {
            driveStatus.setBatteryFullCapa(Integer.parseInt(prefs.getString(
                    "capacity_id", "0")));
            driveStatus.setConsumption(Integer.parseInt(prefs.getString(
                    "consumption_id", "0")));
            at_mm = Integer.parseInt(prefs.getString("speedcalib_id", "0"));

        } catch (Exception e) {
            ttstoast("Einstellungen fehlerhaft", "Einstellungen fehlerhaft");
        }
        driveStatus.gpsSpeedEnabled(prefs.getBoolean("gps_id", false));
        Log.e(TAG, "onResume");

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the auto-login in onResume: with autologin on, the connection is dropped when
        // the activity stops and reopened when it resumes.
        boolean autologinBoolean = prefs.getBoolean("autologin_id", false);
        if (autologinBoolean) {
            logout();
        }
    }

    public void onPause() {
        super.onPause();
        // Stops GPS updates requested in onResume.
        locationManager.removeUpdates(locListener);
    }

    public void onStart() {
        super.onStart();
        try {
            // Holds the calling (main) thread for one second before start completes.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "++ ON START ++");
    }

    /**
     * Appends "\r" and waits 100 ms before writing. It returns true only when running was set and
     * the write did not throw.
     * The pause spaces consecutive commands, so three calls take at least 300 ms of the caller's
     * thread.
     */
    private boolean sendToMmc(String sendString) {
        boolean sent = false;
        sendString = sendString + "\r";
        try {
            Thread.sleep(100);
            if (running) {
                Log.v(TAG, "try sending " + sendString + " by sendToMMC()");
                mmOutStream.write((sendString).getBytes());
                sent = true;
            }
        } catch (Exception e) {
            Log.v(TAG, "sending " + sendString + " by sendToMMC(), failed");
        }
        return sent;
    }

    /**
     * Returns "" when not running or when the first write fails, and showMmcSettings treats "" as
     * no connection. Otherwise the steps are: at-push=0, a 1.2 s wait, start collecting, send
     * at-?, a 2.6 s wait, stop collecting. The caller's thread is held for about 1200 + 100 + 2600
     * + 100 = 4000 ms.
     */
    private String getMmcSettings(){
    	String mmcOutput = "";
        try {
            if (!running) {
                Log.v(TAG, "socket = null");
                return mmcOutput;
            }
            mmOutStream.write(("at-push=0\r").getBytes());

        } catch (Exception e) {
            Log.v(TAG, "Error at sending at-pushint=0", e);
            return mmcOutput;
        }
        try {
            Thread.sleep(1200);
        } catch (InterruptedException e) {
            Log.v(TAG, "failed to sleep", e);
        }
        // The flag is set before the buffer is cleared, so collection starts from an empty string
        // and every later reader line is appended.
        inputlogging = true;
        mmcDataInput = "";
        sendToMmc("at-?");
        try {
            Thread.sleep(2600);
        } catch (InterruptedException e) {
            Log.v(TAG, "failed to sleep", e);
        }
        // The flag is cleared and the text copied before at-push=1. Once collection stops, the
        // reader overwrites mmcDataInput with "mmc: " plus each new line.
        inputlogging = false;
        mmcOutput = mmcDataInput;
        sendToMmc("at-push=1");
        return mmcOutput;
    }
    
    private void showMmcSettings() {
        String alertString = getMmcSettings();
        if (!alertString.equals("")) {
            alertbuilder("at-?", alertString);
        } else {
            ttstoast("keine Verbindung", "keine Verbindung");
        }
    }

    /**
     * Shows a plain dialog with no buttons; it is dismissed by back or an outside touch, as
     * Android's default cancelable dialogs are.
     */
    private void alertbuilder(String title, String message) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message);
        dlg.show();
        Log.w(TAG, "show dialog " + title);

    }

    private void loginFailed() {
        alertbuilder("Login failed", "Login failed");
        Log.w(TAG, "login failed");
    }
    
    private void wrongpassword() {
        alertbuilder("Wrong password", "Wrong password");
        Log.w(TAG, "wrong password");
    }

    /**
     * Starts a connection without blocking the UI. A reader thread connects and consumes lines, a
     * password thread authenticates, and a keep-alive thread writes at-0. All three run until
     * running turns false, the keep-alive thread also until a later login. Calls while already
     * running do nothing.
     */
    public void login() {
        deviceId = prefs.getString("device_id", "");
        if ("".equalsIgnoreCase(deviceId)) {
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
        } else {
            // The guard keeps a second call from starting another set of threads on the same
            // fields.
            if (!running) {
                // running is set before the threads start so their loops run. Nulling the streams
                // lets the reader and the password thread detect a connect that never produced
                // streams.
                running = true;
                final int thisLogin = ++loginCount;
                loggingIn = true;
                sucessfullyLoggedIn = false;
                mmInStream = null;
                mmOutStream = null;
                // Image
                loginButton = (ImageButton) findViewById(R.id.loginButton);
                loginButton.setImageResource(R.drawable.blutoothicon);
                try {
                    // Closes a socket left from an earlier session before a new one replaces it;
                    // close never nulls the field, so this runs after every previous login.
                    if (socket != null) {
                        Log.v(TAG, "socket at login != null");
                        try {
                            socket.close();
                        } catch (Exception closeException) {
                            closeException.printStackTrace();
                        }
                    }
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // Runs off the UI thread because socket.connect blocks until the
                                // device answers or the attempt fails.
                                BluetoothDevice mmDevice = mBluetoothAdapter.getRemoteDevice(deviceId);
                                Log.v(TAG, "got device");
                                Method m;
                                // Reflection picks createInsecureRfcommSocket or
                                // createRfcommSocket on channel 1, depending on
                                // insecurebluetooth_id.
                                if (prefs.getBoolean("insecurebluetooth_id", false)) {
                                    m = mmDevice.getClass().getMethod(
                                            "createInsecureRfcommSocket",
                                            new Class[]{int.class});
                                } else {
                                    m = mmDevice.getClass().getMethod(
                                            "createRfcommSocket",
                                            new Class[]{int.class});
                                }
                                socket = (BluetoothSocket) m.invoke(mmDevice, 1);
                                socket.connect();
                                Log.v(TAG, "socket connected");
                                mmInStream = socket.getInputStream();
                                mmOutStream = socket.getOutputStream();
                            } catch (Exception e1) {
                                // Any failure here leaves mmInStream null. The thread then ends,
                                // loggingIn stays true, and after its five-second wait the
                                // password thread reports loginFailed.
                                Log.e(TAG, "Login failed at 1. try blog");
                            }
                            if (mmInStream == null) {
                                Log.v(TAG, "mmInStream ==  null");
                            } else {
                                BufferedReader reader = new BufferedReader(new InputStreamReader(mmInStream));
                                String line;
                                try {
                                    // Clearing loggingIn tells the waiting password thread that
                                    // mmOutStream is now usable.
                                    loggingIn = false;
                                    boolean firstrun = true;
                                    while (running) {
                                        line = reader.readLine();
                                        // Empty lines fall through to a 50 ms sleep; non-empty
                                        // lines end with continue, so the next read follows at
                                        // once.
                                        if (line.length() > 0) {
                                            if (line.contains("ok")) {
                                                Log.v(TAG, "set sucessfullyLoggedIn to true");
                                                sucessfullyLoggedIn = true;
                                            }
        
                                            if (inputlogging) {
                                                mmcDataInput = mmcDataInput + line + "\n";
                                            } else {
                                                mmcDataInput = "mmc: " + line;
                                            }
                                            Log.v(TAG, mmcDataInput);
                                            // 11010	21	0	16279	24
                                            try {
                                                // A data line has at least five tab-separated
                                                // integers. Traced with the sample: 11010/10 =
                                                // 1101.0 to setBatteryVoltage, 21/1000 = 0.021 to
                                                // setCurrent, 0/10 = 0.0 to setMmcSpeed, and
                                                // 16279/3600 = 4 (integer division) to
                                                // setBatteryUsedCapa.
                                                StringTokenizer t = new StringTokenizer(line, "\t");
                                                if (t.countTokens() >= 5) {
                                                    sucessfullyLoggedIn = true;
                                                    // Only the first data line of each login sets
                                                    // version, from its field count.
                                                    if(firstrun){
                                                        firstrun = false;
                                                        if(t.countTokens() == 7){
                                                            //firmware V1.3
                                                            version = 13;
                                                            Log.v(TAG, "version" + version);
                                                        }else if(t.countTokens() == 5){
                                                            //firmware V1.2
                                                            version = 12;
                                                            Log.v(TAG, "version" + version);
                                                        }
                                                    }
                                                    driveStatus.setBatteryVoltage(Integer.parseInt(t.nextToken()) / 10.0f);
                                                    driveStatus.setCurrent((float) (Integer.parseInt(t.nextToken()) / 1000.0));
                                                    driveStatus.setMmcSpeed(Integer.parseInt(t.nextToken()) / 10.0f);
                                                    driveStatus.setBatteryUsedCapa(Math.round(Integer.parseInt(t.nextToken()) / 3600));
                                                    float voltage = Math.round(Integer.parseInt(t.nextToken())/1000f*100.0)/100.0f;
                                                    if (t.hasMoreTokens()){
                                                        // The product is computed in long before the final
                                                        // division by 1000.0. For example, token 2000 with
                                                        // at_mm 2000 gives 2000*50*2000/1000 = 200000, then
                                                        // /1000.0 = 200.0. Lines with only five fields set
                                                        // the distance to 0.
                                                        driveStatus.setDistanceDriven((float) (Integer.parseInt(t.nextToken()) * 50L * at_mm / 1000 / 1000.0));
                                                    } else {
                                                        driveStatus.setDistanceDriven(0);
                                                    }
                                                    if (t.hasMoreTokens()) {
                                                        // The seventh field, present only in the seven-field
                                                        // format, is the profile number.
                                                        driveStatus.setProfile(Integer.parseInt(t.nextToken()));
                                                    }
                                                    // -------------------------------------
                                                    if (running) {
                                                        // View updates are posted to the main thread,
                                                        // because Android views may only be changed there.
                                                        // running is checked first so that no update is
                                                        // queued after logout.
                                                        runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                    speedTextView.setText(driveStatus.getSSpeed() + "km/h");
                                                                    MultipleTextView currentTextViewTag = ((MultipleTextView) currentTextViewButton.getTag());
                                                                    // Unchecked shows smoothed current in A, checked
                                                                    // shows smoothed power in W. The km button follows
                                                                    // the same pattern with remaining km versus driven
                                                                    // "km+", and the voltage button with V versus Wh/km.
                                                                    if (!currentTextViewTag.isChecked()) {
                                                                        currentTextViewButton.setText(driveStatus.getSCurrentSmoothed() + "A");
                                                                    } else {
                                                                        currentTextViewButton.setText(driveStatus
                                                                                .getSPowerSmoothed() + "W");
                                                                    }
                                                                    MultipleTextView kmTextViewButtonTag = (MultipleTextView) kmTextViewButton
                                                                            .getTag();
                                                                    if (!kmTextViewButtonTag.isChecked()) {
                                                                        kmTextViewButton.setText(driveStatus.getSRemainingDistance() + "km");
                                                                    } else {
                                                                        kmTextViewButton.setText(driveStatus.getSDistanceDriven() + "km+");
                                                                    }
                                                                    MultipleTextView voltageTextViewButtonTag = (MultipleTextView) voltageTextViewButton
                                                                            .getTag();
                                                                    if (!voltageTextViewButtonTag.isChecked()) {
                                                                        voltageTextViewButton.setText(driveStatus.getSBatteryVoltage() + "V");
                                                                    } else {
                                                                        voltageTextViewButton.setText(driveStatus.getSWh_km() + "Wh/km");
                                                                    }

                                                                    // The preference is read again for every data line,
                                                                    // so a change applies from the next update.
                                                                    boolean batteryPercent = prefs.getBoolean("batterypercent_id", false);
                                                                    // Schalter "Akkuanzeige",
                                                                    // ob als
                                                                    // % oder absolut in Ah
                                                                    if (batteryPercent) {
                                                                        battTextView.setText(driveStatus.getSRemainingBatteryPercent()+ " %");
                                                                    } else {
                                                                        battTextView.setText(driveStatus.getSRemainingBatteryAh()+ "Ah");
                                                                    }
                                                                    float batteryFullCapa = driveStatus.getIBatteryFullCapa();
                                                                    // With capacity 0 the notification says how many Ah
                                                                    // were already used; otherwise it shows remaining Ah
                                                                    // and percent.
                                                                    if (batteryFullCapa == 0) {
                                                                        statusbar("Es wurden bereits: "
                                                                                + driveStatus.getSRemainingBatteryAh() + " Ah verbraucht");
                                                                    } else {
                                                                        statusbar("Restkapazität: "
                                                                                + driveStatus.getSRemainingBatteryAh() + " Ah    "
                                                                                + driveStatus.getSRemainingBatteryPercent() + " %");
                                                                    }

                                                            }
                                                        });
                                                    }
                                                }
                                            } catch (Exception e) {
                                                // A line that does not parse is logged and skipped;
                                                // the loop keeps reading.
                                                Log.e(TAG, "Processing line failed", e);
                                            }
                                            continue;
                                        }
                                        Thread.sleep(50);
                                    }
                                    Log.e(TAG, "Thread stopped by running == false");
                                    return;
                                } catch (Exception e) {
                                    // Any exception in reading ends the loop. If running is still
                                    // set, the connection loss is reported and logout runs on the
                                    // UI thread. After a logout, running is already false, so the
                                    // ending is silent.
                                    Log.v(TAG, "Reading line throwed exception", e);
                                    if (running) {
                                        runOnUiThread(new Runnable() {
                                                public void run() {
                                                    ttstoast("verbindungsabbruch", "conn lost");
                                                    logout();
                                                };
                                            });
                                    }
                                }
                            }
                        }
                    }).start();
            
                    // Progressdialog
                    final ProgressDialog dialog1 = ProgressDialog.show(this, "",
                            "Try to Login...", true);
                    new Thread() {
                        public void run() {
                            String password = "";
                            // Polls every 100 ms for up to 50 passes, about five seconds, waiting
                            // for the reader to clear loggingIn.
                            for (int i = 0; i < 50; i++) {
                                try {
                                    Thread.sleep(100);
                                    if (!loggingIn) {
                                        password = prefs.getString("password_id", "");
                                        Log.v(TAG, "password read");
                                        // The flag is cleared before the loop, so an "ok" seen
                                        // during connection does not count as a password answer.
                                        Thread.sleep(200);
                                        int i2;
                                        sucessfullyLoggedIn = false;
                                        // Sends the password up to 15 times, 300 ms apart (about
                                        // 4.5 s), stopping as soon as the reader sets
                                        // sucessfullyLoggedIn.
                                        for (i2 = 0; i2 < 15 && !sucessfullyLoggedIn; i2++) {
                                            Thread.sleep(300);
                                            mmOutStream.write((password + "\r").getBytes());
                                            Log.v(TAG, "password sent");
                                        }
                                        // A reply to the last send gets the same 300 ms as the
                                        // others.
                                        if (!sucessfullyLoggedIn) {
                                            Thread.sleep(300);
                                        }
                                        // at-push=1 is written after the loop, whatever the
                                        // outcome.
                                        mmOutStream.write(("at-push=1" + "\r").getBytes());
                                        Log.v(TAG, "at-push=1 sent");
                                        Log.v(TAG, "ok read at " + i2 + ". cycle " + sucessfullyLoggedIn);
                                        // Only a login that no reply confirmed counts as a wrong
                                        // password.
                                        if(!sucessfullyLoggedIn){
                                            dialog1.cancel();
                                            Log.v(TAG, "if");
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    logout();
                                                    wrongpassword();
                                                };
                                            });
                                        }
                                        dialog1.cancel();
                                        // Forcing i to 50 ends the outer loop after the first pass
                                        // that found loggingIn false.
                                        i = 50;
                                    }
                                } catch (Exception e) {
                                    // After an exception the outer loop continues, so a failed
                                    // write is retried 100 ms later until the 50 passes are used.
                                    dialog1.cancel();
                                }
                            }
                            dialog1.cancel();
                            // loggingIn still true means the reader never reached its loop, so the
                            // connection is treated as failed.
                            if (loggingIn) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        logout();
                                        loginFailed();
                                    };
                                });
                            }
                        }
        
                    }.start();
                    // --------------
                    // Thread at0
                    new Thread(new Runnable() {
                        public void run() {
                            // The counter cycles 0 to 4 with a 2 s sleep per pass and writes only
                            // at 4. at-0 therefore goes out about every 10 s, first after roughly
                            // 10 s.
                            int slowerAt0Counter = 0;
                            while (running && thisLogin == loginCount) {
                                slowerAt0Counter = slowerAt0Counter % 5;
                                try {
                                    Thread.sleep(2000);
                                    if (running && thisLogin == loginCount && slowerAt0Counter == 4) {
                                        mmOutStream.write(("at-0" + "\r").getBytes());
                                        Log.v(TAG, "Writing at-0");
                                    }
                                } catch (Exception e) {
                                    Log.v(TAG, "Writing at-0 thread throwed exception", e);
                                }
                                slowerAt0Counter++;
                            }
                            Log.v(TAG, "at-0 stopped by running == false");
                        }
                    }).start();
                } catch (Exception e) {
                    // Catches only failures in setting up the threads; connection errors are
                    // reported by the threads themselves.
                    Log.e(TAG, "complete login failed", e);
                    runOnUiThread(new Runnable() {

                        public void run() {
                            loginFailed();
                        }

                    });
                }
            }
        }
    }

    /**
     * Ends a session, and is safe to call while not connected: driveStatus is reset, the threads
     * are stopped and the socket closed. The icon and placeholder texts are restored and the
     * notification is removed. The one-second sleep holds the calling thread.
     */
    private void logout() {
        Log.v(TAG, "start logout");
        driveStatus.resetMmcValues();

        try {
            // Clearing running first lets each thread loop exit on its next check. The second of
            // waiting gives them time to see it before the streams are dropped.
            running = false;
            Thread.sleep(1000);
            // The stream is null when no connection was made, and then only the socket is closed.
            if (mmOutStream != null){
                mmOutStream.write(("at-push=0" + "\r").getBytes());
                mmOutStream.write(("at-logout" + "\r").getBytes());
                mmOutStream = null;
                mmInStream = null;
            }
            // Closing the socket also ends a reader blocked in readLine, through an exception;
            // since running is already false, the reader exits without reporting a loss.
            close();
        } catch (Exception e) {
            // On a failed write the socket is still closed and running is cleared again.
            close();
            running = false;
        }
        // Image
        loginButton = (ImageButton) findViewById(R.id.loginButton);
        loginButton.setImageResource(R.drawable.blutoothiconoff);
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
        mNotificationManager.cancel(HELLO_ID);

        // Resets every reading to its placeholder so no stale values remain on screen.
        setInitText();
    }

    /**
     * Closes only the socket; the field keeps its reference, and login closes it again before
     * reconnecting.
     */
    private void close() {
        Log.v(TAG, "Closing streams and socket (in close())");
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            Log.v(TAG, "Closing socket failed");
        }
    }

    /**
     * Always logs out, then stops text-to-speech if it was created, clears the notification and
     * finishes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        logout();
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
        }
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
        mNotificationManager.cancel(HELLO_ID);
        Toast.makeText(this, "Anwendung beendet", Toast.LENGTH_SHORT).show();
        finish();
    }

    // Menüs -------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mmc_options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Same key that the password thread reads as the literal "password_id".
     */
    private static final String PASSWORD_ID = "password_id";

    // Bluetooth
    BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Assigned on the reader thread in login and closed from the UI thread in close and login.
     */
    BluetoothSocket socket = null;

    InputStream mmInStream = null;

    OutputStream mmOutStream = null;

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;

    private static final int REQUEST_ENABLE_BT = 2;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
        // The chosen address is saved to device_id, where login and onCreate read it. Without a
        // stored password a warning is given, and with autologin on the connection starts at once.
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                // Get the device MAC address
                String address = data.getExtras().getString(
                        DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("device_id", address);
                editor.commit();
                // password check after got device address
                if (prefs.getString(PASSWORD_ID, "").equals("")) {
                    ttstoast("Geben sie ihr Passwort in den Einstellungen ein",
                            "kein Passwort hinterlegt");
                }

                boolean autologinBoolean = prefs.getBoolean("autologin_id",
                        false);
                if (autologinBoolean) {
                    login();
                }
            }
            break;

        // Refusing to enable Bluetooth ends the activity; on success, autologin connects as it
        // would from onResume.
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                boolean autologinBoolean = prefs.getBoolean("autologin_id",
                        false);
                if (autologinBoolean) {
                    login();
                }
            } else {
                // User did not enable Bluetooth or an error occurred
                Log.d(TAG, "BT not enabled");
                Toast
                        .makeText(this, R.string.bt_not_enabled_leaving,
                                Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The settings item opens MmcPreferences; the new values apply in onResume.
        if (item.getItemId() == R.id.settings) {
            Intent i = new Intent(this, MmcPreferences.class);
            startActivity(i);
        } else {
            if (item.getItemId() == R.id.help) {
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.helpdialog);
                dialog.setTitle("Hilfe");
                dialog.setCancelable(true);
                TextView textView1 = (TextView) dialog
                        .findViewById(R.id.TextView01);
                textView1
                        .setText("Gestensteuerung \n"
                                + "Durch zeichnen auf den Bildschirm können sie diese App steuern (sogenannte Gestensteuerung).\n"
                                + "Es sind mehrere Gesten vordefiniert, welche im Folgenden näher erkl" + "ärt werden:\n"
                                + "1. in dem sie ein O zeichnen, blenden sie den modeswitch ein \n"
                                + "2. in dem sie ein H bzw T zeichnen, blenden sie den modeswitch wieder aus\n"
                                + "3. in dem sie ein V bzw. U zeichnen, setzten sie den modeswitch auf Modus 1  \n"
                                + "4. in dem sie ein umgedrehtes V bzw. U zeichnen, setzen sie den modeswitch auf Modus 2 \n"
                                + " \n"
                                + "Die Gesten 3 und 4 sind dazu gedacht, um zwischen den Modi 1 und 2 hin und her zu schalten, w" + "ährend der modeswitch ausgeblendet ist.\n\n"
                                + "Die Modi können in den Einstellungen einzeln konfiguriert werden \n\n"
                                + "Achtung bei mmc Version 1.2! Veränderungen an den Einstellungen werden nicht automatisch übernommen. "
                                + "Um die Einstellungen zu übernehmen m" + "üssen sie einmal zwischen den beiden Modi hin und her schalten. (Denn bei jedem Umschaltvorgang werden alle Einstellungen ans mmc übermittelt) \n"
                                + " \n"
                                + "Falls sie bei der Akkukapazitätsanzeige nicht die Restkapazität, sondern die bereits Verbrauchten Ah anzeigen lassen wollen, setzen sie die \n"
                                + "Akkukapazität in den Einstellungen einfach auf 0 Ah");
                Button button01 = (Button) dialog.findViewById(R.id.Button01);
                button01.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        dialog.cancel();

                    }

                });
                dialog.show();
            }
            // Items other than settings fall through these checks. For every item except exit, the
            // super result is returned after the action has run.
            if (item.getItemId() == R.id.logout) {
                logout();
            }
            if (item.getItemId() == R.id.login) {
                login();
            }
            if (item.getItemId() == R.id.sendSettings) {
            	sendSettingsV13();
            }
            if (item.getItemId() == R.id.exit) {

                logout();

                finish();
            } else {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;

    }

    /**
     * Accepts modes 0 to 3 and logs any other value. Firmware 12 resends the full settings set for
     * that mode through applyV12; firmware 13 switches profile with at-pr. With version still 0 it
     * only reports an error. Returns true only when the profile was sent; each failure is reported
     * here.
     */
    private boolean setProfile(int mode) {
        boolean sent = false;
        if ((mode >= 0) && (mode <= 3)) {
            Log.v(TAG, "setProfile()");
            if (version == 12) {
                String number = Integer.toString(mode);
                sent = applyV12(number);
            } else if (version == 13) {
	            String number = Integer.toString(mode);
	            boolean restoreProfile2 = false;
	            if (prefs.getBoolean("pr2_id", false)) {
	                restoreProfile2 = true;
	            }
	            // The && stops after a failed at-push=0, so at-pr is not sent in that case.
	            if(sendToMmc("at-push=0") && sendToMmc("at-pr=" + number)) {
	
	                // With pr2_id set, profile 2 is selected again right after the chosen one,
	                // using direct "\r" writes with 100 to 150 ms gaps.
	                if (restoreProfile2) {
	                    Log.v(TAG, "restore Profile2");
	                    if (running) {
	                        try {
	                            Thread.sleep(100);
	                            mmOutStream.write(("at-push=0" + "\r").getBytes());
	                            Thread.sleep(150);
	                            mmOutStream.write(("at-pr=2" + "\r").getBytes());
	                            Thread.sleep(100);
	                            mmOutStream.write(("at-push=1" + "\r").getBytes());
	                            sent = true;
	                        } catch (Exception e) {
	                            ttstoast("error", "error");
	                        }
	                    } else {
	                        ttstoast("error", "error");
	                    }
	                } else {
	                    sendToMmc("at-push=1");
	                    sent = true;
	                }
	            } else {
	                ttstoast("Error", "Error");
	                sendToMmc("at-push=1");
	            }
            } else {
                ttstoast("Error", "Error");
            }
        } else {
            Log.e(TAG, "setProfile(" + mode + ") wrong number");
        }
        return sent;

    }
    
    /**
     * Sends every configurable value in one burst, only when connected to firmware 13. Each
     * command is read from preferences, with "" as the default. Writes are 100 ms apart, with 200
     * ms after at-push=0 and before at-push=1.
     */
    private void sendSettingsV13(){
    	if (running && version == 13) {
	    	String cl1_0 = "at-cl1.0=" + prefs.getString("lowcurrent0_id", "") + "\r";
	    	String cl1_1 = "at-cl1.1=" + prefs.getString("lowcurrent1_id", "") + "\r";
	    	String cl2_0 = "at-cl2.0=" + prefs.getString("highcurrent0_id", "") + "\r";
	    	String cl2_1 = "at-cl2.1=" + prefs.getString("highcurrent1_id", "") + "\r";
	    	// The voltage limits get a "0" appended, so a stored "42" is sent as "at-sl1.0=420".
	    	String sl1_0 = "at-sl1.0=" + prefs.getString("vlow0_id", "") + "0\r";
	    	String sl1_1 = "at-sl1.1=" + prefs.getString("vlow1_id", "") + "0\r";
	    	String sl2_0 = "at-sl2.0=" + prefs.getString("vmax0_id", "") + "0\r";
	    	String sl2_1 = "at-sl2.1=" + prefs.getString("vmax1_id", "") + "0\r";
	    	String clt_0 = "at-clt.0=" + prefs.getString("highcurrenttime0_id", "") + "\r";
	    	String clt_1 = "at-clt.1=" + prefs.getString("highcurrenttime1_id", "") + "\r";
	    	String lvl =   "at-lvl="   + prefs.getString("lightvoltage_id", "") + "\r";
	    	String mm =    "at-mm="    + prefs.getString("speedcalib_id", "") + "\r";
	    	// Left empty when pr2_id is off, in which case the later write sends zero bytes.
	    	String pr = "";
	    	if (prefs.getBoolean("pr2_id", false)) {
	            pr =    "at-pr=2\r";
	        }
	    	String pedal = "at-pedal=" + prefs.getString("pedalmode_id", "") + "\r";
	    	String kpc =   "at-kpc="   + prefs.getString("pcurrent_id", "") + "\r";
	    	String kic =   "at-kic="   + prefs.getString("icurrent_id", "") + "\r";
	    	String kps =   "at-kps="   + prefs.getString("pspeed_id", "") + "\r";
	    	String kis =   "at-kis="   + prefs.getString("ispeed_id", "") + "\r";
	
	    	try {
	    		mmOutStream.write(("at-push=0" + "\r").getBytes());
	    		Thread.sleep(200);
	    		mmOutStream.write((cl1_0).getBytes());
	    		Thread.sleep(100);
	    		mmOutStream.write((cl1_1).getBytes());
	    		Thread.sleep(100);
	    		mmOutStream.write((cl2_0).getBytes());
	    		Thread.sleep(100);
	    		mmOutStream.write((cl2_1).getBytes());
	    		Thread.sleep(100);
	    		mmOutStream.write((sl1_0).getBytes());
	    		Thread.sleep(100);
	    		mmOutStream.write((sl1_1).getBytes());
	    		Thread.sleep(100);
	    		mmOutStream.write((sl2_0).getBytes());
	    		Thread.sleep(100);
	    		mmOutStream.write((sl2_1).getBytes());
	    		Thread.sleep(100);
	    		mmOutStream.write((clt_0).getBytes());
	    		Thread.sleep(100);
	    		mmOutStream.write((clt_1).getBytes());
	    		Thread.sleep(100);
	    		mmOutStream.write((lvl).getBytes());
	    		Thread.sleep(100);
	    		mmOutStream.write((pedal).getBytes());
	    		Thread.sleep(100);
	    		mmOutStream.write((mm).getBytes());
	    		Thread.sleep(100);
	    		mmOutStream.write((kpc).getBytes());
	    		Thread.sleep(100);
	    		mmOutStream.write((kic).getBytes());
	    		Thread.sleep(100);
	    		mmOutStream.write((kps).getBytes());
	    		Thread.sleep(100);
	    		mmOutStream.write((kis).getBytes());
	    		Thread.sleep(100);
	    		mmOutStream.write((pr).getBytes());
	    		Thread.sleep(200);
	    		mmOutStream.write(("at-push=1" + "\r").getBytes());
	    		
	    		ttstoast("Die Einstellungen wurden gesendet", "gesendet");
	    	} catch (Exception e) {
	    		ttstoast("error", "error");
	    	}
    	} else {
    		ttstoast("error", "error");
    	}
    }

    /**
     * The mode digit picks the per-mode preference keys, so "0" reads "vmax0_id", "vlow0_id",
     * "lowcurrent0_id" and so on. The controller, pedal, calibration and light keys are shared
     * between modes. Writes are 100 ms apart, wrapped in at-push=0 and at-push=1. Returns true
     * only when every write went out.
     */
    private boolean applyV12(String value) {
        try {
            if (running) {
                // This local prefs shadows the field but reads the same default preferences.
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(this);
                // As in sendSettingsV13, the voltage values get a "0" appended: a stored "42"
                // becomes "at-sl2=420".
                String vmaxsend = "at-sl2=" + prefs.getString("vmax" + value + "_id",
                        "") + "0\r";
                String vlowsend = "at-sl1=" + prefs.getString("vlow" + value + "_id", "")
                        + "0\r";

                String lowcurrentsend = "at-cl1="
                        + prefs.getString("lowcurrent" + value + "_id", "") + "\r";
                String highcurrentsend = "at-cl2="
                        + prefs.getString("highcurrent" + value + "_id", "") + "\r";
                String highcurrenttimesend = "at-clt="
                        + prefs.getString("highcurrenttime" + value + "_id", "") + "\r";

                String pcurrentsend = "at-kpc="
                        + prefs.getString("pcurrent_id", "") + "\r";
                String icurrentsend = "at-kic="
                        + prefs.getString("icurrent_id", "") + "\r";
                String pspeedsend = "at-kps="
                        + prefs.getString("pspeed_id", "") + "\r";
                String ispeedsend = "at-kis="
                        + prefs.getString("ispeed_id", "") + "\r";

                String pedalmodesend = "at-pedal="
                        + prefs.getString("pedalmode_id", "") + "\r";
                String speedcalibsend = "at-mm="
                        + prefs.getString("speedcalib_id", "") + "\r";
                String lightvoltagesend = "at-lvl="
                        + prefs.getString("lightvoltage_id", "") + "\r";

                mmOutStream.write(("at-push=0" + "\r").getBytes());
                Thread.sleep(100);
                mmOutStream.write((vmaxsend).getBytes());
                Thread.sleep(100);
                mmOutStream.write((vlowsend).getBytes());
                Thread.sleep(100);
                mmOutStream.write((speedcalibsend).getBytes());

                Thread.sleep(100);
                mmOutStream.write((highcurrenttimesend).getBytes());
                Thread.sleep(100);
                mmOutStream.write((lowcurrentsend).getBytes());
                Thread.sleep(100);
                mmOutStream.write((highcurrentsend).getBytes());

                Thread.sleep(100);
                mmOutStream.write((pcurrentsend).getBytes());
                Thread.sleep(100);
                mmOutStream.write((icurrentsend).getBytes());
                Thread.sleep(100);
                mmOutStream.write((pspeedsend).getBytes());
                Thread.sleep(100);
                mmOutStream.write((ispeedsend).getBytes());

                Thread.sleep(100);
                mmOutStream.write((lightvoltagesend).getBytes());

                Thread.sleep(100);
                mmOutStream.write((pedalmodesend).getBytes());

                // end of send
                Thread.sleep(100);
                mmOutStream.write(("at-push=1" + "\r").getBytes());
                ttstoast("Die Einstellungen wurden gesendet", "gesendet");
                return true;

            } else {
                ttstoast("Die Einstellungen konnten nicht gesendet werden", "Error");
            }

        } catch (Exception e) {
            ttstoast("Die Einstellungen konnten nicht gesendet werden", "Error");
            Log.v(TAG, "applyall failed", e);
        }
        return false;
    }

    // Text to Speach and toast

    private TextToSpeech mTts;

    SharedPreferences prefs = null;

    /**
     * Runs once mTts has been set up. Success with German sets ttsON and speaks the welcome_id
     * text; missing language data or a failed init shows an explanation dialog instead.
     */
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            int result = mTts.setLanguage(Locale.GERMAN);
            if ((result == TextToSpeech.LANG_MISSING_DATA)||(result == (TextToSpeech.LANG_NOT_SUPPORTED))) {

                // Language data is missing or the language is not supported.
                AlertDialog noSpeechOutputData = new AlertDialog.Builder(this)
                .setTitle("Keine Sprachdateien installiert")
                .setMessage("Auf ihrem Gerät sind keine Sprachdateien für die Sprachausgabe installiert. Bitte laden sie sich Sprachdateien herunter oder deaktivieren sie die Sprachausgabe in den Einstellungen").create(); // Fehlermeldung
                noSpeechOutputData.show();
            } else {
                ttsON = true;
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(this);
                String willkommen = prefs.getString("welcome_id", "");
                tts(willkommen);
            }
        } else {
            // Initialization failed.

            AlertDialog dlg = new AlertDialog.Builder(this)
                    .setTitle("Keine Sprachdateien installiert")
                    .setMessage("Auf ihrem Geräte sind keine Sprachdateien für die Sprachausgabe installiert. Bitte laden sie sich Sprachdateien herunter oder deaktivieren sie die Sprachausgabe in den Einstellungen").create(); // Fehlermeldung
            dlg.show();
            Log.e(TAG, "Could not initialize TextToSpeech.");
        }

    }

    /**
     * mTts exists whenever ttsON is true, because ttsON is set only in onInit of the instance
     * created in onCreate. QUEUE_FLUSH drops anything still queued, so only the newest message is
     * spoken.
     */
    private void tts(String text) {
        boolean ttssettings = prefs.getBoolean("ttssettings_id", false);
        if (ttsON & ttssettings) {
            mTts.speak(text, // Text des TTS
                    TextToSpeech.QUEUE_FLUSH, // Eintrag in die Warteschlange,
                    // ersetzen
                    null); // keine Parameter

        }

    }

    /**
     * The toast is always shown; the spoken text may differ from it and is spoken only under the
     * same conditions as tts.
     */
    private void ttstoast(String tts, String toast) {
        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        boolean ttssettings = prefs.getBoolean("ttssettings_id", false);
        if (ttsON & ttssettings) {
            mTts.speak(tts, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Posted only when autologin is off, under HELLO_ID, so each call replaces the previous
     * notification. The empty intent makes a tap on it open nothing specific.
     */
    protected void statusbar(String bottomtext) {
        boolean autologinBoolean = prefs.getBoolean("autologin_id", false);
        if (!autologinBoolean) {
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
            int icon = R.drawable.app_icon;
            CharSequence tickerText = "Akku Status";
            long when = System.currentTimeMillis();
            Context context = getApplicationContext();
            CharSequence contentTitle = "Akku Status";
            CharSequence contentText = bottomtext;
            Intent notificationIntent = new Intent();
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            Notification notification = new Notification.Builder(context).setSmallIcon(icon)
                    .setTicker(tickerText).setWhen(when).setContentTitle(contentTitle)
                    .setContentText(contentText).setContentIntent(contentIntent).build();
            mNotificationManager.notify(HELLO_ID, notification);
        }

    }

    /**
     * Only the best prediction is used, and only with a score above 3.0. "fast" and "slow" click
     * the profile 1 and profile 0 buttons, "hideboost" and "showboost" hide or show both, and
     * other names do nothing.
     */
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        ArrayList<Prediction> predictions = mLibrary.recognize(gesture);

        // We want at least one prediction
        if ((predictions.size() > 0)
                && (predictions.get(0).score > 3.0)) {
            String action = predictions.get(0).name;
            if ("fast".equals(action)) {
                profil1Button.performClick();
            } else if ("slow".equals(action)) {
                profil0Button.performClick();
            } else if ("hideboost".equals(action)) {
                profil0Button.setVisibility(View.GONE);
                profil1Button.setVisibility(View.GONE);

            } else if ("showboost".equals(action)) {
                profil0Button.setVisibility(View.VISIBLE);
                profil1Button.setVisibility(View.VISIBLE);
            }
        } else {
            ttstoast("Eingabe nicht erkannt", "Eingabe nicht erkannnt");
        }
    }

    /**
     * Lets the user type a raw command. at-push=0 is sent first and the UI thread then waits 500
     * ms before the dialog opens. The socket null check covers only the never-connected case; a
     * failed write is reported but the dialog still opens.
     */
    private void easychat() {
        try {
            if (socket == null) {
                ttstoast("keine Verbindung", "keine Verbindung");
                Log.v(TAG, "socket = null");
                return;
            }
            Log.v(TAG, "write at-push=0");
            mmOutStream.write(("at-push=0" + "\r").getBytes());
        } catch (Exception e1) {
            ttstoast("keine Verbindung", "keine Verbindung");
            Log.v(TAG, "Error at sending at-push=0", e1);
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            Log.v(TAG, "Failed to sleep", e1);
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        alert.setTitle("easychat");
        alert.setView(input);

        alert.setPositiveButton("Senden", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The typed text is trimmed and ended with "\r"; only an exact "at-?" switches on
                // multi-line collection.
                String value = input.getText().toString().trim() + "\r";
                try {
                    if (value.equals("at-?" + "\r")) {
                        inputlogging = true;
                    }
                    mmcDataInput = "";
                    Log.v(TAG, "send " + value);

                    mmOutStream.write((value).getBytes());
                    // Replies are read after fixed waits of 1 s, or 2.6 s in total for at-?. Any
                    // other command shows whatever the reader left in mmcDataInput by then,
                    // normally "mmc: " plus its last line.
                    Thread.sleep(1000);
                    if (value.equals("at-?" + "\r")) {
                        Thread.sleep(1600);
                        alertbuilder("at-?", mmcDataInput);
                        inputlogging = false;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                "\"" + mmcDataInput + "\" wurde empfangen",
                                Toast.LENGTH_LONG).show();
                    }
                    mmOutStream.write(("at-push=1" + "\r").getBytes());
                } catch (Exception e) {
                    inputlogging = false;
                    ttstoast("Es ist ein Fehler aufgetreten", "Error");
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }

        });

        alert.show();
    }

    /**
     * Reapplies the text color preferences to every grouped view and button. A bad value stops at
     * the parse, so no view changes color.
     */
    private void setTextcolor() {
        try {
            red = Integer.parseInt(prefs.getString("textred_id", "255"));
            green = Integer.parseInt(prefs.getString("textgreen_id", "255"));
            blue = Integer.parseInt(prefs.getString("textblue_id", "255"));
            color = Color.rgb(red, green, blue);

            for (int i = 0; i < allTextViews.length; i++) {
                allTextViews[i].setTextColor(color);
            }
            for (int i = 0; i < allMultipleTextViews.length; i++) {
                allMultipleTextViews[i].setTextColor(color);
            }

            for (int i = 0; i < allButtons.length; i++) {
                allButtons[i].setTextColor(color);
            }

        } catch (Exception e1) {
            ttstoast("Fehlerhafter Farbcode", "Fehlerhafter Farbcode");
        }
    }

    /**
     * Each tagged view gets its tag's number times textsize, and buttons get 1.5 times textsize
     * cut to int, so the default 8 gives 12. An invalid preference keeps the previous textsize but
     * still resizes.
     */
    private void setTextsize() {

        // ----------------------------------------------
        try {
            textsize = Integer.parseInt(prefs.getString("textsize_id", "8"));
        } catch (Exception e1) {
            ttstoast("ungueltige Schriftgroesse", "ungueltige Schriftgroesse");
        }
        for (int i2 = 0; i2 < allTextViews.length; i2++) {
            allTextViews[i2]
                    .setTextSize(((ViewAttribut) (allTextViews[i2].getTag()))
                            .getTextsizeMulti()
                            * textsize);
        }
        for (int i2 = 0; i2 < allMultipleTextViews.length; i2++) {
            allMultipleTextViews[i2]
                    .setTextSize(((MultipleTextView) (allMultipleTextViews[i2]
                            .getTag())).getTextsizeMulti()
                            * textsize);
        }
        for (int i2 = 0; i2 < allButtons.length; i2++) {
            allButtons[i2].setTextSize((int) (1.5 * textsize));
        }
    }

    /**
     * Restores each view's placeholder; a two-state button shows the initial text that matches its
     * tag's checked state.
     */
    private void setInitText() {
        for (int i = 0; i < allTextViews.length; i++) {
            allTextViews[i].setText(((ViewAttribut) allTextViews[i].getTag())
                    .getInitText());
        }
        for (int i = 0; i < allMultipleTextViews.length; i++) {
            if (((MultipleTextView) allMultipleTextViews[i].getTag())
                    .isChecked()) {
                allMultipleTextViews[i]
                        .setText(((MultipleTextView) allMultipleTextViews[i]
                                .getTag()).getEnabledInitText());
            } else {
                allMultipleTextViews[i]
                        .setText(((MultipleTextView) allMultipleTextViews[i]
                                .getTag()).getDisabledInitText());
            }

        }
    }

    /**
     * Applies the font to the readings only; buttons keep their default font.
     */
    private void setTfForAllTextViews(Typeface tf) {
        for (int i = 0; i < allTextViews.length; i++) {
            allTextViews[i].setTypeface(tf);
        }
        for (int i = 0; i < allMultipleTextViews.length; i++) {
            allMultipleTextViews[i].setTypeface(tf);
        }
    }

    /**
     * Does nothing when tf is null.
     */
    private void setTfForAllButtons(Typeface tf) {

        if(tf != null){
            for (int i = 0; i < allButtons.length; i++) {
                allButtons[i].setTypeface(tf);
            }
        }
    }

    private void setGravityForAllTextViews() {
        for (int i = 0; i < allTextViews.length; i++) {
            allTextViews[i].setGravity(Gravity.CENTER);
        }
    }

    public class LocListener implements LocationListener {

        /**
         * Converts the fix's m/s to km/h (5 m/s gives 18), rounds it and stores it in driveStatus.
         * The altitude is shown in whole meters. Updates arrive on the main thread that requested
         * them in onResume, so the views are changed directly.
         */
        public void onLocationChanged(Location location) {
            float cSpeed = location.getSpeed();
            cSpeed = (float) (cSpeed * 3.6);
            int iSpeed = Math.round(cSpeed);
            driveStatus.setGpsSpeed(iSpeed);
            speedTextView.setText(iSpeed + "km/h");
            height.setText(Math.round(location.getAltitude()) + "m");
        }

        /**
         * Turning GPS off while updates are registered opens the dialog built in onCreate.
         */
        public void onProviderDisabled(String provider) {
            gpsdialog.show();
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }

    private LocListener locListener = new LocListener();

    private LocationManager locationManager;

    private Dialog gpsdialog;

    /**
     * Applies the background only when its checkbox is set; each channel defaults to 255. The
     * color is built first, and applied only if no channel exceeds 255; otherwise an error is
     * reported.
     */
    private void setBackroundcolor() {
        LinearLayout linearall = (LinearLayout) findViewById(R.id.linearall);
        boolean backroundColorCheckbox = prefs.getBoolean(
                "backroundColorCheckbox_id", false);
        if (backroundColorCheckbox) {
            try {
                redbackround = Integer.parseInt(prefs.getString(
                        "backroundred_id", "255"));
                greenbackround = Integer.parseInt(prefs.getString(
                        "backroundgreen_id", "255"));
                bluebackround = Integer.parseInt(prefs.getString(
                        "backroundblue_id", "255"));
                alphabackround = Integer.parseInt(prefs.getString(
                        "backroundalpha_id", "255"));
                backroundColor = Color.argb(alphabackround, redbackround,
                        greenbackround, bluebackround);
                if ((redbackround <= 255) && (greenbackround <= 255)
                        && (bluebackround <= 255) && (alphabackround <= 255)) {
                    linearall.setBackgroundColor(backroundColor);
                } else {
                    ttstoast("Fehlerhafter Farbcode", "Fehlerhafter Farbcode");
                }
            } catch (Exception e1) {
                ttstoast("Fehlerhafter Farbcode", "Fehlerhafter Farbcode");
            }
        }
    }

    private boolean getGpsStatus() {
        return locationManager.isProviderEnabled(
                LocationManager.GPS_PROVIDER);
    }
}
