/*
 * Exercises BTCameraRemoteService directly against the Bluetooth peers installed by Peers, with no
 * activity. Every message the service posts to mHandler is flattened into mTrace as "what:value",
 * so each test can check the exact order of state changes, device name, echoes, reads and toasts.
 * waitFor idles the main looper between polls because the handler runs there, and tearDown stops
 * the service after each test.
 */
package com.jalrira.btcameracontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BtPeer;
import standin.Peers;

@RunWith(RobolectricTestRunner.class)
public class BTCameraRemoteServiceTest {
    // Each Handler message as "what:arg1" (state), "what:text" (read, write, name, toast)
    private final List<String> mTrace = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String v;
            switch (msg.what) {
            case BTCameraRemoteService.MESSAGE_STATE_CHANGE: v = String.valueOf(msg.arg1); break;
            // A read message carries a buffer whose first arg1 bytes hold the data, so only those
            // are decoded; a write carries exactly the bytes sent.
            case BTCameraRemoteService.MESSAGE_READ: v = new String((byte[]) msg.obj, 0, msg.arg1); break;
            case BTCameraRemoteService.MESSAGE_WRITE: v = new String((byte[]) msg.obj); break;
            case BTCameraRemoteService.MESSAGE_DEVICE_NAME: v = msg.getData().getString("device_name"); break;
            // Any other message is taken as a toast, with its text under "toast".
            default: v = msg.getData().getString("toast"); break;
            }
            mTrace.add(msg.what + ":" + v);
        }
    };
    private Application mApp;
    private Peers mPeers;
    private BTCameraRemoteService mService;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mPeers = Peers.install(mApp);
        mService = new BTCameraRemoteService(mApp, mHandler, BtPeer.SPP_UUID);
    }

    @After
    public void tearDown() {
        mService.stop();
    }

    private void connectController() {
        mService.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mPeers.controller.getAddress()));
    }

    private void waitFor(String entry) throws InterruptedException {
        // At most 300 rounds of idle plus 10 ms sleep, about 3 s, before the assertion prints the
        // trace collected so far.
        for (int i = 0; (i < 300) && !mTrace.contains(entry); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(mTrace + " lacks " + entry, mTrace.contains(entry));
    }

    @Test
    public void connectsWritesReadsAndStops() throws Exception {
        connectController();
        // State 3 is the one getState() reports as STATE_CONNECTED, as the next line checks.
        waitFor("1:3");
        assertEquals(BTCameraRemoteService.STATE_CONNECTED, mService.getState());
        mService.write("p".getBytes());
        // Sending "p" brings back "p?Camera Controller" from the peer.
        waitFor("2:p?Camera Controller");
        mService.stop();
        // The ended link must not be reported as lost
        Thread.sleep(300);
        // The idle after the sleep delivers any late message, so a loss report posted by mistake
        // would show in the tail of the trace.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("1:2", "4:Camera Controller", "1:3"), mTrace.subList(0, 3));
        // The write's echo and the reply may come in either order
        assertTrue(mTrace.subList(3, 5).containsAll(Arrays.asList("3:p", "2:p?Camera Controller")));
        // Only the stop's state change, "1:0", may follow the echo and the reply.
        assertEquals(Arrays.asList("1:0"), mTrace.subList(5, mTrace.size()));
        assertEquals(Arrays.asList("p"), mPeers.controller.getReceived());
    }

    @Test
    public void refusedConnectToastsAndListens() throws Exception {
        // With the peer off the connect fails: the trace goes from state 2, through the
        // can_not_connect toast, to state 1, which is STATE_LISTEN as asserted below.
        mPeers.controller.setOn(false);
        connectController();
        waitFor("1:1");
        assertEquals(Arrays.asList("1:2", "5:" + mApp.getString(R.string.can_not_connect), "1:1"), mTrace);
        assertEquals(BTCameraRemoteService.STATE_LISTEN, mService.getState());
    }

    @Test
    public void brokenLinkToastsAndListens() throws Exception {
        connectController();
        waitFor("1:3");
        // Dropping the peer after connecting must end with the connection_lost toast and then the
        // return to state 1.
        mPeers.controller.setOn(false);
        waitFor("1:1");
        assertEquals(Arrays.asList("5:" + mApp.getString(R.string.connection_lost), "1:1"),
                mTrace.subList(mTrace.size() - 2, mTrace.size()));
    }
}
