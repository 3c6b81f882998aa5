// Stand-in for the auto guider: keeps named logs of guide rows "t,raOffset,raCorr,decOffset,decCorr"
// (one row per second while logging, from a fixed function of t) and answers START_LOG, STOP_LOG,
// RMV_LOG, LOG_SIZE, GET_LOG (chunks, each after an ACK, the last ending in NUL) and CANCEL_LOG.
package standin;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AutoGuider extends BtPeer {
    public static final UUID GUIDER_UUID = UUID.fromString("94f39d29-7d6d-437d-973b-fba39e49d4ee");
    private static final int CHUNK = 512;

    private final Map<String, List<String>> mLogs = new ConcurrentHashMap<>();
    private String mLogging = null;
    private long mLogStart;
    private String mAsked = null;
    private final Queue<String> mChunks = new LinkedList<>();

    public AutoGuider(String name, String address) {
        super(name, address, GUIDER_UUID);
    }

    /** The rows of a log, null if there is none. */
    public synchronized List<String> getLog(String name) {
        catchUp();
        return mLogs.get(name);
    }

    // Adds the rows due since logging started: one at once, then one a second
    private void catchUp() {
        if (mLogging == null) return;
        List<String> rows = mLogs.get(mLogging);
        long due = (System.currentTimeMillis() - mLogStart) / 1000 + 1;
        while (rows.size() < due) {
            double t = rows.size();
            double ra = 0.8 * Math.sin(t / 3);
            double dec = 0.5 * Math.cos(t / 4);
            rows.add(String.format(Locale.US, "%d,%.3f,%.3f,%.3f,%.3f", rows.size(), ra, -ra / 2, dec, -dec / 2));
        }
    }

    @Override
    protected synchronized void answer(String msg) {
        catchUp();
        String[] cmd = msg.split(" ", 2);
        String arg = (cmd.length > 1) ? cmd[1].trim() : null;
        switch (cmd[0].trim()) {
        case "START_LOG":
            if (mLogging != null) { send("NAK:already logging"); break; }
            mLogs.put(arg, new ArrayList<String>());
            mLogging = arg;
            mLogStart = System.currentTimeMillis();
            catchUp();
            send("ACK");
            break;
        case "STOP_LOG":
            if (mLogging == null) { send("NAK:logging not started"); break; }
            mLogging = null;
            send("ACK");
            break;
        case "RMV_LOG":
            send((mLogs.remove(arg) != null) ? "ACK" : "NAK:no log file");
            break;
        case "LOG_SIZE":
            mAsked = arg;
            send(mLogs.containsKey(arg) ? String.valueOf(mLogs.get(arg).size()) : "NAK:no log file");
            break;
        case "GET_LOG":
            if (!mLogs.containsKey(mAsked)) { send("NAK:no log file"); break; }
            StringBuilder text = new StringBuilder();
            for (String row : mLogs.get(mAsked)) text.append(row).append('\n');
            text.append('\0');
            mChunks.clear();
            for (int i = 0; i < text.length(); i += CHUNK) {
                mChunks.add(text.substring(i, Math.min(text.length(), i + CHUNK)));
            }
            send(mChunks.poll());
            break;
        case "ACK":
            if (!mChunks.isEmpty()) send(mChunks.poll());
            break;
        case "CANCEL_LOG":
            mChunks.clear();
            break;
        default:
            send("NAK:invalid command");
            break;
        }
    }
}
