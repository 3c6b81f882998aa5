// Stands in for the parts of an Android device that the app meets outside its own code: the
// paired Bluetooth peers, a mounted SD card, media info for the sound clips, and a FlashAir card
// on 127.0.0.1.
package standin;

import android.app.Application;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;

public class Host {
    public final Peers peers;
    public final FlashAirCard card = new FlashAirCard();

    private Host(Application app, File cardRoot) throws IOException {
        peers = Peers.install(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every clip plays for 200 ms after a 10 ms preparation
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 10));
        new File(cardRoot, "DCIM").mkdirs();
        card.start(cardRoot);
    }

    /** Installs the peers and the media info, and serves cardRoot as the FlashAir card. */
    public static Host install(File cardRoot) throws IOException {
        return new Host(RuntimeEnvironment.getApplication(), cardRoot);
    }
}
