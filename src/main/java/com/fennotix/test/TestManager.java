/*
 * Collects debugging helpers as static methods whose only shared state is a JSON copy of a fake
 * loyalty feature, cached under one fixed key. getDummyLoyalty reuses that copy and builds and
 * caches a new one only when reading it yields null. injectDummyLoyaltyIfTheresNoRealOne attaches
 * it to an app that lacks a loyalty feature, and bumpDummyLoyaltyTimestamp rewrites the cached
 * copy with a fresh time. The preference helpers turn the default SharedPreferences into text,
 * which is either written to the downloads folder or shown in a dialog. showLogs saves recent
 * logcat output to a file and shows the app's own lines in a dialog, doing the slow work in
 * doInBackground and building dialogs in onPostExecute.
 */
package com.fennotix.test;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fennotix.TinyApplication;
import com.fennotix.activity.ContentActivity;
import com.fennotix.model.App;
import com.fennotix.model.AppContent;
import com.fennotix.model.AppFeature;
import com.fennotix.model.FeatureData;
import com.fennotix.model.Model;
import com.fennotix.model.ModelUtils;
import com.fennotix.service.AsyncTaskV2;
import com.fennotix.util.Storage;
import com.fennotix.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Stack;

/**
 * Static class exposing the methods required to help testing :
 *  - Show the last logcat items of the app in a dialog and save them to the downloads folder.
 *  - Show or save the default SharedPreferences.
 *  - Generate fake loyalty program data, injected only when the app has no real "loyalty" feature.
 */
public class TestManager {
    static final String TAG = TestManager.class.getName();

    /**
     * Cache key for the dummy loyalty JSON; reads and writes must use this same key, or a freshly
     * generated feature would not be reused on later calls.
     */
    private static final String DUMMY_LOYALTY = "com.fennotix.test.TestManager.DUMMY_LOYALTY";

    /**
     * Returns null when nothing is cached or when reading throws; any Throwable is logged and
     * swallowed, so the caller falls back to generating a new feature.
     */
    private static AppFeature getCachedDummyLoyalty(){
        AppFeature ret = null;
        try {
            ret = ModelUtils.getCachedJsonAsObject(DUMMY_LOYALTY, AppFeature.class);
        } catch(Throwable t){
            Log.e(TAG, "Error in setCachedDummyLoyalty()", t);
        }
        return ret;
    }

    /**
     * Failures are only logged, so after a failed write the next getDummyLoyalty call generates a
     * new feature again.
     */
    private static void setCachedDummyLoyalty(AppFeature dummyLoyalty) {
        try {
            ModelUtils.cacheObjectAsJson(DUMMY_LOYALTY, dummyLoyalty);
        } catch(Throwable t){
            Log.e(TAG, "Error in setCachedDummyLoyalty()", t);
        }
    }

    /**
     * Runs on the calling thread; saveSharedPreferences wraps it in a background task. The file
     * name starts with a dot, so it is hidden in most file listings.
     */
    public static void sharedPreferencesToDownloadsFolder(){
        try{
            String content = sharedPreferencesAsString();
            File file = new File(Storage.getDownloadsDir(), ".shardpreferences.txt");
            Log.d(TAG, "Saving shared preferences file to " + file.getPath());

            Utils.writeToFile(file, content);
        } catch(Throwable t){
            Log.e(TAG, "Fail in sharedPreferencesToDownloadsFolder()", t);
        }
    }

    /**
     * Builds one block per preference in the iteration order of getAll, with key and value joined
     * by " => " and three newlines after each block. For prefs {a=1} it returns
     * "=============SharedPreferences Entry: a => 1\n\n\n". No entries gives "", and after a throw
     * it returns whatever had been built up to that point.
     */
    public static String sharedPreferencesAsString() {
        String ret = "";

        try{
            Context context = TinyApplication.getInstance().getApplicationContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            Map<String, ?> allPrefs = prefs.getAll();

            for(Map.Entry<String, ?> entry : allPrefs.entrySet()) {
                ret += "=============SharedPreferences Entry: " + entry.getKey() + " => " + entry.getValue().toString() + "\n\n\n";
            }
        } catch(Throwable t){
            Log.e(TAG, "Fail in sharedPreferencesAsString()", t);
        }

        return ret;
    }

    /**
     * Adds the dummy loyalty feature to the app when it has no real one (non-production builds only).
     * @param appContent
     */
    public static void injectDummyLoyaltyIfTheresNoRealOne(AppContent appContent) {
        // Nothing happens in production builds or for null content.
        if( !TinyApplication.productionBuild && 
            appContent != null) {
            App app = appContent.getApp();
            if(app == null) return;


            // A missing feature is detected by comparing with the AppFeature.EMPTY sentinel, not
            // null. Only in that case is the dummy added, so an existing loyalty feature is never
            // shadowed.
            AppFeature loyalty = app.appFeatureForName("loyalty");
            if(loyalty.equals(AppFeature.EMPTY)){
                AppFeature toInject = getDummyLoyalty();
                // Appends to the list returned by getAppFeatures, changing the app object in
                // place.
                app.getAppFeatures().add(toInject);
                Log.i(TAG, "Injected dummy loyalty: " + toInject);
            }
        }
    }

    /**
     * Preferring the cached copy keeps the same fake program and its original timestamp across
     * calls. A new one is built only when the cache read returns null.
     */
    public static AppFeature getDummyLoyalty(){
        // 1. Try to use the previously saved loyalty
        AppFeature ret = getCachedDummyLoyalty();
        if(ret == null){
            // 2. Generate dummy loyalty program 
            ret = new AppFeature("loyalty");
            ret.setDisplayName("Loyalty");
            ret.setTimeLastUpdated(new Timestamp(System.currentTimeMillis()));

            FeatureData data = new FeatureData();
            data.setLoyaltyEndDate("END_DATE");
            data.setLoyaltyOffer("This is the offer of the loyalty.");
            data.setLoyaltySecurityCode("1ARVn2Auq2/WAqx2gNrL+q3RNjAzXpUfCXrzkA6d4Xa22yhRLy4AC50E+6UTPoscbo31nbOoq51gvkuXzJ6B2w==");
            data.setLoyaltyStampAmount(10);
            // The feature and its data share one Timestamp instance, so both report the same
            // generation time.
            data.setTimeLastUpdated(ret.getTimeLastUpdated());

            ret.setFeatureData(data);

            // 3. Save dummy loyalty program so we can re-use it in the future
            setCachedDummyLoyalty(ret);
        }

        return ret;
    }

    /**
     * Loads or creates the dummy, sets the feature's last-updated time to now and caches it again.
     * The FeatureData timestamp is not touched and keeps its earlier value.
     */
    public static void bumpDummyLoyaltyTimestamp() {
        AppFeature loyalty = getDummyLoyalty();

        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        loyalty.setTimeLastUpdated(timestamp);

        setCachedDummyLoyalty(loyalty);
    }

    /**
     * Changes the live model rather than the cache. It sets the loyalty feature's time to now and
     * puts "<time> => " in front of the offer, so each call adds another prefix ahead of the
     * previous text.
     */
    public static void bumpLoyaltyTimestamp() {
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        AppFeature loyalty = Model.getAppContent().getApp().appFeatureForName("loyalty");
        loyalty.setTimeLastUpdated(timestamp);

        FeatureData data = loyalty.getFeatureData();
        data.setLoyaltyOffer(timestamp.toString() + " => " + data.getLoyaltyOffer());
    }

    /**
     * A null activity does nothing. Preferences are read in doInBackground, and the dialog is
     * built in onPostExecute. Exceptions thrown while creating or starting the task are logged
     * here.
     */
    public static void showSharedPreferences(final ContentActivity contentActivity){
        if(contentActivity != null){
            try{
                new AsyncTaskV2<Void, Void, String>(){
                    @Override
                    protected String doInBackground(Void... params) {
                        String ret = "";
                        try{

                            ret = sharedPreferencesAsString();
                        } catch(Throwable t){
                            Log.e(TAG, "Fail while showing the logs. ", t);
                        }

                        return ret;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        if(contentActivity != null){
                            AlertDialog.Builder builder = new AlertDialog.Builder(contentActivity);

                            builder.setTitle("SharedPreferences");
                            builder.setMessage(result);
                            // The only button just closes the dialog.
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if(dialog != null){
                                        dialog.dismiss();
                                    }
                                }
                            });

                            builder.show();
                        }
                    }}.execute();
            } catch(Throwable t){
                Log.e(TAG, "Fail while showing the SharedPreferences. ", t);
            }
        }
    }

    /**
     * Fire-and-forget: there is no result and no UI. Errors inside are already logged by
     * sharedPreferencesToDownloadsFolder.
     */
    public static void saveSharedPreferences(){
        try{
            new AsyncTaskV2<Void, Void, Void>(){

                @Override
                protected Void doInBackground(Void... params) {
                    sharedPreferencesToDownloadsFolder();
                    return null;
                }}.
            execute();
        } catch(Throwable t){
            Log.e(TAG, "Fail in saveSharedPreferences()", t);
        }
    }

    public static void showLogs(final ContentActivity contentActivity){
        if(contentActivity != null){
            try{
                new AsyncTaskV2<Void, Void, String>(){
                    @Override
                    protected String doInBackground(Void... params) {
                        StringBuilder ret = new StringBuilder();
                        try{
                            // Two separate limits apply: up to 200 lines go to the file and 150
                            // are read for display. In each logcat call, -d dumps the buffer and
                            // exits, and -t keeps only the last N lines.
                            final int saveToFileAmount = 200;
                            // Creates the downloads directory first so that logcat -f has
                            // somewhere to write the file.
                            Storage.getDownloadsDir().mkdirs();
                            String path = Storage.getDownloadsDirPath() + "/tiny-android.log";
                            Log.d(TAG, "Saving log to " + path);
                            // The dialog text comes from the separate logcat call below, not from
                            // the saved file; this one is waited for and then released.
                            Process saveProcess = Runtime.getRuntime().exec("logcat -f " + path + " -d -t " + String.valueOf(saveToFileAmount));
                            // Blocks the background thread until logcat has finished writing the
                            // file before starting the second read.
                            saveProcess.waitFor();
                            saveProcess.destroy();


                            final int displayAmount = 150;
                            // This second call's standard output is read line by line below.
                            Process process =
                                    Runtime.getRuntime().exec("logcat -d -t " + String.valueOf(displayAmount));
                            BufferedReader bufferedReader =
                                    new BufferedReader(new InputStreamReader(process.getInputStream()));

                            // Aux var for iterating logs
                            String cur = "";
                            Stack<String> stack = new Stack<String>();
                            String mustInclude = "com.fennotix";

                            // First iterate/filter them, keeping only the app's own lines
                            while ((cur = bufferedReader.readLine()) != null){
                                // Only lines containing "com.fennotix" are kept, so the dialog can
                                // show fewer than the 150 lines read. Pushing onto a stack and
                                // popping later reverses the order, so the newest line appears
                                // first.
                                if(cur.contains(mustInclude)){ stack.push(cur); }
                            }

                            // The reader is closed and the process released only after all of its
                            // output has been consumed.
                            bufferedReader.close();
                            process.destroy();

                            // And then iterate the filtered stack of logs in reverse
                            while(!stack.empty()){ ret.append(stack.pop() + "\n\n\n"); }
                        } catch(Throwable t){
                            Log.e(TAG, "Fail while showing the logs. ", t);
                        }

                        // After a failure this returns whatever was appended so far, possibly "".
                        return ret.toString();
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // Runs on the main thread and shows the dialog even when the result is
                        // empty.
                        AlertDialog.Builder builder = new AlertDialog.Builder(contentActivity);

                        builder.setTitle("Logs");
                        builder.setMessage(result);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if(dialog != null){
                                    dialog.dismiss();
                                }
                            }
                        });

                        builder.show();
                    }}.execute();
            } catch(Throwable t){
                Log.e(TAG, "Fail while showing the logs. ", t);
            }
        }
    }
}
