package com.jalrira.btcameracontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import standin.BtPeer;
import standin.Host;

/**
 * Starts the app as the launcher does, with the device stand-ins in place, and drives it as a
 * user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule public TemporaryFolder mTmp = new TemporaryFolder();
    protected Host mHost;
    protected ActivityController<BTCameraCtrlActivity> mController;
    protected BTCameraCtrlActivity mActivity;
    /** What a background thread of the app threw; on a device each would end the app. */
    private final List<Throwable> mCrashes = new CopyOnWriteArrayList<>();

    @Before
    public void startApp() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> mCrashes.add(e));
        mHost = Host.install(mTmp.newFolder("card"));
        mController = Robolectric.buildActivity(BTCameraCtrlActivity.class).setup();
        mActivity = mController.get();
    }

    @After
    public void stopApp() {
        mHost.card.stop();
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertTrue("crashed in the background: " + mCrashes, mCrashes.isEmpty());
    }

    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("waiting for " + what, done.getAsBoolean());
    }

    /** Holds the app's AsyncTasks back until the latch is counted down. */
    protected static CountDownLatch holdBackgroundTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return hold;
    }

    /** Waits until the AsyncTasks started so far have run and posted their results. */
    protected static void waitForBackgroundTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor("background tasks", () -> done.getCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitForToast(String text) throws InterruptedException {
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The menu item opens the device list; the user picks the peer there. */
    protected void connect(int menuId, BtPeer peer) throws InterruptedException {
        shadowOf(mActivity).clickMenuItem(menuId);
        Intent started = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        shadowOf(mActivity).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, peer.getAddress()));
        waitFor(peer.getName(), () -> isConnected(menuId));
    }

    protected boolean isConnected(int menuId) {
        CharSequence title = shadowOf(mActivity).getOptionsMenu().findItem(menuId).getTitle();
        return title.toString().startsWith("Disconnect");
    }

    protected void click(int id) {
        View v = mActivity.findViewById(id);
        assertTrue("enabled " + v, v.isEnabled());
        v.performClick();
    }

    protected <T extends Fragment> T fragment(int containerId) {
        return (T) mActivity.getSupportFragmentManager().findFragmentById(containerId);
    }

    protected ExposureListAdapter records() {
        return (ExposureListAdapter) ((RecordListFragment) fragment(R.id.record_list_container)).getListAdapter();
    }

    protected static DialogFragment dialog(Fragment parent) {
        return (DialogFragment) parent.getChildFragmentManager().findFragmentByTag("dialog");
    }
}
