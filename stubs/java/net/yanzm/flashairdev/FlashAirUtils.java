// Stand-in for the FlashAir helper library's FlashAirUtils (net.yanzm.flashairdev): lists a folder
// through the card's command.cgi (op=100) and builds file and thumbnail.cgi URLs. The card's base
// URL is the system property "flashair.url" (default: the card's own address, http://flashair).
package net.yanzm.flashairdev;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FlashAirUtils {
    private static final String LOG_TAG = FlashAirUtils.class.getSimpleName();
    private static final String LIST_HEADER = "WLANSD_FILELIST";

    private static String getBaseUrl() {
        return System.getProperty("flashair.url", "http://flashair");
    }

    /**
     * Entries of a card folder such as "/DCIM", or null when the card cannot be reached or its
     * answer is not a listing. Each line is "dir,name,size,attribute,date,time".
     */
    public static List<FlashAirFileInfo> getFileList(String dir) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(getBaseUrl() + "/command.cgi?op=100&DIR=" + URLEncoder.encode(dir, "UTF-8"));
            con = (HttpURLConnection) url.openConnection();
            if(con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(LOG_TAG, "List failed: " + con.getResponseCode());
                return null;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            try {
                if(!LIST_HEADER.equals(br.readLine())) return null;
                List<FlashAirFileInfo> list = new ArrayList<FlashAirFileInfo>();
                String line;
                while((line = br.readLine()) != null) {
                    String[] f = line.split(",");
                    if(f.length != 6) continue;
                    list.add(new FlashAirFileInfo(f[0], f[1], f[2], Integer.parseInt(f[3]),
                            Integer.parseInt(f[4]), Integer.parseInt(f[5])));
                }
                return list;
            } finally {
                br.close();
            }
        } catch (IOException | NumberFormatException e) {
            Log.w(LOG_TAG, "List failed: " + e);
            return null;
        } finally {
            if(con != null) con.disconnect();
        }
    }

    /** e.g. "/DCIM/100ABC" and "IMG_0001.JPG" give "<base>/DCIM/100ABC/IMG_0001.JPG". */
    public static String getFileUrl(String dir, String name) {
        return getBaseUrl() + dir + "/" + name;
    }

    public static String getThumbnailUrl(String dir, String name) {
        return getBaseUrl() + "/thumbnail.cgi?" + dir + "/" + name;
    }
}
