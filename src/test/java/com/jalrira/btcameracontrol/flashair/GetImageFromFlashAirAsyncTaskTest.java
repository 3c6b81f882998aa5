package com.jalrira.btcameracontrol.flashair;

import static com.jalrira.btcameracontrol.AppTestBase.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.FlashAirCard;

/** Downloads from the FlashAir card stand-in, and the choice of the nearest-time JPEG. */
@RunWith(RobolectricTestRunner.class)
public class GetImageFromFlashAirAsyncTaskTest {
    /**
     * Used both as the folder created under the served root and as the directory argument the
     * tasks send to the card.
     */
    private static final String CARD_DIR = "/DCIM/100TEST";
    @Rule public TemporaryFolder mTmp = new TemporaryFolder();
    private final FlashAirCard mCard = new FlashAirCard();
    private File mCardDir;
    private File mLocalDir;

    @Before
    public void setUp() throws IOException {
        File root = mTmp.newFolder("card");
        mCardDir = new File(root, CARD_DIR);
        mCardDir.mkdirs();
        mLocalDir = new File(mTmp.getRoot(), "local");
        mCard.start(root);
    }

    @After
    public void tearDown() {
        mCard.stop();
    }

    private File jpeg(String name, long time) throws IOException {
        File f = new File(mCardDir, name);
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", f);
        // The modification time becomes the date and time fields that the card's listing reports
        // for the file.
        f.setLastModified(time);
        return f;
    }

    private int fetch(boolean thumbnail, String... params) throws InterruptedException {
        // One-element holder the callback lambda can write to; null means the callback has not run
        // yet.
        final Integer[] result = {null};
        // The params are card folder, file name and local folder, plus the local thumbnail name
        // when a thumbnail is fetched.
        new GetImageFromFlashAirAsyncTask(thumbnail, r -> result[0] = r).execute(params);
        waitFor("callback", () -> result[0] != null);
        return result[0];
    }

    @Test
    public void downloadsFileAndThumbnailIntoFolder() throws Exception {
        File img = jpeg("IMG_0001.JPG", System.currentTimeMillis());
        assertEquals(0, fetch(false, CARD_DIR, "IMG_0001.JPG", mLocalDir.getPath()));
        assertArrayEquals(Files.readAllBytes(img.toPath()),
                Files.readAllBytes(new File(mLocalDir, "IMG_0001.JPG").toPath()));

        assertEquals(0, fetch(true, CARD_DIR, "IMG_0001.JPG", mLocalDir.getPath(), "IMG_0001_s.JPG"));
        // A thumbnail, not the full image.
        assertTrue(ImageIO.read(new File(mLocalDir, "IMG_0001_s.JPG")).getWidth() < 320);
    }

    @Test
    public void refusesNameLeavingFolder() throws Exception {
        jpeg("../IMG_0001.JPG", System.currentTimeMillis());
        // The card resolves ../IMG_0001.JPG to /DCIM/IMG_0001.JPG inside its root, so the file
        // does exist there; the task must still answer -5. The check below looks at the temporary
        // root, which is where local/../IMG_0001.JPG would land.
        assertEquals(-5, fetch(false, CARD_DIR, "../IMG_0001.JPG", mLocalDir.getPath()));
        assertFalse(new File(mTmp.getRoot(), "IMG_0001.JPG").exists());
    }

    @Test
    public void specificTimeTaskPicksNearestJpegFile() throws Exception {
        // Whole even seconds, as the card's FAT times keep them.
        long shot = System.currentTimeMillis() / 2000 * 2000;
        jpeg("IMG_0001.JPG", shot - 60000);
        File near = jpeg("IMG_0002.JPG", shot - 4000);
        // A folder at exactly shot time minus lag must not be taken.
        File dir = new File(mCardDir, "SUB.JPG");
        dir.mkdir();
        // With the lag of 2000 passed below, the target is shot - 2000. The folder sits on it
        // exactly, IMG_0002 is 2 s off and IMG_0001 is 60 s off, so IMG_0002 must win.
        dir.setLastModified(shot - 2000);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(shot);
        final Object[] done = {null, null, null};
        final int[] max = {0};
        new GetSpecificTimeImageFromFlashAirAsyncTask(5,
                new GetSpecificTimeImageFromFlashAirAsyncTask.OnFinished() {
            @Override
            public void onFinished(String jpgName, String thumbName, int result) {
                done[0] = jpgName;
                done[1] = thumbName;
                done[2] = result;
            }
            @Override
            public void onReadUpdated(int current, int total) {
                // Keeps the last total reported, which must end as the size of the chosen file.
                max[0] = total;
            }
        }).execute(cal, 2000L, CARD_DIR, mLocalDir.getPath());
        waitFor("callback", () -> done[2] != null);

        assertEquals(GetSpecificTimeImageFromFlashAirAsyncTask.GET_IMAGE_OK, done[2]);
        assertEquals("IMG_0002.JPG", done[0]);
        assertEquals("IMG_0002_s.JPG", done[1]);
        assertEquals(near.length(), max[0]);
        assertArrayEquals(Files.readAllBytes(near.toPath()),
                Files.readAllBytes(new File(mLocalDir, "IMG_0002.JPG").toPath()));
        assertTrue(new File(mLocalDir, "IMG_0002_s.JPG").exists());
    }
}
