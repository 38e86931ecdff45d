/*
 * Stand-in for a Bluetooth RFCOMM socket under Robolectric: connect() joins its streams to the
 * MmcStandIn registered at the device's address, and fails when none is there, as an unreachable
 * device does. Registered in robolectric.properties.
 */
package de.ep0.beta.mmc.stubs;

import android.bluetooth.BluetoothSocket;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class ShadowMmcBluetoothSocket extends ShadowBluetoothSocket {

    String address;
    private MmcStandIn.Link link;

    @Implementation
    @Override
    protected void connect() throws IOException {
        MmcStandIn mmc = MmcStandIn.at(address);
        if (mmc == null) {
            throw new IOException("no device answers at " + address);
        }
        link = mmc.connect();
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return link.appInput();
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return link.appOutput();
    }

    @Implementation
    @Override
    protected void close() {
        if (link != null) {
            link.close();
        }
    }
}
