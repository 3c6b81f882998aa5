/*
 * Opens DeviceListActivity with the Peers devices installed as paired, checks the list, runs a
 * scan that finds one more device, and picks a row. The paired peers give three rows, and a
 * found-device broadcast adds a fourth once the main looper delivers it. Clicking row 1 must
 * finish the activity with RESULT_OK and the guider's address in the result extra.
 */
package com.jalrira.btcameracontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Peers;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    @Test
    public void listsPairedAndFoundDevicesAndReturnsThePickedAddress() {
        Peers peers = Peers.install(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.device_list);
        assertEquals(3, list.getCount());

        activity.findViewById(R.id.button_scan).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // An address that is not among the peers, so it counts as a newly found device.
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, list.getCount());

        shadowOf(list).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(peers.guider.getAddress(),
                shadowOf(activity).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        assertTrue(activity.isFinishing());
    }
}
