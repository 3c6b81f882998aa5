/*
 * Picks the JPEG from one FlashAir directory listing whose timestamp best matches a given moment,
 * allowing for a clock offset. It then downloads that file's thumbnail and full image into a local
 * directory in the background. doInBackground lists the directory, selects the nearest file and
 * rejects it if the gap exceeds mMaxLagTimeMS. It saves the thumbnail as name_s.ext and then the
 * full file, publishing byte progress for the full file only. The chosen names go into
 * mJpgFileName and mThumbFileName, which onPostExecute passes to OnFinished with the status code.
 * Cancellation is checked after listing, after selection and after each chunk.
 */
package com.jalrira.btcameracontrol.flashair;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import com.jalrira.btcameracontrol.tools.MyDebug;

import net.yanzm.flashairdev.FlashAirFileInfo;
import net.yanzm.flashairdev.FlashAirUtils;

public class GetSpecificTimeImageFromFlashAirAsyncTask extends AsyncTask<Object, Integer, Integer>{
    private static final String LOG_TAG = GetSpecificTimeImageFromFlashAirAsyncTask.class.getSimpleName();;
    /**
     * Result codes reported through onFinished. They are public so that callers can compare
     * against them.
     */
    public static final int GET_IMAGE_OK = 0;
    public static final int GET_IMAGE_MalformedURLException = -1;
    public static final int GET_IMAGE_IOException = -2;
    public static final int GET_IMAGE_InterruptedException = -3;
    public static final int GET_IMAGE_Cancelled = -4;
    public static final int GET_IMAGE_InvalidParameter = -5;
    public static final int GET_IMAGE_CannotGetImageList = -6;
    public static final int GET_IMAGE_CannotFindSpecifiedImage = -7;

    /**
     * Set only once a file has been chosen and has passed the path checks, so earlier failures
     * report null names.
     */
    public String mJpgFileName = null;
    public String mThumbFileName = null;;


    public interface OnFinished{
        public void onFinished(String jpgName, String thumbName, int result);
        /**
         * Receives the bytes saved so far and the total size taken from the card listing.
         */
        public void onReadUpdated(int current, int max);
    }
    private OnFinished mOnFinished = null;
    public int mMaxLagTimeMS;
    public GetSpecificTimeImageFromFlashAirAsyncTask(int maxLagTimeSec, OnFinished onFinished) {
        mOnFinished = onFinished;
        // Converts seconds to milliseconds, so 5 becomes 5000.
        mMaxLagTimeMS = maxLagTimeSec * 1000;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        // Expects a Calendar target time, a Long lag in milliseconds, the card directory and the
        // local directory, in that order.
        if(params.length != 4) return GET_IMAGE_InvalidParameter;
        Calendar cal = (Calendar)params[0];
        long timeLag = (Long)params[1];
        String flashAirPath = (String)params[2];
        String savePath = (String) params[3];
        File dir = new File(savePath);
        if(!dir.exists()) dir.mkdirs();

        List<FlashAirFileInfo> list = FlashAirUtils.getFileList(flashAirPath);
        if(isCancelled()) return GET_IMAGE_Cancelled;

        if((list == null) || (list.size() == 0)) return GET_IMAGE_CannotGetImageList;

        ///時間差i最小のイメージファイルを取得
        long minLag = Long.MAX_VALUE;
        FlashAirFileInfo nearestFile = null;
        for(FlashAirFileInfo info : list) {
            if(!info.isDirectory()) {
                // Directories are skipped, and only names ending in "jpg" in any letter case are
                // considered, so "A.JPG" qualifies.
                if(!info.mFileName.toLowerCase().endsWith("jpg")) continue;
                // The gap between the target time and the file time is compared with timeLag. For
                // example, a target of 12:00:10.000, a file time of 12:00:08.500 and a timeLag of
                // 1500 give |1500 - 1500| = 0, the best score. On ties the earlier file wins,
                // because the test is strict.
                long diff = Math.abs( (cal.getTimeInMillis() - info.mCalendar.getTimeInMillis()) - timeLag);
                if(diff < minLag) {
                    minLag = diff;
                    nearestFile = info;
                }
            }
        }
        if(isCancelled()) return GET_IMAGE_Cancelled;
        if(nearestFile == null) return GET_IMAGE_CannotFindSpecifiedImage;
        if(MyDebug.DEBUG) {
            SimpleDateFormat sdf = new SimpleDateFormat("a hh:mm:ss SSS");
            Log.i(LOG_TAG, "name = " + nearestFile.mFileName);
            Log.i(LOG_TAG, "cal = " + sdf.format(cal.getTime()));
            Log.i(LOG_TAG, "near = " + sdf.format(nearestFile.mCalendar.getTime()));
            Log.i(LOG_TAG, "dif = " + (double)minLag / 1000.);
            Log.i(LOG_TAG, "lag = " + (float)timeLag / 1000.f);
        }
        // With a 3-second limit, a best gap of 3200 ms is rejected, while exactly 3000 ms is
        // accepted.
        if(minLag > mMaxLagTimeMS) {
            Log.w(LOG_TAG, "Image time lag is too large: " + minLag / 1000.f + "(s)");
            return GET_IMAGE_CannotFindSpecifiedImage;
        }
        ///次にファイルの保存(1MB ずつ分割保存し、途中でonReadUpdatedをコール)
        String [] fn = nearestFile.mFileName.split("\\.");
        String thumbFileName = fn[0] + "_s" + "." + fn[1];
        // Both target files must resolve inside the save directory, or no download starts.
        if(!isInsideDir(dir, new File(savePath + "/" + thumbFileName)) ||
                !isInsideDir(dir, new File(savePath + "/" + nearestFile.mFileName))) {
            return GET_IMAGE_CannotFindSpecifiedImage;
        }

        mJpgFileName = nearestFile.mFileName;
        mThumbFileName = thumbFileName;
        // Stays 0 if the listed size does not parse as an integer, and that 0 is then sent as the
        // progress total.
        int maxSize = 0;
        try {
           maxSize = Integer.parseInt(nearestFile.mSize);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sends an initial progress of zero bytes out of the total, delivered on the main thread
        // through onProgressUpdate.
        publishProgress(0, maxSize);
        ///ここからファイルの保存
        for(int i = 0; i < 2; ++i){
            File imageFile = null;
            try {

                String command;
                if(i == 0){//サムネイルの保存
                    imageFile = new File(savePath + "/" + thumbFileName);
                    command = FlashAirUtils.getThumbnailUrl(nearestFile.mDir, nearestFile.mFileName);
                } else {
                    imageFile = new File(savePath + "/" + nearestFile.mFileName);
                    command = FlashAirUtils.getFileUrl(nearestFile.mDir, nearestFile.mFileName);
                }

                URL url = new URL(command);
                URLConnection urlCon = url.openConnection();
                urlCon.connect();//4. 接続

                if(imageFile.exists()) imageFile.delete();

                InputStream ins = urlCon.getInputStream();
                FileOutputStream fos = new FileOutputStream(imageFile.getAbsolutePath(), false);
                final byte tmpBuf[] = new byte[1024 * 1024];
                int currentSize = 0;
                while(true){
                    int size = ins.read(tmpBuf);
                    if(size == -1) break;
                    fos.write(tmpBuf, 0, size);
                    // The chunk just read is written before this check, and the partial file is
                    // then deleted below.
                    if(isCancelled()) break;
                    currentSize += size;
                    // Reports progress only for the full image, because maxSize is that file's
                    // listed size.
                    if(i == 1) publishProgress(currentSize, maxSize);

                }
                fos.close();
                ins.close();
                if(isCancelled()) {
                    // Only the file of the current pass is deleted, so cancelling during pass 1
                    // keeps the saved thumbnail.
                    imageFile.delete();
                    return GET_IMAGE_Cancelled;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                if(imageFile != null && imageFile.exists()) imageFile.delete();
                return GET_IMAGE_MalformedURLException;
            } catch (IOException e) {
                e.printStackTrace();
                if(imageFile != null && imageFile.exists()) imageFile.delete();
                return GET_IMAGE_IOException;
            }
        }
        return GET_IMAGE_OK;
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if(!base.endsWith(File.separator)) base += File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // The names may be null here if selection failed before they were set.
        mOnFinished.onFinished(mJpgFileName, mThumbFileName, result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        int currentSize = values[0];
        int totalSize = values[1];

        mOnFinished.onReadUpdated(currentSize, totalSize);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Replaces onPostExecute after cancel() and reports null names, even if a file had already
        // been chosen.
        mOnFinished.onFinished(null, null, GET_IMAGE_Cancelled);
    }

}
