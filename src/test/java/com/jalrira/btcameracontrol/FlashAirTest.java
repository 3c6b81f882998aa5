/*
 * Covers the FlashAir side of the main screen: the settings dialog, clock-offset sync, and
 * fetching a photo for an exposure record. JPEGs written by photo() under mTmp's card/DCIM tree
 * are the card's contents. Tests open the settings dialog from the menu, pick a folder from its
 * list, then trigger a sync or a thumbnail fetch and poll for the result. holdBackgroundTasks
 * latches let a test cancel a dialog or destroy the screen while a fetch is paused, then release
 * it.
 */
package com.jalrira.btcameracontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrira.btcameracontrol.flashair.FlashAirSettingFragment;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

public class FlashAirTest extends AppTestBase {

    /** A JPEG on the card stand-in, taken at the given time (to the card's 2 s). */
    private File photo(String name, long time) throws Exception {
        // Files go under card/DCIM/100TEST, the folder the tests later pick as the data path.
        File file = new File(mTmp.getRoot(), "card/DCIM/100TEST/" + name);
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // Rounds down to an even whole second, e.g. 1234567 ms becomes 617 * 2000 = 1234000.
        file.setLastModified(time / 2000 * 2000);
        return file;
    }

    private View openSettings() {
        shadowOf(mActivity).clickMenuItem(R.id.action_flashair_setting);
        shadowOf(Looper.getMainLooper()).idle();
        // The settings dialog is found by its "flashair_setting" tag; its view holds the buttons
        // used by the tests.
        return ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("flashair_setting")).getView();
    }

    /** The path button lists the folders under /DCIM and the user picks the first. */
    private void pickFolder(View settings) throws Exception {
        settings.findViewById(R.id.buttonGetPathList).performClick();
        // The folder list is shown through the inner settings fragment's manager under tag
        // "my_dialog", so that fragment is found first.
        Fragment inner = ((DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("flashair_setting"))
                .getChildFragmentManager().findFragmentById(R.id.fragment_flash_air_setting_dlg);
        // The folder list depends on a background request, so its dialog is polled for.
        waitFor("folder list", () -> inner.getFragmentManager().findFragmentByTag("my_dialog") != null);
        DialogFragment list = (DialogFragment) inner.getFragmentManager().findFragmentByTag("my_dialog");
        // The dialog's ListView has no id to look up, so findListView searches the decor view;
        // item 0 is the first folder.
        findListView(list.getDialog().getWindow().getDecorView()).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView findListView(View v) {
        // Depth-first search that returns the first ListView whose adapter has rows; empty lists
        // are passed over, and null means none was found.
        if (v instanceof ListView && ((ListView) v).getAdapter().getCount() > 0) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView found = findListView(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void settingsPickFolderSyncTimeAndKeepValues() throws Exception {
        connect(R.id.bt_scan, mHost.peers.controller);
        // The photo is dated 6 s ago; lastModified gives the rounded time actually stored.
        long taken = photo("IMG_0001.JPG", System.currentTimeMillis() - 6000).lastModified();
        View settings = openSettings();
        ((CheckBox) settings.findViewById(R.id.checkBoxUseFlashair)).setChecked(true);
        // Checking the box stores the use-FlashAir setting at once.
        assertTrue(FlashAirSettingFragment.useflashAir(mActivity));
        settings.findViewById(R.id.buttonConnectFlashAir).performClick();
        // The connect button opens the system Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(mActivity).getNextStartedActivity().getAction());

        pickFolder(settings);
        assertEquals("/DCIM/100TEST", FlashAirSettingFragment.getFlashAirDataPath(mActivity));
        assertEquals("/DCIM/100TEST", ((TextView) settings.findViewById(R.id.flash_air_path)).getText().toString());

        // Time sync: a 1 s shot, then the newest file's time gives the lag
        long before = System.currentTimeMillis();
        // The sync takes one shot, which sends "a2","a0" after the link-up "b7", then reads the
        // newest file's time.
        settings.findViewById(R.id.buttonCorrectTime).performClick();
        waitFor("lag", () -> FlashAirSettingFragment.getTimeDiffMS(mActivity) != 0);
        long lag = FlashAirSettingFragment.getTimeDiffMS(mActivity);
        // The lag must lie between click time minus photo time and now minus photo time; for a
        // photo about 6 s old that is roughly 6000 ms.
        assertTrue("lag " + lag, lag >= before - taken && lag <= System.currentTimeMillis() - taken);
        assertEquals(Arrays.asList("b7", "a2", "a0"), mHost.peers.controller.getReceived());

        // The picker's increment arrow changes the stored maximum lag immediately.
        settings.findViewById(R.id.numberPicker).findViewById(R.id.picker_increment).performClick();
        assertEquals(16, FlashAirSettingFragment.getMaxLagTime(mActivity));
    }

    @Test
    public void syncNeedsFolderAndCamera() throws Exception {
        // No controller is connected in this test.
        photo("IMG_0001.JPG", System.currentTimeMillis());
        View settings = openSettings();
        // With no folder picked, the sync stops at the data-path error.
        settings.findViewById(R.id.buttonCorrectTime).performClick();
        waitForToast(mActivity.getString(R.string.err_msg_flash_air_not_data_path_specified));
        pickFolder(settings);
        settings.findViewById(R.id.buttonCorrectTime).performClick();
        // With a folder but no camera link, the camera error is followed by the cancellation
        // toast, and the lag stays 0.
        waitForToast(mActivity.getString(R.string.err_msg_flash_air_can_not_control_cam));
        waitForToast(mActivity.getString(R.string.image_receive_cancelled));
        assertEquals(0, FlashAirSettingFragment.getTimeDiffMS(mActivity));
    }

    @Test
    public void settingsRecreatedKeepOnePage() {
        openSettings();
        // Recreating the activity restores the dialog; its child manager must then hold one page,
        // not a restored page plus a new one.
        mController.recreate();
        mActivity = mController.get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment settings = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("flashair_setting");
        assertEquals(1, settings.getChildFragmentManager().getFragments().size());
    }

    @Test
    public void rowThumbnailFetchesNearestImageAndOpensIt() throws Exception {
        // Timeline: IMG_0001 at shot-40 s, the exposure from shot-30 s to shot, IMG_0002 at shot.
        // The fetch must pick IMG_0002, and the second record, an hour later, finds no image.
        long shot = System.currentTimeMillis() - 60000;
        photo("IMG_0001.JPG", shot - 40000);
        photo("IMG_0002.JPG", shot);
        // The picture path is written to preferences directly instead of through the folder
        // picker.
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("PREF_KEY_PIC_PATH", "/DCIM/100TEST").commit();
        RecordListFragment list = fragment(R.id.record_list_container);
        ExposureInfo near = new ExposureInfo(shot - 30000);
        near.setCloseTime(shot);
        list.addExposureInfo(near);
        ExposureInfo far = new ExposureInfo(shot + 3600000);
        list.addExposureInfo(far);

        // The progress dialog's Cancel stops the fetch (held back until then)
        CountDownLatch hold = holdBackgroundTasks();
        records().getView(0, null, list.getListView()).findViewById(R.id.buttonThumbnail).performClick();
        // executePendingTransactions makes the progress dialog fragment findable by its "dialog"
        // tag.
        mActivity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment progress = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((ProgressDialog) progress.getDialog()).getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
        // The Cancel click is handled while the fetch is still held, so once released the fetch
        // must end in the cancelled toast and leave the record without an image.
        shadowOf(Looper.getMainLooper()).idle();
        hold.countDown();
        waitForToast(mActivity.getString(R.string.image_receive_cancelled));
        assertEquals(null, near.getImageName());

        records().getView(0, null, list.getListView()).findViewById(R.id.buttonThumbnail).performClick();
        // The second fetch runs without a hold; the image is copied at full size into the records'
        // image path, with a thumbnail named with the _s suffix.
        waitFor("image", () -> near.getImageName() != null);
        assertEquals("IMG_0002.JPG", near.getImageName());
        assertEquals("IMG_0002_s.JPG", near.getThumbnailName());
        File img = new File(records().getImagePath(), "IMG_0002.JPG");
        assertEquals(new File(mTmp.getRoot(), "card/DCIM/100TEST/IMG_0002.JPG").length(), img.length());
        assertTrue(new File(records().getImagePath(), "IMG_0002_s.JPG").exists());
        View row = records().getView(0, null, list.getListView());
        assertEquals("IMG_0002.JPG", ((TextView) row.findViewById(R.id.textViewImageFileName)).getText().toString());
        // Once the row has an image, the thumbnail button opens it with ACTION_VIEW instead of
        // fetching again.
        row.findViewById(R.id.buttonThumbnail).performClick();
        Intent view = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(img.getPath(), view.getData().getPath());

        records().getView(1, null, list.getListView()).findViewById(R.id.buttonThumbnail).performClick();
        // No photo lies near the far record.
        waitForToast(mActivity.getString(R.string.image_receive_can_not_find_image));
        // The same, with the screen closed during the fetch
        hold = holdBackgroundTasks();
        records().getView(1, null, list.getListView()).findViewById(R.id.buttonThumbnail).performClick();
        // The activity is destroyed while the fetch is held, and the test then lets the fetch
        // finish after the screen is gone.
        mController.pause().stop().destroy();
        hold.countDown();
        waitForBackgroundTasks();
    }
}
