// Stand-in for the FlashAir Wi-Fi SD card: an HTTP server on 127.0.0.1 serving a folder the way the
// card's CGI does: command.cgi?op=100&DIR=<dir> listings, files by path, and thumbnail.cgi?<path>,
// which here returns the image scaled down to 160 px wide with ImageIO (404 if not an image).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import javax.imageio.ImageIO;

public class FlashAirCard {
    private static final int THUMB_WIDTH = 160;
    private HttpServer mServer;
    private File mRoot;

    /** Serves root as the card's contents; returns the base URL and sets "flashair.url" to it. */
    public String start(File root) throws IOException {
        mRoot = root.getCanonicalFile();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        String url = "http://127.0.0.1:" + mServer.getAddress().getPort();
        System.setProperty("flashair.url", url);
        return url;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        byte[] body = null;
        // Only op=100 is answered here and any other op gets 404, whereas the FlashAir card's
        // command.cgi also answers other ops, such as 101 for a file count.
        if(path.equals("/command.cgi")) {
            String dir = null;
            boolean list = false;
            for(String p : query == null ? new String[0] : query.split("&")) {
                String[] kv = p.split("=", 2);
                if(kv.length == 2 && kv[0].equals("op")) list = kv[1].equals("100");
                if(kv.length == 2 && kv[0].equals("DIR")) dir = URLDecoder.decode(kv[1], "UTF-8");
            }
            if(list && dir != null) body = listing(dir);
        } else if(path.equals("/thumbnail.cgi")) {
            File f = query == null ? null : file(URLDecoder.decode(query, "UTF-8"));
            if(f != null && f.isFile()) body = thumbnail(f);
        } else {
            File f = file(path);
            if(f != null && f.isFile()) body = Files.readAllBytes(f.toPath());
        }
        if(body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, body.length);
            try(OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    /** The file at a card path, or null when the path leaves the served folder. */
    private File file(String path) throws IOException {
        File f = new File(mRoot, path).getCanonicalFile();
        return f.toPath().startsWith(mRoot.toPath()) ? f : null;
    }

    private byte[] listing(String dir) throws IOException {
        File d = file(dir);
        File[] children = d == null ? null : d.listFiles();
        if(children == null) return null;
        Arrays.sort(children);
        StringBuilder sb = new StringBuilder("WLANSD_FILELIST\r\n");
        Calendar c = Calendar.getInstance();
        for(File f : children) {
            c.setTimeInMillis(f.lastModified());
            int date = ((c.get(Calendar.YEAR) - 1980) << 9) | ((c.get(Calendar.MONTH) + 1) << 5)
                    | c.get(Calendar.DAY_OF_MONTH);
            int time = (c.get(Calendar.HOUR_OF_DAY) << 11) | (c.get(Calendar.MINUTE) << 5)
                    | (c.get(Calendar.SECOND) / 2);
            sb.append(dir).append(',').append(f.getName()).append(',')
                    .append(f.isDirectory() ? 0 : f.length()).append(',')
                    .append(f.isDirectory() ? 0x10 : 0x20).append(',')
                    .append(date).append(',').append(time).append("\r\n");
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The FlashAir card returns the Exif thumbnail embedded in the JPEG. This stub draws a fresh
     * scaled copy instead, so a JPEG without an embedded thumbnail still gets one here.
     */
    private byte[] thumbnail(File f) throws IOException {
        BufferedImage src = ImageIO.read(f);
        if(src == null) return null;
        int h = Math.max(1, src.getHeight() * THUMB_WIDTH / src.getWidth());
        BufferedImage thumb = new BufferedImage(THUMB_WIDTH, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.drawImage(src, 0, 0, THUMB_WIDTH, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", out);
        return out.toByteArray();
    }
}
