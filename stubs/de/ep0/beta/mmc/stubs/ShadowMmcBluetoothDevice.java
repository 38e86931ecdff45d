/*
 * Stand-in for the Bluetooth stack's RFCOMM sockets under Robolectric, which has none: the hidden
 * createRfcommSocket and createInsecureRfcommSocket that TestActivity reaches by reflection give a
 * socket bound to this device's address. Registered in robolectric.properties.
 */
package de.ep0.beta.mmc.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowMmcBluetoothDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createRfcommSocket(int channel) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ((ShadowMmcBluetoothSocket) Shadow.extract(socket)).address = device.getAddress();
        return socket;
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocket(int channel) {
        return createRfcommSocket(channel);
    }
}
