// Puts the device stand-ins (camera controller, auto guider, sky map) in place as paired Bluetooth
// devices under Robolectric: adapter on, Bluetooth permissions granted. Tests and the start call it.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashSet;
import java.util.Set;

public class Peers {
    public final CameraController controller =
            new CameraController("Camera Controller", "00:11:22:33:44:01", "1.2.0");
    public final AutoGuider guider = new AutoGuider("Auto Guider", "00:11:22:33:44:02");
    public final SkyMap skyMap = new SkyMap("Sky Map", "00:11:22:33:44:03");

    public static Peers install(Application app) {
        // Bluetooth permissions and bonding are granted outright here, with no user prompt or
        // pairing exchange, unlike a real Android device, where a peer only becomes bonded after
        // pairing.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Peers peers = new Peers();
        ShadowPeerDevice.PEERS.clear();
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (BtPeer peer : new BtPeer[] {peers.controller, peers.guider, peers.skyMap}) {
            ShadowPeerDevice.PEERS.put(peer.getAddress(), peer);
            BluetoothDevice device = adapter.getRemoteDevice(peer.getAddress());
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        return peers;
    }
}
