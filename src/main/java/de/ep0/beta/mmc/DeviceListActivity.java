/*
 * Device picker that TestActivity opens for a result. It lists the bonded devices of the default
 * Bluetooth adapter and, after a click on scan, the devices that discovery finds. A tap on a row
 * returns that device's address as EXTRA_DEVICE_ADDRESS; back returns RESULT_CANCELED.
 */
package de.ep0.beta.mmc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

public class DeviceListActivity extends Activity {

    /**
     * Key of the result extra under which the chosen address is returned to the caller.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * Set in onCreate after the receiver is registered; onDestroy checks it for null before
     * cancelling discovery, while doDiscovery and the click listener use it directly.
     */
    private BluetoothAdapter mBtAdapter;

    /**
     * Rows for devices found by discovery; the receiver appends to it and reads its count when
     * discovery ends, and it is never cleared while the picker is open.
     */
    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // Back ends the picker without a device.
        setResult(Activity.RESULT_CANCELED);

        // The button hides itself after one press, so discovery is started from it once per
        // picker; doDiscovery restarts any discovery already running.
        findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
                v.setVisibility(View.GONE);
            }
        });

        // Both lists use the same row layout and the same click listener, so a row from either
        // list yields an address the same way.
        ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this,
                R.layout.device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        // Both actions go to one receiver, which tells them apart by the intent's action;
        // registering here pairs with the unregister in onDestroy.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Each bonded device becomes a row of name, newline and address; the newline is what the
        // click listener requires before it cuts out an address.
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pairedDevices) {
                pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            // With no bonded devices a single placeholder row without a newline is shown, so a
            // click on it is ignored.
            pairedDevicesArrayAdapter.add(getResources().getText(R.string.none_paired).toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops a scan that is still running when the picker closes without a
        // choice.
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        unregisterReceiver(mReceiver);
    }

    private void doDiscovery() {
        // The title stays on scanning until ACTION_DISCOVERY_FINISHED arrives and the receiver
        // sets it back.
        setTitle(R.string.scanning);
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        // A discovery already running is cancelled first, so startDiscovery begins a fresh one.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();
    }

    /**
     * The address is the last 17 characters of a row; rows without one (the "none" texts) are
     * ignored.
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            String info = ((TextView) v).getText().toString();
            if (!info.contains("\n")) {
                return;
            }
            // Cancelling here stops the scan as soon as a choice is made rather than only in
            // onDestroy.
            mBtAdapter.cancelDiscovery();
            Intent intent = new Intent();
            // This relies on the 17-character colon form of a Bluetooth address, six hex pairs and
            // five colons; for a row of "MMC", a newline and such an address, the length is 21 and
            // 21 minus 17 gives index 4, just after the newline.
            intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Adds each device that discovery finds; when discovery ends without
     * one, none_found is listed.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A device without a name gives a row starting with the text null, as string
                // concatenation prints it; the address part is unaffected, so the row can still be
                // picked.
                mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setTitle(R.string.select_device);
                // The count includes every row added since the picker opened, so a second scan
                // after earlier finds adds no none_found row; that row has no newline and cannot
                // be picked.
                if (mNewDevicesArrayAdapter.getCount() == 0) {
                    mNewDevicesArrayAdapter.add(getResources().getText(R.string.none_found).toString());
                }
            }
        }
    };
}
