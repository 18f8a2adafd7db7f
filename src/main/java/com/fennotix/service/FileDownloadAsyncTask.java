/*
 * Downloads a list of URLs into one directory on a background task and returns a map from each URL
 * to its file, in request order. The constructor chooses the directory and creates it if needed.
 * doInBackground calls downloadFile up to three times per URL and publishes overall progress as
 * files succeed, or per-chunk progress when the array holds at most one URL. downloadFile takes
 * the file name from the optional URL-to-name map or from a hash of the URL. It returns an
 * existing file as a cache hit unless forceCacheRenew is set, and otherwise streams the HTTP GET
 * body to disk.
 */
package com.fennotix.service;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.URLUtil;

import com.fennotix.TinyApplication;
import com.fennotix.util.HttpUtils;
import com.fennotix.util.Storage;
import com.fennotix.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads each URL into dirPath and returns URL to File in request order. An existing file
 * counts as a cached copy unless forceCacheRenew is set.
 */
public class FileDownloadAsyncTask extends AsyncTaskV2<String, Integer, Map<String, File>> {

    private static final String TAG = FileDownloadAsyncTask.class.getName();

    /**
     * Highest percentage published in single-URL mode; it starts at -1 so a first chunk at 0% is
     * still published.
     */
    private int lastProgressPercentage = -1;
    /**
     * Maps a URL to its preferred file name; URLs missing from it are named by
     * Utils.hashUrlString.
     */
    private Map<String, String> urlsToFileNames;
    private String dirPath;
    /**
     * downloadedFile, input and output belong to the download in progress and are overwritten for
     * each URL.
     */
    private File downloadedFile;
    private InputStream input;
    private OutputStream output;
    /**
     * Length of the URL array, null entries included; it is the denominator for overall progress
     * and selects per-file progress when at most 1.
     */
    private int numberOfSubtasks;
    /**
     * When true, an existing file is deleted and fetched again instead of being returned as a
     * cached copy.
     */
    private boolean forceCacheRenew;


    public FileDownloadAsyncTask(final Context context) {
        this(context, null, null);
    }

    public FileDownloadAsyncTask(final Context context, final Map<String, String> urlsToFileNames) {
        this(context, null, urlsToFileNames);
    }

    public FileDownloadAsyncTask(final Context context, final String preferredDirPath) {
        this(context, preferredDirPath, null);
    }

    /**
     * Only this constructor sets forceCacheRenew; the others leave it false.
     */
    public FileDownloadAsyncTask(final Context context, final String preferredDirPath,
                                 final Map<String, String> urlsToFileNames, final boolean forceCacheRenew) {
        this(context, preferredDirPath, urlsToFileNames);
        this.forceCacheRenew = forceCacheRenew;
    }

    public FileDownloadAsyncTask(final Context context, final String preferredDirPath,
                                 final Map<String, String> urlsToFileNames) {

        // Without a preferred path, the save directory on external storage is used when it is
        // writeable, otherwise the app's internal files directory.
        if (preferredDirPath == null) {
            if (Utils.isExternalStorageWriteable()) {
                if (TinyApplication.DEBUG) {
                    Log.d(TAG, "External storage is writeable, using it.");
                }
                dirPath = Storage.getSDCardRoot() + Storage.getSaveDir();
            } else {
                if (TinyApplication.DEBUG) {
                    Log.d(TAG, "External storage isn't writeable, using context.");
                }
                dirPath = context.getFilesDir().getAbsolutePath();
            }
        } else {
            dirPath = preferredDirPath;
        }

        final File downloadDir = new File(dirPath);

        if (downloadDir.exists() && downloadDir.isFile()) {
            //Ghost files can prevent the dirs from being created
            //because there will already be a file with the same name
            downloadDir.delete();
        }

        if (!downloadDir.exists()) {
            if (TinyApplication.DEBUG) {
                Log.d(TAG, downloadDir.getPath() + " did not exist, creating it.");
            }

            // A failed mkdirs is only logged; writes into the missing directory then fail inside
            // downloadFile and are retried.
            final boolean mkdirsSuccess = downloadDir.mkdirs();
            if (mkdirsSuccess == false) Log.e(TAG, "Mkdirs() failed for " + downloadDir);

        }

        if (TinyApplication.DEBUG) Log.d(TAG, "Downloading files into :" + dirPath);

        // A null map becomes an empty one so downloadFile can look up names without a null check.
        this.urlsToFileNames = (urlsToFileNames == null) ? new HashMap<String, String>() : urlsToFileNames;

    }

    @Override
    protected Map<String, File> doInBackground(final String... urlArray) {

        // A null array publishes 100% and returns an empty map, so the result is never null.
        if (urlArray != null) {
            numberOfSubtasks = urlArray.length;
        } else {
            Log.e(TAG, "Array of URLs to download is null.");
            this.publishProgress(new Integer[]{100});
            return new HashMap<String, File>();
        }

        // LinkedHashMap keeps request order; a URL given twice keeps a single entry at its first
        // position.
        final Map<String, File> downloadedFiles = new LinkedHashMap<String, File>(numberOfSubtasks);

        if (TinyApplication.DEBUG) Log.d(TAG, "Downloading from " + numberOfSubtasks + " urls.");

        for (int i = 0; i < urlArray.length; i++) {
            final String url = urlArray[i];

            // Null entries are skipped but still count toward numberOfSubtasks.
            if (url == null) continue;

            // A URL that keeps failing is left out of the result after 3 tries, 10 seconds apart.
            int retries = 3;
            File response = null;

            // The sleep follows every failure, including the last, so a URL that fails all three
            // tries costs about 30 seconds plus request time.
            while (retries > 0 && response == null) {

                response = downloadFile(url);

                if (response == null) {
                    // Wait 10 seconds then retry and decrement the retries counter
                    SystemClock.sleep(10000);
                    retries--;
                }
            }

            if (response != null) {

                // The size is read before the put, so progress counts the files finished before
                // this one: with 4 URLs that all succeed, the loop publishes 0, 25, 50 and 75, and
                // the publish after the loop sends 100.
                final float numberOfDownloads = downloadedFiles.size();
                downloadedFiles.put(url, response);
                final float downloadProgress = numberOfDownloads / numberOfSubtasks;
                publishProgress((int) (100.0F * downloadProgress));

            }
        }

        final int successfulDownloads = downloadedFiles.size();

        if (TinyApplication.DEBUG)
            Log.d(TAG, "Downloaded " + successfulDownloads + " from " + numberOfSubtasks);

        // 100 is published at the end even when every URL failed.
        this.publishProgress(new Integer[]{100});
        return downloadedFiles;
    }

    private File downloadFile(final String urlString) {

        // A blank URL returns null, which doInBackground treats as a failure, so an empty string
        // still goes through all three tries and their waits.
        if (urlString == null || urlString.length() < 1) {
            Log.e(TAG, "The download url is blank.");
            return null; // abort mission
        }

        final boolean validUrl = URLUtil.isValidUrl(urlString);

        if (!validUrl) {
            Log.w(TAG, "Invalid url: " + urlString);
            //The above check is a precondition but is not a requirement,
            //so we can still try it.
        }

        // The name is looked up for each URL, so two URLs mapped to the same name share one file
        // on disk.
        final String preferredFileName = urlsToFileNames.get(urlString);
        final String fileName = (preferredFileName == null) ? Utils.hashUrlString(urlString) : preferredFileName;
        downloadedFile = new File(dirPath, fileName);

        if (TinyApplication.VERBOSE) {
            Log.v(TAG, urlString + " => " + downloadedFile.getAbsolutePath());
        }

        // A cache hit depends only on the file existing; its size and age are not checked.
        if (downloadedFile.exists() && !forceCacheRenew) {

            if (TinyApplication.VERBOSE) {
                Log.v(TAG, urlString + " => Cache hit.");
            }

            return downloadedFile; //Returns a cached file if its there.
        } else {
            //The file exists so lets get rid of it
            if (downloadedFile.exists()){
                downloadedFile.delete();
            }

            //Otherwise this is a new file so lets continue.

            HttpClient client = new DefaultHttpClient();
            try {

                HttpUtils.setTrackingFriendlyUserAgent(client);
                final URI fileURI = new URI(urlString);
                final HttpGet getMethod = new HttpGet(fileURI);

                // A null response counts as a failure and leads to a retry; no file has been
                // opened yet, and the finally block still runs.
                final HttpResponse response = HttpUtils.getHttpResponse(client, getMethod);

                if (response == null) {
                    Log.w(TAG, "Failed to download " + urlString);
                    return null;
                }

                final HttpEntity entity = response.getEntity();
                final InputStream httpResponseAsStream = entity.getContent();

                input = new BufferedInputStream (httpResponseAsStream);
                output = new FileOutputStream(downloadedFile.getAbsolutePath());

                // getContentLength gives -1 when the length is unknown, which selects the 5 MB
                // estimate below.
                final int lengthOfUrl = (int) entity.getContentLength();

                int numberReadFromStream;
                final int BUFFER_SIZE = 1024;
                final byte data[] = new byte[BUFFER_SIZE];
                long total = 0;
                // Assume 5 MB when the server doesn't report a length
                final int fileSize = (lengthOfUrl == -1) ? 5000000 : lengthOfUrl;

                // With a reported length of 200,000 bytes, the first 1,024-byte chunk gives
                // 0.512%, truncated to 0; a value is published only when the whole percentage
                // rises above the last one sent.
                while ((numberReadFromStream = input.read(data)) != -1) {
                    total += numberReadFromStream;
                    output.write(data, 0, numberReadFromStream);
                    final boolean downloadingCurrentFileOnly = numberOfSubtasks <= 1;

                    if (downloadingCurrentFileOnly) {
                        final float progressFloat = (float) total / fileSize * 100.0F;
                        final int currentProgressPercentage = (int) progressFloat;
                        if (currentProgressPercentage > lastProgressPercentage) {
                            publishProgress(currentProgressPercentage);
                            lastProgressPercentage = currentProgressPercentage;
                        }
                    }
                }

                // These checks only log, and the file is returned even when empty.
                if (!downloadedFile.exists()) {
                    Log.e(TAG, downloadedFile.getAbsolutePath() + " does not exist"
                            + " after a seemingly successful donwload process.");
                }

                if (downloadedFile.length() < 1) {
                    Log.e(TAG, "File size is zero for " + urlString);
                }

            } catch (Throwable t) {
                Log.e(TAG, "Failed to download the file " + urlString, t);
                // A partial file would be taken for a cache hit by the next try.
                downloadedFile.delete();
                return null; // abort
            } finally {
                // Streams are flushed and closed on every path, and a failure to close is only
                // logged, so the download's result stands.
                try {
                    if (output != null) {
                        output.flush();
                        output.close();
                    }
                    if (input != null) input.close();
                } catch (IOException e) {
                    Log.e(TAG, "Can't to close the streams used during download.");
                }
                client.getConnectionManager().shutdown();
            }

            if (downloadedFile == null) {
                Log.e(TAG, "File object is null.");
            }

            // An unreadable file is still returned and appears in the result map.
            if (!downloadedFile.canRead()) {
                Log.w(TAG, "File not readable: " + downloadedFile.getAbsolutePath());
            }

            return downloadedFile;
        }

    }


    /**
     * @return The path of the directory the files are downloaded into.
     */
    public String getDirPath() {
        // This is the directory chosen in the constructor: the preferred path, external storage or
        // internal storage.
        return dirPath;
    }

}
