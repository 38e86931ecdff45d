/*
 * The start: stands in for a phone running the app. Under Robolectric it opens TestActivity
 * through the launcher intent, with Bluetooth on, one MmcStandIn paired and a second one in range,
 * then reads user actions from standard input and prints the screen after each (see README). When
 * the app starts a discovery, it finds the stand-ins that are not paired, as the phone does.
 */
package de.ep0.beta.mmc.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import de.ep0.beta.mmc.R;
import de.ep0.beta.mmc.TestActivity;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MmcStart {
    static final String ADDRESS = "00:12:6F:00:00:01";
    static final String ADDRESS_2 = "00:12:6F:00:00:02";
    private static final String[] ADDRESSES = {ADDRESS, ADDRESS_2};

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(MmcStart.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final List<MmcStandIn> mmcs = new ArrayList<>();
    private final List<android.bluetooth.BluetoothDevice> devices = new ArrayList<>();
    private ActivityController<TestActivity> main;
    private ActivityController<? extends Activity> child;
    private Intent childIntent;
    private final int[] printed = new int[ADDRESSES.length];

    @Test
    public void run() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        for (String address : ADDRESSES) {
            MmcStandIn mmc = new MmcStandIn(System.getProperty("mmc.password", "geheim"),
                    Integer.getInteger("mmc.firmware", 13));
            MmcStandIn.register(address, mmc);
            mmcs.add(mmc);
            android.bluetooth.BluetoothDevice device = adapter.getRemoteDevice(address);
            shadowOf(device).setName("MMC");
            devices.add(device);
        }
        shadowOf(adapter).setBondedDevices(Collections.singleton(devices.get(0)));
        Context context = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(TestActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        follow();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] action = (line.trim() + " ").split(" ", 2);
            String arg = action[1].trim();
            try {
                act(action[0], arg);
                discover();
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            idle(300);
            follow();
        }
        main.pause().stop().destroy();
    }

    private void act(String action, String arg) throws Exception {
        Activity activity = current();
        Dialog dialog = openDialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        if (action.equals("click") && activity instanceof PreferenceActivity) {
            ListView list = ((PreferenceActivity) activity).getListView();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (arg.equals(((android.preference.Preference) list.getAdapter().getItem(i)).getKey())) {
                    list.performItemClick(null, i, i);
                }
            }
        } else if (action.equals("click")) {
            root.findViewById(id(arg)).performClick();
        } else if (action.equals("longclick")) {
            root.findViewById(id(arg)).performLongClick();
        } else if (action.equals("menu")) {
            shadowOf(activity).clickMenuItem(id(arg));
        } else if (action.equals("type")) {
            views(root, EditText.class).get(0).setText(arg);
        } else if (action.equals("button")) {
            views(root, android.widget.Button.class).get(Integer.parseInt(arg) - 1).performClick();
        } else if (action.equals("pick")) {
            int row = Integer.parseInt(arg) - 1;
            for (ListView list : views(root, ListView.class)) {
                if (row < list.getCount()) {
                    list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
                    break;
                }
                row -= list.getCount();
            }
        } else if (action.equals("back")) {
            if (dialog != null) {
                dialog.cancel();
            } else {
                activity.onBackPressed();
            }
        } else if (action.equals("wait")) {
            idle((long) (Double.parseDouble(arg) * 1000));
        } else {
            System.out.println("! unknown action " + action);
        }
    }

    /** The phone's part of a discovery the app started: stand-ins not paired are found, then it ends. */
    private void discover() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!adapter.isDiscovering()) {
            return;
        }
        Context context = RuntimeEnvironment.getApplication();
        for (android.bluetooth.BluetoothDevice device : devices) {
            if (!adapter.getBondedDevices().contains(device)) {
                context.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_FOUND)
                        .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, device));
            }
        }
        adapter.cancelDiscovery();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    /** Opens what the app started and returns to the main screen when it finishes. */
    private void follow() {
        // Robolectric only records the intents passed to startActivity and launches nothing, and
        // it does not return a finished activity's result the way Android does through
        // onActivityResult. So this builds the started activity itself and hands the result code
        // and intent to the main screen.
        if (child != null && child.get().isFinishing()) {
            ShadowActivity shadow = shadowOf(child.get());
            child.pause().stop().destroy();
            child = null;
            shadowOf(main.get()).receiveResult(childIntent, shadow.getResultCode(), shadow.getResultIntent());
            main.resume();
            idle(300);
        }
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        if (child == null && started != null && started.getComponent() != null) {
            childIntent = started;
            main.pause();
            try {
                child = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started).setup();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        print();
    }

    private Activity current() {
        return child != null ? child.get() : main.get();
    }

    private Dialog openDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private void print() {
        Activity activity = current();
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finished)" : "") + "\n");
        if (activity instanceof PreferenceActivity) {
            Adapter adapter = ((PreferenceActivity) activity).getListView().getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                android.preference.Preference p = (android.preference.Preference) adapter.getItem(i);
                out.append(p.getKey() == null ? "-- " + p.getTitle() : "  " + p.getKey() + " = "
                        + p.getSharedPreferences().getAll().get(p.getKey())).append('\n');
            }
        } else {
            describe(activity.getWindow().getDecorView(), out);
        }
        Dialog dialog = openDialog();
        if (dialog != null) {
            CharSequence title = ((ShadowDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getTitle();
            out.append("dialog: ").append(title).append('\n');
            if (dialog instanceof android.app.AlertDialog) {
                out.append("  ").append(shadowOf((android.app.AlertDialog) dialog).getMessage()).append('\n');
            }
            describe(dialog.getWindow().getDecorView(), out);
        }
        out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            out.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        for (int m = 0; m < mmcs.size(); m++) {
            List<String> received = mmcs.get(m).received;
            synchronized (received) {
                for (; printed[m] < received.size(); printed[m]++) {
                    out.append(m == 0 ? "mmc received: " : "mmc 2 received: ")
                            .append(received.get(printed[m])).append('\n');
                }
            }
        }
        System.out.print(out);
        System.out.flush();
    }

    private void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID && (view.getId() >>> 24) == 0x7f) {
            out.append("  ").append(view.getResources().getResourceEntryName(view.getId())).append(": ");
            if (view instanceof TextView) {
                out.append(((TextView) view).getText());
            } else if (view instanceof ImageView) {
                Drawable d = ((ImageView) view).getDrawable();
                out.append(d == null ? "" : view.getResources().getResourceEntryName(shadowOf(d).getCreatedFromResId()));
            } else if (view instanceof AbsListView) {
                Adapter adapter = ((AbsListView) view).getAdapter();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    out.append("[").append(String.valueOf(adapter.getItem(i)).replace('\n', ' ')).append("] ");
                }
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup && !(view instanceof AbsListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private static int id(String name) throws Exception {
        return R.id.class.getField(name).getInt(null);
    }

    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
