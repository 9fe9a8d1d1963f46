/*
 * Downloads a file over HTTP into an app directory and records its version, and offers static
 * helpers to locate that directory and to check for, read and write files in it. The directory
 * path is chosen once and cached in shared preferences under "app_directory_path", trying external
 * storage, then /mnt/media/, then a private app directory. As a task, doInBackground takes the URL
 * as params[0] and the file name as params[1], fetches the stream and saves it; onPostExecute then
 * stores the Update's version under that file name when saving succeeded.
 */
package com.raltelor.medpulse.Utils;

import android.content.Context;
import android.os.Environment;

import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Models.Configuration;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.beltenex.imagelibrary.util.AsyncTask;
import com.beltenex.logging.Trace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileUtils extends AsyncTask<String, Void, Boolean> {
    
    private static final String APP_DIRECTORY = "/Medpulse/";
    private static final String MNT_MEDIA_NOOK_COLOR = "/mnt/media/";
    static String TAG = "FileUtils";
    String mFileName;
    Configuration.Update mUpdate;

    public FileUtils(final Configuration.Update update) {
       mUpdate = update;
    }

    /**
     * Returns true only when both arguments are non-null and the full copy finished; a null
     * stream, as retrieveStream returns on failure, yields false after the directory is ensured.
     * Any exception is logged and also gives false.
     */
    public static boolean saveStream(String fileName, InputStream inputStream) {
        boolean wasSaved = false;

        try {

            // Saving to memory
            File appDir = new File(getAppDirectoryPath());
            if (!appDir.exists()) {
                appDir.mkdir();
            }

            if (fileName != null && inputStream != null) {

                File downloadFile = new File(getAppDirectoryPath() + "/" + fileName);
                OutputStream out = new FileOutputStream(downloadFile);
                byte buf[] = new byte[1024];
                int len;
                try {
                    // read returns -1 at end of stream, ending the loop; the finally block closes
                    // both streams even when a read or write throws.
                    while ((len = inputStream.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    inputStream.close();
                    out.close();
                }
                System.out.println("File copied.");
                wasSaved = true;
            }
        } catch (Exception ex) {
            Trace.e(TAG, "Error saving file" + ex);
            wasSaved = false;
        }

        return wasSaved;
    }

    public static String getAppDirectoryPath(){
        // A cached path is returned at once, so later storage changes are not seen until that
        // preference is cleared.
        String appDirectory = SharedPreferenceProvider.get().get("app_directory_path", "");
        if(!appDirectory.equals(""))
            return appDirectory;

        File storageDir = Environment.getExternalStorageDirectory();

        // For example, if external storage is /storage/emulated/0, the result is
        // "/storage/emulated/0/Medpulse/", the directory isMemoryAvailable has just tried to
        // create.
        if(storageDir != null && isMemoryAvailable(storageDir.toString())) {
            appDirectory = storageDir + APP_DIRECTORY;
            SharedPreferenceProvider.get().save("app_directory_path", appDirectory);
            return appDirectory;
        }
        if(isMemoryAvailable(MNT_MEDIA_NOOK_COLOR)) {
            appDirectory = MNT_MEDIA_NOOK_COLOR + APP_DIRECTORY;
            SharedPreferenceProvider.get().save("app_directory_path", appDirectory);
            return appDirectory;
        }
        if(Environment.getDataDirectory() != null){
            // getDir returns a directory named "app_Medpulse" inside the app's data.
            File filesDir = RaltelorApplication.get().getDir("Medpulse", Context.MODE_PRIVATE);
            String absPath = filesDir.getAbsolutePath();
            appDirectory = absPath + "/";
            SharedPreferenceProvider.get().save("app_directory_path", appDirectory);
            return appDirectory;
        }
        return null;
    }

    /**
     * Tries to create path + "/Medpulse/" before testing it, so a successful probe leaves that
     * directory in place even when another location ends up chosen.
     */
    public static boolean isMemoryAvailable(String path) {
        File f = new File(path + APP_DIRECTORY);
        f.mkdir();
        return f.canRead() && f.canWrite(); 
    }

    /**
     * Returns false whenever the directory had to be created, since a new directory cannot yet
     * hold the file, and for a null or empty name.
     */
    public static boolean fileExists(String fileName) {

        File appDir = new File(getAppDirectoryPath());
        if (!appDir.exists()) {
            appDir.mkdir();
        } else {
            if (!(Extensions.IsNullOrEmpty(fileName))) {
                String imgPathGet = getAppDirectoryPath() + "/" + fileName;
                File chkPath = new File(imgPathGet);
                if (chkPath.exists()) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Returns the open response body stream, or null on a non-200 status or any exception;
     * saveStream closes the stream after copying it.
     */
    private static InputStream retrieveStream(String url) {
        DefaultHttpClient client = new DefaultHttpClient();

        HttpGet getRequest = new HttpGet(url);
        InputStream inputStream = null;
        try {
            HttpResponse getResponse = client.execute(getRequest);
            int statusCode = getResponse.getStatusLine().getStatusCode();

            if (statusCode != HttpStatus.SC_OK) {
                Trace.w(TAG, "Error => " + statusCode + " => for URL " + url);
                return null;
            }

            HttpEntity getResponseEntity = getResponse.getEntity();
            inputStream = getResponseEntity.getContent();

        } catch (Exception e) {
            // Aborting releases the connection held by the failed request.
            getRequest.abort();
            Trace.e(TAG, "Error for URL =>" + url, e);
            return null;
        }
        return inputStream;
    }

    /**
     * filePath is relative to the app directory; returns null when the name is empty, the file is
     * absent or reading throws.
     */
    public static String readFile(String filePath) {
        try {
            if (!(Extensions.IsNullOrEmpty(filePath))) {
                File chkPath = new File(getAppDirectoryPath() + "/" + filePath);
                if (chkPath.exists()) {
                    FileInputStream fIn = new FileInputStream(chkPath);
                    String json = convertStreamToString(fIn);
                    fIn.close();
                    return json;
                }
            }
        } catch (Exception e) {

        }
        return null;
    }

    public static String convertStreamToString(InputStream is)
            throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            // Each line gets "\n" appended, so the result ends with a newline even if the file
            // does not, and "\r\n" line endings become "\n".
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean success = false;

        try {
            // Kept in a field because onPostExecute uses it as the preference key once the
            // download has finished.
            mFileName = params[1];
            InputStream inputStream = retrieveStream(params[0]);
            success = saveStream(params[1], inputStream);
        } catch (Exception e){
            Trace.e(TAG, "Error downloading file" + e.getMessage());
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if(success){
            SharedPreferenceProvider.get().save(mFileName, mUpdate.version);
        }
    }
}
