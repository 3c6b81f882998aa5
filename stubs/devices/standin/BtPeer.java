// Base of the Bluetooth device stand-ins (camera controller, auto guider, sky map): answers what
// the app writes over a Robolectric Bluetooth socket, from one thread per link.
package standin;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BtPeer {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String mName;
    private final String mAddress;
    private final UUID mUuid;
    private volatile boolean mOn = true;
    private final List<String> mReceived = new CopyOnWriteArrayList<>();
    private final Queue<String> mOutgoing = new ConcurrentLinkedQueue<>();

    protected BtPeer(String name, String address, UUID uuid) {
        mName = name;
        mAddress = address;
        mUuid = uuid;
    }

    public String getName() { return mName; }
    public String getAddress() { return mAddress; }

    /** Everything the app wrote, one entry per read. */
    public List<String> getReceived() { return mReceived; }

    /** Switched off, the device breaks its link and refuses new ones. */
    public void setOn(boolean on) { mOn = on; }

    boolean accepts(UUID uuid) { return mOn && mUuid.equals(uuid); }

    /** Sends a message to the app once it has read the previous one, so each read holds one. */
    public void send(String msg) { mOutgoing.add(msg); }

    /** The messages in what one read got: writes that came close together arrive as one. */
    protected String[] split(String read) { return new String[] {read}; }

    /** Answers one message from the app (through send). */
    protected abstract void answer(String msg);

    void link(final BluetoothSocket socket) {
        Thread t = new Thread(() -> run(socket), "standin-" + mName);
        t.setDaemon(true);
        t.start();
    }

    private void run(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        PipedInputStream fromApp = shadow.getOutputStreamSink();
        PipedOutputStream toApp = shadow.getInputStreamFeeder();
        byte[] buf = new byte[1024];
        boolean wasConnected = false;
        try {
            // Ends when switched off or when the app closes its socket
            while (mOn) {
                boolean connected = socket.isConnected();
                if (connected) wasConnected = true;
                else if (wasConnected) break;
                if (fromApp.available() > 0) {
                    for (String msg : split(new String(buf, 0, fromApp.read(buf)))) {
                        mReceived.add(msg);
                        answer(msg);
                    }
                }
                if (connected && !mOutgoing.isEmpty() && (socket.getInputStream().available() == 0)) {
                    toApp.write(mOutgoing.poll().getBytes());
                    toApp.flush();
                }
                Thread.sleep(10);
            }
        } catch (IOException | InterruptedException e) {
            System.err.println(mName + ": link ended: " + e);
        }
        mOutgoing.clear();
        try {
            // The app's read then ends
            toApp.close();
            socket.close();
        } catch (IOException e) {
            System.err.println(mName + ": " + e);
        }
    }
}
