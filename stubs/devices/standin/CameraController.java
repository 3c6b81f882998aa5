// Stand-in for the camera remote controller: answers "a0".."a3" (accepted "a<s>000", refused
// "a<s>002" or no answer), "p" and "v"; keeps "b<n>"; sends its own "c0".."c2" and "e?001".
package standin;

public class CameraController extends BtPeer {
    public static final int ACCEPT = 0;
    public static final int REFUSE = 1;
    public static final int SILENT = 2;

    private final String mVersion;
    private volatile int mMode = ACCEPT;
    private volatile int mBrightness = -1;

    public CameraController(String name, String address, String version) {
        super(name, address, SPP_UUID);
        mVersion = version;
    }

    /** How "a" commands are answered: ACCEPT, REFUSE or SILENT. */
    public void setMode(int mode) { mMode = mode; }

    /** The last "b" value received, -1 before any. */
    public int getBrightness() { return mBrightness; }

    /** The controller's own buttons: '0' idle, '1' focus, '2' shoot. */
    public void press(char status) { send("c" + status); }

    /** Reports that its switch is off. */
    public void reportSwitchOff() { send("e?001"); }

    @Override
    protected String[] split(String read) {
        // Each command starts with its letter
        return read.split("(?=[abpv])");
    }

    @Override
    protected void answer(String msg) {
        switch (msg.charAt(0)) {
        case 'a':
            if (mMode != SILENT) send("a" + msg.charAt(1) + ((mMode == REFUSE) ? "002" : "000"));
            break;
        case 'p':
            send("p?" + getName());
            break;
        case 'v':
            send("v?" + mVersion);
            break;
        case 'b':
            mBrightness = Integer.parseInt(msg.substring(1));
            break;
        }
    }
}
