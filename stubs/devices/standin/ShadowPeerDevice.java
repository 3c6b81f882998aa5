// Robolectric shadow of BluetoothDevice standing in for the radio link: each RFCOMM socket is new
// and goes to the stand-in registered for the device's address, whose name the device reports.
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Implements(BluetoothDevice.class)
public class ShadowPeerDevice extends ShadowBluetoothDevice {
    static final Map<String, BtPeer> PEERS = new ConcurrentHashMap<>();

    @RealObject private BluetoothDevice mDevice;

    @Implementation
    protected String getName() {
        BtPeer peer = PEERS.get(mDevice.getAddress());
        return (peer != null) ? peer.getName() : super.getName();
    }

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        BtPeer peer = PEERS.get(mDevice.getAddress());
        if ((peer == null) || !peer.accepts(uuid)) {
            // A closed socket throws its connect exception from connect()
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            shadow.setConnectException(new IOException("no service " + uuid + " at " + mDevice.getAddress()));
            socket.close();
        } else {
            peer.link(socket);
        }
        return socket;
    }
}
