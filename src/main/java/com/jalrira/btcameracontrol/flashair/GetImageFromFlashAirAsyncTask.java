/*
 * Downloads one image, or its thumbnail, from a FlashAir card over HTTP into a local directory on
 * a background thread, then reports an integer status code on the main thread. The constructor
 * fixes the mode and the callback. doInBackground builds the URL with FlashAirUtils, checks with
 * isInsideDir that the target stays inside the local directory, and streams the bytes to the file.
 * onPostExecute or onCancelled then forwards the resulting code to the callback.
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

import net.yanzm.flashairdev.FlashAirUtils;

public class GetImageFromFlashAirAsyncTask extends AsyncTask<String, Void, Integer>{
    private static final String LOG_TAG = GetImageFromFlashAirAsyncTask.class.getSimpleName();;
    /**
     * Status codes handed to the callback: zero means success, and each negative value names a
     * kind of failure.
     */
    private static final int GET_IMAGE_OK = 0;
    private static final int GET_IMAGE_MalformedURLException = -1;
    private static final int GET_IMAGE_IOException = -2;
    private static final int GET_IMAGE_InterruptedException = -3;
    private static final int GET_IMAGE_Cancelled = -4;
    private static final int GET_IMAGE_InvalidParameter = -5;

    public interface OnFlashAirGetImage{
        public void onFlashAirGetImage(int result);
    }
    private OnFlashAirGetImage mOnFlashAirGetImage = null;
    private boolean mGetThumbnail;
    public GetImageFromFlashAirAsyncTask(boolean getThumbnail, OnFlashAirGetImage callback) {
        mOnFlashAirGetImage = callback;
        mGetThumbnail = getThumbnail;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Parameters are positional: card directory, card file name and local directory, then, in
        // thumbnail mode only, the local file name.
        String imagePath = params[0];
        String imageName = params[1];
        String localPath = params[2];
        File dir = new File(localPath);
        if(!dir.exists()) dir.mkdirs();
        if(mGetThumbnail){
            // Thumbnail mode needs the separate local name in params[3], so three parameters fail
            // here before any network access.
            if(params.length != 4) return GET_IMAGE_InvalidParameter;
            localPath += ("/" + params[3]);
        } else {
            localPath += ("/" + imageName);
        }
        File imageFile = new File(localPath);
        // Rejects names such as "../x.jpg" that would resolve outside the local directory.
        if(!isInsideDir(dir, imageFile)) return GET_IMAGE_InvalidParameter;
        try {

            String command;
            if(mGetThumbnail) command = FlashAirUtils.getThumbnailUrl(imagePath, imageName);
            else command = FlashAirUtils.getFileUrl(imagePath, imageName);

            Log.i(LOG_TAG, command + "        " + localPath);

            URL url = new URL(command);
            URLConnection urlCon = url.openConnection();
            urlCon.connect();//4. 接続

            // Removes any earlier copy, and the stream below is opened with append set to false,
            // so the file ends up holding only this download.
            if(imageFile.exists()) imageFile.delete();

            InputStream ins = urlCon.getInputStream();
            FileOutputStream fos = new FileOutputStream(localPath, false);
            // Reads in chunks of up to 1 MiB. A read may return fewer bytes, so only size bytes
            // are written, and -1 marks the end of the stream.
            final byte tmpBuf[] = new byte[1024 * 1024];
            while(true){
                int size = ins.read(tmpBuf);
                if(size == -1) break;
                Log.e(LOG_TAG, "size " + size);
                fos.write(tmpBuf, 0, size);
            }
            fos.close();
            ins.close();
        } catch (MalformedURLException e) {
             e.printStackTrace();
            // Deletes a partly written file so that a failed download leaves no truncated image
            // behind.
            if(imageFile != null && imageFile.exists()) imageFile.delete();
             return GET_IMAGE_MalformedURLException;
        } catch (IOException e) {
             e.printStackTrace();
            if(imageFile != null && imageFile.exists()) imageFile.delete();
            return GET_IMAGE_IOException;
        }
        return GET_IMAGE_OK;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The appended separator
     * stops a sibling such as "/data/img2" from matching the base "/data/img". An IOException
     * counts as outside.
     */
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
        if(mOnFlashAirGetImage != null)mOnFlashAirGetImage.onFlashAirGetImage(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // After cancel(), this runs instead of onPostExecute, so the callback still learns the
        // outcome, GET_IMAGE_Cancelled.
        if(mOnFlashAirGetImage != null) mOnFlashAirGetImage.onFlashAirGetImage(GET_IMAGE_Cancelled);
    }

}
