/*
 * Hosts the app's main screen: a ViewPager of feature fragments kept in step with a TabHost, plus
 * a scrollable tab strip and a sliding list menu when there are more than five features. onCreate
 * registers four local model-event receivers and then builds the UI. One sorted fragment list
 * feeds the pager adapter, the tabs and the menu, so a position means the same feature in all
 * three. Model broadcasts drive the prompts: blocked or cancelled notices that close the screen, a
 * relaunch prompt when content changes, and an APK update prompt. Accepting an update downloads
 * the APK under a progress dialog, checks its size and signing certificate, then hands it to the
 * system installer.
 */
package com.fennotix.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.google.common.base.Strings;
import com.fennotix.R;
import com.fennotix.TinyApplication;
import com.fennotix.adapter.MenuListAdapter;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.fragment.DynamicFeatureFragmentComparator;
import com.fennotix.fragment.DynamicFeatureFragmentFactory;
import com.fennotix.fragment.EmbeddableIntoTabHost;
import com.fennotix.location.LocationService;
import com.fennotix.model.App;
import com.fennotix.model.AppContent;
import com.fennotix.model.AppFeature;
import com.fennotix.model.AppState;
import com.fennotix.model.Model;
import com.fennotix.model.ModelUtils;
import com.fennotix.push.ParseSDKHelper;
import com.fennotix.service.FileDownloadAsyncTask;
import com.fennotix.slidingmenu.lib.SlidingMenu;
import com.fennotix.test.TestManager;
import com.fennotix.util.Storage;
import com.fennotix.util.TrackingUtils;
import com.fennotix.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ContentActivity extends FragmentActivity implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener{

	private static final String TAG = ContentActivity.class.getName();
	/**
	 * MIME type put on the ACTION_VIEW intent so the system opens the downloaded file with the
	 * package installer.
	 */
	private static final String ANDROID_PACKAGE_ARCHIVE = "application/vnd.android.package-archive";

	/**
	 * Built and sorted by initDynamicFeatureFragments(); entry i is pager page i, tab i and menu
	 * row i, so any reordering must happen before the pager, tabs and menu read it. Stays null if
	 * building it failed.
	 */
	private List<DynamicFeatureFragment> dynamicFeatureFragments;
	protected FeaturePagerAdapter featurePagerAdapter;
	/**
	 * Only looked up in the scrollable layout; centerTabItem() uses it only when tabs are
	 * scrollable.
	 */
	protected HorizontalScrollView horizontalScrollView;
	private ViewPager viewPager;
	protected TabHost tabHost;
	protected ListFragment listFragment;
	
	private SlidingMenu slidingMenu;
	private ListView menuListView;
	
	/**
	 * Kept in fields so a repeated event can see a dialog is already showing, and so onDestroy()
	 * can dismiss whatever is still open.
	 */
	private AlertDialog alertDialogUpdate;
	private AlertDialog alertDialogRelaunch;
	private ProgressDialog progressDialog;
	
	// /////////////////////////////////////////////////////////////////
	// Activity
	// /////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (TinyApplication.DEBUG) {
			Log.d(TAG, "ENTERING " + getClass().getSimpleName() + "#onCreate()");
		}
		TinyApplication.getInstance().initDataDirsOnSDCard();
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set, which initUI() does
		// below; Android throws if the order is reversed.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		Model.applyTemporaryBaseDirPath();
		// Receivers are registered before the Model.init() fallback below, so a MODEL_READY
		// broadcast sent during init can reach this activity.
		subscribeToModelEvents();
		if (!Model.isModelReady()) {
			Log.e(TAG, "Model is not ready, but ContentActivity is running.");
			// The screen is still built from whatever the model holds; any failure inside initUI()
			// is logged rather than thrown.
			Model.init();
		}

		initUI();
		if (TinyApplication.DEBUG) {
			Log.d(TAG, "EXITING " + getClass().getSimpleName() + "#onCreate()");
		}
	}

	private void initUI() {
		try {
			int contentViewId;
			// The fragment list does not exist yet, so this decision falls back to the feature
			// count read from the model.
			if (areTabsScrollable()) {
				contentViewId = R.id.contentViewTabsScrollable;
				setContentView (R.layout.slide_menu);
			} else {
				contentViewId = R.id.contentViewTabsNotScrollable;
				setContentView (R.layout.tabs_viewpager_layout_no_scroll);
			}
		    // The chosen view becomes the whole content, so later findViewById() calls only search
		    // beneath it; each layout's ids must sit under its own content view.
		    View contentView = findViewById(contentViewId);
			setContentView(contentView);
			
			// Loading the background image can run out of memory on low-memory devices, or fail on
			// a missing or badly sized image; the tabs are set up without it.
			try {
				initBackgroundImage();
			}
			catch (Throwable t) {
				// ignore.
				Log.e(TAG, "Fail in initBackgroundImage()", t);
			}
			
			// Order matters: the pager and the tab host both read dynamicFeatureFragments, and the
			// sliding menu is built last from the same list.
			initDynamicFeatureFragments();
			initViewPager();
			initTabHost();
			
			if (areTabsScrollable()) {
				initSlidingMenu ();
			}
		} catch (Throwable t) {
			Log.e(TAG, "Fail in initUI()", t);
		}
	}

	/**
	 * Only non-production builds get the test context menu; views opt in by calling this.
	 */
	public void enableContextMenuForView(View view){
		try {
			if (!TinyApplication.productionBuild){
				this.registerForContextMenu(view);
			}
		} catch (Throwable t) {
			Log.e(TAG, "Fail in enableContextMenuForView()", t);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.layout.context_menu, menu);
		} catch (Throwable t) {
			Log.e(TAG, "Fail in onCreateContextMenu()", t);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (TinyApplication.DEBUG) {
			Log.d(TAG, "ENTERING " + getClass().getSimpleName() + "#onResume()");
		}
		// Nothing below runs until the model is ready, since each step reads model content.
		if(Model.isModelReady()){
			// Dynamic images get three quarters of the display width, e.g. 720 px gives 540.
			ModelUtils.setDynamicImagesWidth((int)(getScreenWidth()*0.75));
			hackViewPagerToPreloadNextPage();
	        ParseSDKHelper.initParseSDKInBackground(this);
	        
	        LocationService.getInstance().synchronizeMonitoring();
	        
			initFacebookSDK();	  
			
			if (TinyApplication.DEBUG) {
				Log.d(TAG, "EXITING " + getClass().getSimpleName() + "#onResume()");
			}
		}
	}
	
	@Override
	protected void onPause() {
		if (TinyApplication.VERBOSE) {
			Log.v(TAG, "ENTERING onPause()");
		}

		// clearCache(true) clears the WebView cache shared by the whole app, including disk files,
		// so a throwaway instance is enough.
		WebView navigationWebView = new WebView (this);
		navigationWebView.clearCache(true);
		super.onPause();
		
		// Tracking data is flushed on every pause, before the process may be stopped.
		TrackingUtils.syncTracking(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// In the shell app, Back returns to the login screen and closes this one instead of the
		// default behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK && TinyApplication.isShellApp())
		{
			Utils.startActivity(this, LoginActivity.class);
			finish();
			handled = true;
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
	@Override
	public void onLowMemory(){
		super.onLowMemory();
		Log.e(TAG, "onLowMemory warning received in ContentActivity.");
	}

	@Override
	protected void onDestroy() {
		if (TinyApplication.VERBOSE) {
			Log.v(TAG, "ENTERING onDestroy()");
		}
		
		super.onDestroy();
		
		// Dialogs still attached to a destroyed activity would leak their window, so each one is
		// dismissed and its field cleared.
		if (alertDialogUpdate != null) {
			alertDialogUpdate.dismiss();
			alertDialogUpdate = null;
		}

		if (alertDialogRelaunch != null) {
			alertDialogRelaunch.dismiss();
			alertDialogRelaunch = null;
		}
		
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		// Stop tracking.
		TrackingUtils.stopTracking(this);

		// Pairs with subscribeToModelEvents() in onCreate(); all four receivers are removed.
		unSubscribeFromModelEvents();
	}

    /**
     * Scrolls forward and straight back, so each call ends at the starting offset.
     */
    public void scrollViewPagerBy(int pixelsToScrollBy) {
    	if (viewPager != null){
    		viewPager.scrollBy(pixelsToScrollBy, 0);
    		viewPager.scrollBy(-pixelsToScrollBy, 0);
    	}
    }

    // Part of the OnPageChangeListener
    @Override
    public void onPageScrollStateChanged(int state) {
    	// Nudge the pager by one pixel once scrolling has settled.
    	 if (state == ViewPager.SCROLL_STATE_IDLE){
         	// Every settled scroll leaves the pager one pixel past the page edge, matching the
         	// offset hackViewPagerToPreloadNextPage() sets.
         	viewPager.scrollBy(1, 0);
         }
    }
    // Part of the OnPageChangeListener
    @Override
    public void onPageScrolled(int position, float positionOffset,	int positionOffsetPixels) {
    	
    }
    // Part of the OnPageChangeListener
    @Override
    public void onPageSelected(final int whatPageIndex) {
    	try {
    		// Keeps the tab host on the same index. The resulting onTabChanged() sets the pager to
    		// the page it is already on, so the two listeners settle on one index.
    		tabHost.setCurrentTab(whatPageIndex);
        	DynamicFeatureFragment featureFragment = dynamicFeatureFragments.get(whatPageIndex);
        	featureFragment.onSelected();
        	// Static position read by the sliding menu code.
        	SlidingMenu.tab_position=whatPageIndex;
    	}
    	catch (Throwable t){
    		Log.e(TAG, "Fail in onPageSelected()");
    	}
    }

	// /////////////////////////////////////////////////////////////////
	// OnTabChangeListener
	// /////////////////////////////////////////////////////////////////

    @Override
    public void onTabChanged(String tabsTag) {
    	try {
    		// The tab host has already switched, so its current index is the page to show.
    		int position = tabHost.getCurrentTab();
    		viewPager.setCurrentItem(position);
    		// The tab tag becomes part of the tracked page path (see sendTabChangedTrackingInfo).
    		sendTabChangedTrackingInfo(tabsTag);
    		if (areTabsScrollable()){
    			centerTabItem(position);
    		}
    	} catch (Throwable t) {
    		Log.e(TAG, "Fail in onTabChanged()", t);
    	}
    }

    // /////////////////////////////////////////////////////////////////
    // APK update prompt.
    // /////////////////////////////////////////////////////////////////

    private void restartActivity(){
    	// The same launching intent is reused; CLEAR_TOP with NEW_TASK starts the activity fresh,
    	// so onCreate() rebuilds the UI from the model.
    	Intent intent = getIntent();
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    	finish();
    	startActivity(intent);
    }
    
    private void showAppRelaunchDialog(){
    	try {
	    	// An open update prompt also suppresses this one; handleAppAssetsChangeEvent() records
	    	// whether it actually appeared.
	    	if ((alertDialogUpdate != null && alertDialogUpdate.isShowing())
	    			|| (alertDialogRelaunch != null && alertDialogRelaunch.isShowing())){
	        	// No need to show the dialog again if it's already being displayed.
	    		return;
	    	}
	    	
	    	alertDialogRelaunch = null;
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	// Only the title and button carry text.
	    	builder.setMessage("");
	    	// Not cancelable and with no negative button, so the only way out is restarting.
	    	builder.setCancelable(false);
	    	
	    	String positiveLabel = getString(R.string.update_prompt_positive_json);
	    	builder.setTitle(R.string.update_prompt_title);
	    	
	    	DialogInterface.OnClickListener onPositiveClicked = new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			dialog.dismiss();
	    			handleUserRestartedToUpdate();
	    		}
	    	};
	    	builder.setPositiveButton(positiveLabel, onPositiveClicked);
	    	alertDialogRelaunch = builder.create();
	    	alertDialogRelaunch.show();  
    	} catch (Throwable t){
    		Log.e(TAG, "Fail in showAppRelaunchDialog()", t);
    	}
    }
    
    private void handleUserRestartedToUpdate(){
    	try {
			// The temporary base directory is applied before the restart so the new instance reads
			// the new content.
			Model.applyTemporaryBaseDirPath();
			
			// Clearing the flag lets a later assets-changed event prompt again.
			TinyApplication.getInstance().setPromptedForRelaunch(false);
			restartActivity();
    	} catch (Throwable t){
    		Log.e(TAG, "Fail in handleUserRestartedToUpdate()", t);
    	}
    }
    
    private void showUpdateDialog(final AppContent newAppContent){
    	// An update prompt or a download already in progress blocks a second prompt.
    	if ((alertDialogUpdate != null && alertDialogUpdate.isShowing())
    			|| (progressDialog != null && progressDialog.isShowing())){
        	// No need to show the dialog again if it's already being displayed.
    		return;
    	}
    	
		if (newAppContent == null) {
			Log.e(TAG, "Cannot show the update dialog, newAppContent is null.");
			return;
		}

		App app = newAppContent.getApp();
		// Forced updates get a different title and label, no postpone button and no cancel by
		// Back.
		boolean updatesAreForced = app.getUpdatesAreForced();

    	alertDialogUpdate = null;
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage("");
    	// Overridden below by setCancelable(!updatesAreForced).
    	builder.setCancelable(false);
    	
    	String positiveLabel = null;
    	if (updatesAreForced){
    		positiveLabel = getString(R.string.update_prompt_positive_required);
    		builder.setTitle(R.string.update_prompt_title_required);
    	} else {
    		positiveLabel = getString(R.string.update_prompt_positive_apk);
    		builder.setTitle(R.string.update_prompt_title);
    	}
    	
    	DialogInterface.OnClickListener onPositiveClicked = new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			// The download starts before this dialog closes; its progress dialog then keeps
    			// the showUpdateDialog() guard closed.
    			downloadAndInstallAPK(newAppContent);
    			dialog.dismiss();
    		}
    	};
    	builder.setPositiveButton(positiveLabel, onPositiveClicked);
    	
    	if (! updatesAreForced) {
	      	String negativeLabel = getString(R.string.update_prompt_negative_postpone);
	    	DialogInterface.OnClickListener onNegativeClicked = new  DialogInterface.OnClickListener(){
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) {
	    			dialog.dismiss();
	    		}
	    	};
	    	builder.setNegativeButton(negativeLabel, onNegativeClicked);
    	}
    	// Non-forced prompts can be dismissed with Back; forced ones cannot.
    	builder.setCancelable(!updatesAreForced);
    	
    	alertDialogUpdate = builder.create();
    	alertDialogUpdate.show();  
    }
    
    private void downloadAndInstallAPK(final AppContent newAppContent) {
    	if (newAppContent == null) {
    		Log.e(TAG, "Cannot start the update, newAppContent is null.");
    		return;
    	}

    	AppState appState = newAppContent.getAppState();
    	if (appState == null) {
    		Log.e(TAG, "Cannot start the update, AppState is null.");
    		return;
    	}

    	// URL, version and expected size all come from the new app state, not the running one.
    	String installUrl = appState.getInstallUrl();
    	String appName = getString(R.string.app_name);
    	String version = appState.getVersion();
    	
    	// Final so the task's onPostExecute() callback can pass it on to the size check.
    	final int expectedApkSize = appState.getApkSize();
    	
    	// File name is the app label, an underscore and the version, e.g. "Reader" and "2.1" give
    	// "Reader_2.1.apk".
    	String apkName = appName + "_" + version + ".apk";

    	if (TinyApplication.DEBUG) {
    		Log.d(TAG, "Downloading " + apkName + " from " + installUrl);
    	}     	

    	// Downloading the new .apk.
        progressDialog = new ProgressDialog (ContentActivity.this);
        String labelUpdating = getString(R.string.update_prompt_downloading);
        progressDialog.setMessage(labelUpdating);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        // Horizontal, non-cancelable bar fed by the task's percentage updates until
        // onApkFileDownloaded() dismisses it.
        progressDialog.show();

        // Create a new asynchronous task for downloading, passing it the application context, the directory path, the file name and the url.
        String downloadsDirPath = Storage.getDownloadsDirPath();

        // A single URL maps to the .apk name, so the result map holds at most one file.
        HashMap<String,String> urlsToFileNames = new HashMap<String,String>();
        urlsToFileNames.put(installUrl, apkName);
    	FileDownloadAsyncTask fileDownloadAsyncTask = new FileDownloadAsyncTask (getApplicationContext(), downloadsDirPath, urlsToFileNames, true){
    		
    		@Override
    		protected void onProgressUpdate(Integer... values) {
                // The first progress value is treated as a percentage for the horizontal bar.
                Integer progressPercentage = values[0];
                if (progressDialog != null) {
                	progressDialog.setProgress(progressPercentage);
                }
                super.onProgressUpdate(values);
    		}
    		
			@Override
			protected void onPostExecute(Map<String, File> results) {
				// Validation and launching happen on the UI thread once the task finishes.
				onApkFileDownloaded(results, expectedApkSize);
				super.onPostExecute(results);
			}
    	};

    	fileDownloadAsyncTask.execute(new String[] {installUrl});
    }

    protected void onApkFileDownloaded(Map<String, File> results, int expectedApkSize) {
    	Log.d(TAG, "Finished downloading the .apk file.");
    	
		// Update files downloading is finished
        if (progressDialog != null) {
			progressDialog.dismiss();
        }
		
        // This screen closes before the installer starts, so it is not on top when the update is
        // applied.
        finish();  
		
		File apkFile = null;
		Iterator<File> iterator = results.values().iterator();
		// Only one file is downloaded, so the first result is the .apk.
		boolean apkDownloadedSuccessfully = iterator.hasNext();
		if (apkDownloadedSuccessfully) {
			apkFile = iterator.next();
		}
		boolean apkValidity = isApkFileValid(apkFile, expectedApkSize);
		if(apkValidity){
			// The installer is launched only when both the size and the certificate checks pass;
			// otherwise a debug toast reports the failure.
			launchUpdateInstallationActivity(apkFile);
		} else {
			Log.e(TAG, "Downloaded apk is invalid.");
			Utils.showDebugToast("Update process failed: APK is not valid.");
		}
    }
    
    private boolean isApkFileValid(File apkFile,long expectedApkSize){
    	boolean isApkFileValid = false;
    	try {
	    	if (apkFile == null) {
	    		Log.e(TAG, "apkFile is null, returning not valid.");
	    		return false;
	    	}

	    	long apkFileSize = apkFile.length();
	    	// The size check runs first and short-circuits: an expected size of 5000000 with a
	    	// 4999000-byte file fails without reading signatures. Any exception, including the
	    	// package lookup, makes the result false.
	    	isApkFileValid = apkFileSize >= expectedApkSize && isSignedLikeInstalledApp(apkFile);
	    			
			if (TinyApplication.INFO) {
				Log.i(TAG, "isApkFileValid=" + isApkFileValid + ", apkFileSize=" + apkFileSize + ", expectedApkSize=" + expectedApkSize);
			}

    	} catch (Throwable t) {
    		Log.e(TAG, "Error in isApkFileValid()", t);
    	}
    	return isApkFileValid;
    }

    private boolean isSignedLikeInstalledApp(File apkFile) throws PackageManager.NameNotFoundException {
    	PackageManager packageManager = getPackageManager();
    	// Reads the certificates embedded in the downloaded archive without installing it.
    	PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    	if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
    		Log.e(TAG, "Could not read the signatures of " + apkFile.getAbsolutePath());
    		return false;
    	}
    	// Throws NameNotFoundException if the running package cannot be found; isApkFileValid()
    	// catches it and reports the file as invalid.
    	PackageInfo installedInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
    	if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
    		return false;
    	}
    	// Compares as sets, so the order of certificates does not matter, but both sides must hold
    	// exactly the same certificates.
    	boolean sameSigner = new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
    			.equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
    	if (!sameSigner) {
    		Log.e(TAG, "Downloaded apk is not signed with the certificate of the installed app.");
    	}
    	return sameSigner;
    }

    private void launchUpdateInstallationActivity(File apkFile) {
    	try {
	        if (apkFile.exists() == false) {
	        	Log.e(TAG, "Does not exist: " + apkFile.getAbsolutePath());
	        } else {
	    		// The model is pointed back at the bundled assets before the installer takes over.
	    		Model.resetBaseDirPathToAssetsFolder();
				Uri apkUri = Uri.fromFile(apkFile);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Opening a file URI with the package-archive type hands the file to the system
				// installer.
				intent.setDataAndType(apkUri, ANDROID_PACKAGE_ARCHIVE);
				startActivity(intent);
	        }
    	} catch (Throwable t) {
    		Log.e(TAG, "Fail in launchUpdateInstallationActivity()");
    	}
    }
    
    
	// /////////////////////////////////////////////////////////////////
	// Private methods
	// /////////////////////////////////////////////////////////////////

    private void initTabHost() {
    	tabHost = (TabHost) findViewById (android.R.id.tabhost);
        // A TabHost found by id must be set up before tabs are added.
        tabHost.setup();

        // Each fragment adds its own tab, in list order, so tab indices match pager positions.
        for (EmbeddableIntoTabHost embeddableIntoTabHost : dynamicFeatureFragments) {
        	embeddableIntoTabHost.embedIntoTabHost(this, tabHost);
		}
        // The listener is attached only after all tabs exist.
        tabHost.setOnTabChangedListener (this);
    }

    private void initFacebookSDK (){
    	try {	    	
	    	// Init the Facebook SDK.
	        Context applicationContext = getApplicationContext();
	        AppContent appContent = Model.getAppContent();
	        App app = appContent.getApp();
	        String facebookAppId = app.getFacebookAppId();
	        
	        // Activation is skipped when the app has no Facebook id; a missing model only causes a
	        // logged exception.
	        if (Strings.isNullOrEmpty(facebookAppId)) {
	        	if (TinyApplication.INFO) {
	        		Log.i(TAG, "FacebookSDK: App ID missing, skipped init.");
	        	}
	        } else {
		        AppEventsLogger.activateApp(applicationContext, facebookAppId);
		        
		        if (TinyApplication.INFO) {
		        	Log.i(TAG, "FacebookSDK: activated app with " + facebookAppId);
		        }
	        }
    	} catch (Throwable t) {
    		Log.e(TAG, "Fail in initFacebookSDK()", t);
    	}
    }
    
    private void initViewPager() {
    	FragmentManager fragmentManager = getSupportFragmentManager();
    	int size = dynamicFeatureFragments.size();
        // The page count is fixed at creation time from the list size.
        featurePagerAdapter = new FeaturePagerAdapter(fragmentManager, size);
        viewPager = (ViewPager) super.findViewById(R.id.viewpager);
        viewPager.setAdapter(featurePagerAdapter);
        viewPager.setOnPageChangeListener(this);
        // The limit equals the page count, so every feature page stays alive once created.
        viewPager.setOffscreenPageLimit(size);
        
        if (areTabsScrollable()){
        	// Only the scrollable layout contains this view.
        	horizontalScrollView = (HorizontalScrollView) super.findViewById(R.id.horizontalscrollview);
        }
    }

    // After a delay, scrolls the ViewPager one pixel past the current page and
    // notifies the current fragment that it has been selected.
    private void hackViewPagerToPreloadNextPage() {
		try {
	    	viewPager.postDelayed(new Runnable() {
	    		@Override
		    	public void run() {
					try {
				        // One pixel past the current page's left edge, e.g. page 2 at width 720
				        // scrolls to 1441.
				        int scrollToX = viewPager.getCurrentItem() * viewPager.getWidth() + 1;
				        viewPager.scrollTo(scrollToX, 0);
				        // The current fragment is told it is selected, just as onPageSelected()
				        // would do.
				        DynamicFeatureFragment currentDynamicFeatureFragment = dynamicFeatureFragments.get(viewPager.getCurrentItem());
				        currentDynamicFeatureFragment.onSelected();
					} catch (Throwable t) {
						Log.e(TAG, "Fail in hackViewPagerToPreloadNextPage()#run", t);
					}
		    	}
	    	}, 1000);
		} catch (Throwable t) {
			Log.e(TAG, "Fail in hackViewPagerToPreloadNextPage()", t);
		}
    }
    
    // /////////////////////////////////////////////////////////////////
    // Sliding menu
    // /////////////////////////////////////////////////////////////////
    
    /**
     * Sets up the alternate menu in case we have a lot of tabs
     */
    private void initSlidingMenu() {		
		menuListView = (ListView) findViewById(R.id.menuList);
		
		ArrayAdapter<String> adapter = new MenuListAdapter(this,dynamicFeatureFragments);
		slidingMenu = (SlidingMenu) findViewById(R.id.slidingmenulayout);
		
        menuListView.setAdapter(adapter);
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

					        // Moving the pager fires onPageSelected(), which moves the tab host to
					        // the same index.
					        viewPager.setCurrentItem(position);
					        // Brings the content back above the menu after a row is picked.
					        slidingMenu.showAbove();
			}
        	
        });
    }
    
    // /////////////////////////////////////////////////////////////////
    // Custom background image.
    // /////////////////////////////////////////////////////////////////
    
    private void initBackgroundImage() {
    	ImageView iv = (ImageView) findViewById (R.id.custom_img_view);
    	String bgPosition = getString (R.string.theme_background_image_position);
    	
    	Rect rectangle= new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
    	InputStream inputStream = null;

    	// With the base directory on the assets folder, the bundled web/bg.png is used; otherwise
    	// bg.png in the base directory, falling back to the bundled copy if it is missing.
    	if  (Model.baseDirPointsToAssetsFolder()) {
    		try {
    			inputStream = getAssets().open("web/bg.png");
    		} catch (IOException ioe){
	    		Log.e(TAG, "Failed to get bg.png", ioe);
	    	}
    	} else {
    		String baseDir = Model.getBaseDirPath();
    		File bg = new File (baseDir, "bg.png");
    		try {
    			inputStream = new FileInputStream(bg);
    		} catch (FileNotFoundException fnfe) {
	    		Log.e(TAG, "Failed to create FileInputStream for bg.png", fnfe);
	    		try {
	    			inputStream = getAssets().open("web/bg.png");
	    		} catch (IOException ioex){
		    		Log.e(TAG, "Failed to get bg.png. Using the assets.", ioex);
		    	}
    		}
    	}
    	
        // Decoded from whichever stream was opened; the stream is closed right after.
        Bitmap bmp = BitmapFactory.decodeStream(inputStream);
        if (inputStream != null) {
        	try {
        		inputStream.close();
        	} catch (IOException ioe) {
        		Log.e(TAG, "Failed to close bg.png", ioe);
        	}
        }
        
        // The visible frame's right edge serves as the screen width.
        int screenWidth = rectangle.right;
        int heightBasedOnScreenWidth;
        
        // Shrink to the screen width, keeping the proportion.
        if (screenWidth < bmp.getWidth()){
        	// Keeps the aspect ratio, e.g. 1080x1920 on a 720-wide frame becomes 720x1280.
        	heightBasedOnScreenWidth = bmp.getHeight() * screenWidth / bmp.getWidth();
        	bmp = Bitmap.createScaledBitmap(bmp, screenWidth, heightBasedOnScreenWidth, false);
        }

        int heightTabBar = 64;
        // Space for the tab bar: 64 dp converted to pixels for this display.
        heightTabBar = (int) Utils.convertDpToPixel(heightTabBar, this);
        
        // Height left for the image, e.g. frame bottom 1230 minus a 128 px tab bar gives 1102.
        int screenHeight = rectangle.bottom - heightTabBar;
        
        double proportion = (double)Math.max(bmp.getHeight(), bmp.getWidth()) /	Math.min(bmp.getHeight(), bmp.getWidth()); 
        // Always long side over short side, so the result is taller than wide: 720x1280 gives 1.78
        // and height 1280, while a 720x400 image also becomes 1296 tall.
        heightBasedOnScreenWidth = (int)Math.floor(proportion * screenWidth);
    	bmp = Bitmap.createScaledBitmap(bmp, screenWidth, heightBasedOnScreenWidth, true);

        int x = 0;
        int y = 0;
        
        // An empty or unset position keeps the top of the image (y = 0).
        if (bgPosition != null && ! bgPosition.equals("")) {
	    	x = 0;
	    	y = 0;
	    	
	    	// With 1280 against 1102 there are 178 px to crop; "center" starts at y = 89, "bottom"
	    	// at y = 178.
	    	int heightToCropAway = bmp.getHeight() - screenHeight;
	    	if (bgPosition.equals("center")){
	    		if (heightToCropAway > 0) {
	    	    	y = heightToCropAway / 2;
	    		}
	    	} else if (bgPosition.equals("bottom")){
	    		if (heightToCropAway > 0) {
	    			y = heightToCropAway;
	    		}
	    	}
    	}
    	
    	// createBitmap requires y + height to fit inside the scaled bitmap, so an image shorter than
    	// the visible area is used whole and stretched by FIT_XY.
    	bmp = Bitmap.createBitmap(bmp, x, y, screenWidth, Math.min(screenHeight, bmp.getHeight()));
    	
		// FIT_XY stretches the cropped bitmap over the whole image view.
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
    	iv.setImageBitmap(bmp);
	}
	// /////////////////////////////////////////////////////////////////
	// Getting the list of dynamic features and tabs.
	// /////////////////////////////////////////////////////////////////
	
    private void initDynamicFeatureFragments(){
    	try {
    		Set<AppFeature> appFeatures = Model.getAppContent().getApp().getAppFeatures();
	    	// An empty feature set is only logged; the factory is still called with it.
	    	if (appFeatures == null || appFeatures.isEmpty()){
	    		Log.e(TAG, "No AppFeatures in the Model.");
	    	}
	        	    
	    	dynamicFeatureFragments = DynamicFeatureFragmentFactory.createInstances(appFeatures);
	    	
			if (TinyApplication.DEBUG){
				Log.d(TAG, "Sorting the features: " + dynamicFeatureFragments);
			}
			DynamicFeatureFragmentComparator dynamicFeatureFragmentComparator = new DynamicFeatureFragmentComparator();
	    	// This sort fixes the index of every feature in the pager, tabs and menu.
	    	Collections.sort(dynamicFeatureFragments, dynamicFeatureFragmentComparator);
			
			if (TinyApplication.DEBUG){
				Log.d(TAG, "Sorted fragments: " + dynamicFeatureFragments);
			}
    	} catch (Throwable t){
    		Log.e(TAG, "Fail in initDynamicFeatureFragments()", t);
    	}
    }
    
	// /////////////////////////////////////////////////////////////////
	// Center the selected tab if needed.
	// /////////////////////////////////////////////////////////////////

    @SuppressWarnings("deprecation")
	private void centerTabItem(int position){
    	try {
	        // Keeps the tab host on the position even when called from elsewhere.
	        tabHost.setCurrentTab(position);
	        TabWidget tabWidget = tabHost.getTabWidget();
	        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
	        int leftX = tabWidget.getChildAt(position).getLeft();
	        // Left scroll that puts the tab's centre in the screen's centre, e.g. left 900, width
	        // 200, screen 720 gives 900 + 100 - 360 = 640.
	        int newX = leftX + (tabWidget.getChildAt(position).getWidth() / 2) - (screenWidth / 2);
	        // Tabs near the start would give a negative offset, so it is clamped to 0.
	        if (newX < 0) {
	        	newX = 0;
	        }
	        horizontalScrollView.smoothScrollTo(newX, 0);
    	} catch (Throwable t){
    		Log.e(TAG, "Fail in centerTabItem()", t);
    	}
    }
    
	// /////////////////////////////////////////////////////////////////
	// Model events handling.
	// /////////////////////////////////////////////////////////////////
    
    private final BroadcastReceiver	onModelReadyBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				AppContent appContent = Model.getAppContent();
				// Missing content, app or state means the model could not be loaded; the error
				// dialog closes this screen.
				if (appContent == null || appContent.getApp() == null || appContent.getAppState() == null) {
					Log.e(TAG, "Model was not ready.");
					showConnectionRequiredError();
					
				} else {
			    	// Only when offline are blocked or cancelled states reported here, blocked
			    	// first.
			    	if (! Utils.isNetworkAvailable() && Model.getAppContent().getAppState().getBlocked()){
			    		showInvalidAppError(getString(R.string.blocked_prompt_content));
			    	} else if (! Utils.isNetworkAvailable() && Model.getAppContent().getAppState().getCancelled()){
			    		showInvalidAppError(getString(R.string.canceled_prompt_content));
			    	}
				}
			} catch (Throwable t) {
				Log.e(TAG, "Fail in onModelReadyBroadcastReceiver()", t);
			}
		}
	};
	
	/**
	 * Non-cancelable dialog whose OK closes this activity.
	 */
	private void showConnectionRequiredError() {
		String errorMessage = getString(R.string.connection_required_error);
		
		try {
			DialogInterface.OnClickListener onPositiveClicked = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			};

			AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setMessage(errorMessage)
				.setCancelable(false)
				.setPositiveButton("OK", onPositiveClicked)
				.create();
			alertDialog.show();
		} catch (Throwable t) {
			Log.e(TAG, "Failed to show error message: ", t);
		}
	}


	private final BroadcastReceiver	onModelChangedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onModelChangedBroadcastReceived(context, intent);
		}
	};

	/**
	 * The new content arrives as an intent extra; without it only a debug toast is shown.
	 */
	protected void onApkUpdateAvailableBroadcast(Context context, Intent intent) {
		AppContent newAppContent = ModelUtils.getExtraAppContent(intent);
		if (newAppContent == null) {
			Utils.showDebugToast("Update process failed. Please try again later.");
		}
		else {
			showUpdateDialog (newAppContent);
		}
	}

    protected void onModelChangedBroadcastReceived(Context context, Intent intent) {
    	try {
    		AppContent appContent = Model.getAppContent();
	    	// Blocked wins over cancelled, and both win over a content timestamp change.
	    	if (appContent.getAppState().getBlocked()){
	    		showInvalidAppError(getString(R.string.blocked_prompt_content));
	    	} else if (appContent.getAppState().getCancelled()){
	    		showInvalidAppError(getString(R.string.canceled_prompt_content));
			} else if (mainTimestampChanged(intent)) {
	    		// While model operations run, no prompt is shown; a later change event can raise
	    		// it.
	    		if (Model.anyOperationsRunning()){
	    			return;
	    		}
	    		
				Utils.showDebugToast("Content timestamp changed.");

		        // Push setup and location monitoring are refreshed for the new content before the
		        // relaunch prompt.
		        ParseSDKHelper.initParseSDKInBackground(this);

		        LocationService.getInstance().synchronizeMonitoring();
		        
				showAppRelaunchDialog();
			}
		} catch (Throwable t) {
			Log.e(TAG, "Error in onModelChangedBroadcastReceived()");
		}
    }
    
    private boolean mainTimestampChanged(Intent intent) {
    	boolean mainTimestampChanged = false;
    	try {
    		if (intent != null) {
    			// A null intent or a missing extra counts as no change.
    			mainTimestampChanged = intent.getBooleanExtra(Model.TIMESTAMP_CHANGED, false);
    		}
    	} catch (Throwable t) {
    		Log.e(TAG, "Fail in mainTimestampChanged()", t);
    	}
    	return mainTimestampChanged;
    }

    /**
     * Shows a non-cancelable notice whose only button closes this activity. Always returns true,
     * even when showing the dialog failed.
     */
    public boolean showInvalidAppError(String message){
    	try {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.discontinued_prompt_title);
	        builder.setMessage(message);
	        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	finish();
	            }
	        });
	    	builder.setCancelable(false);
	        AlertDialog quitAlertDialog = builder.create();
	        // The message view exists only after show(), so its text is centred after this call.
	        quitAlertDialog.show();
	        ((TextView) quitAlertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
    	} catch (Throwable t) {
    		Log.e(TAG, "Fail in showInvalidAppError()", t);
    	}
        
        return true;
    }
    
    private final BroadcastReceiver	onApkUpdateAvailableBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onApkUpdateAvailableBroadcast(context, intent);
		}
	};

    private final BroadcastReceiver	onAppAssetsChangedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleAppAssetsChangeEvent();
		}
	};
	
	/**
	 * Prompts for a relaunch only when TinyApplication says so, then records whether the dialog is
	 * actually on screen.
	 */
	private void handleAppAssetsChangeEvent(){
		try {
			if (TinyApplication.DEBUG){
				Log.d(TAG, "Model changed => newer timestamp.");
				
			}
			
			// The flag is set once the prompt is on screen, so it appears once until
			// handleUserRestartedToUpdate() clears it; one held back by the update dialog is
			// shown at the next event.
			boolean shouldShowRelaunchDialog = TinyApplication.getInstance().shouldShowRelaunchDialog();
			if (shouldShowRelaunchDialog){
				showAppRelaunchDialog();
				TinyApplication.getInstance().setPromptedForRelaunch(alertDialogRelaunch != null && alertDialogRelaunch.isShowing());
			}
    	} catch (Throwable t){
    		Log.e(TAG, "Fail in handleAppAssetsChangeEvent()", t);
    	}
	}

	/**
	 * Registers with LocalBroadcastManager, so only broadcasts sent inside this app's process
	 * arrive. Each receiver forwards to a method of this activity.
	 */
	private void subscribeToModelEvents() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		if (TinyApplication.DEBUG) {
			Log.d(TAG, "Subscribing for the APP_CHANGED Model event.");
		}
		IntentFilter intentFilterModelReady = new IntentFilter(Model.Events.MODEL_READY);
        localBroadcastManager.registerReceiver(onModelReadyBroadcastReceiver, intentFilterModelReady);
		
		IntentFilter intentFilterAppContentChanged = new IntentFilter(Model.Events.APP_CONTENT_CHANGED);
        localBroadcastManager.registerReceiver(onModelChangedBroadcastReceiver, intentFilterAppContentChanged);
        
		IntentFilter intentFilterApkUpdate = new IntentFilter(Model.Events.APK_UPDATE_AVAILABLE);
        localBroadcastManager.registerReceiver(onApkUpdateAvailableBroadcastReceiver, intentFilterApkUpdate);
        
        IntentFilter intentFilterAssetsChanged = new IntentFilter(Model.Events.ASSETS_CHANGED);
		localBroadcastManager.registerReceiver(onAppAssetsChangedBroadcastReceiver, intentFilterAssetsChanged);
	}

	private void unSubscribeFromModelEvents() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

		if (TinyApplication.DEBUG) {
			Log.d (TAG, "Unsubscribing for the APP_CHANGED Model event.");
		}
		// The same four receiver instances registered in subscribeToModelEvents() are removed.
		localBroadcastManager.unregisterReceiver(onAppAssetsChangedBroadcastReceiver);
		localBroadcastManager.unregisterReceiver(onModelChangedBroadcastReceiver);
		localBroadcastManager.unregisterReceiver(onApkUpdateAvailableBroadcastReceiver);
		localBroadcastManager.unregisterReceiver(onModelReadyBroadcastReceiver);
	}

	private void sendTabChangedTrackingInfo (String tabsTag) {
	    // Locale.UK keeps lowercasing free of locale-specific rules such as the Turkish dotless i.
	    String tabsLabel = tabsTag.toLowerCase(Locale.UK);
	    // Page path is app id, platform label and lowercased tag, e.g. app "42" and tab "News"
	    // give "/42/<label>/news".
	    String page = "/" + TinyApplication.getAppId() + "/" +
	                          TrackingUtils.ANDROID_SMARTPHONE_LABEL +
	                          "/" + tabsLabel;
	                          
		TrackingUtils.trackPageView(this, page, "");
	}
	

	// /////////////////////////////////////////////////////////////////
	// User defined methods.
	// /////////////////////////////////////////////////////////////////

    /**
     * Returns the number of features/fragments/tabs in current application using Model.
     * @return number of features/fragments, or 2 if Model is unavailable.
     */
    public int getFeatureFragmentsCount(){
    	// Returned unchanged if the model cannot be read.
    	int featureFragmentsCount = 2;
    	
    	try {
    		// Uses the fragment list once it holds entries; before that, and if it is empty, the
    		// model's feature count.
    		featureFragmentsCount =
    				dynamicFeatureFragments != null && ! dynamicFeatureFragments.isEmpty() ?
    						dynamicFeatureFragments.size() :
    							Model.getAppContent().getApp().getAppFeatures().size();
    	} catch (Throwable t) {
    		Log.e(TAG, "Error in getFeatureFragmentsCount()", t);
    	}

    	return featureFragmentsCount;
    }
    
    private boolean areTabsScrollable(){
    	int maxFeatureFragmentsWithoutScrolling = 5;
    	// Six or more features switch to the scrollable layout; five or fewer do not.
    	return (getFeatureFragmentsCount() > maxFeatureFragmentsWithoutScrolling);
    }
	
    /**
     * Full display width in pixels, as reported by the display metrics.
     */
    public int getScreenWidth(){
    	DisplayMetrics displaymetrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    	int screenWidth = displaymetrics.widthPixels;
		return screenWidth;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
    	// Test-only actions reachable through the context menu, which only non-production builds
    	// register.
    	if (item.getItemId() == R.id.discontinue_loyalty){
    		TestManager.bumpDummyLoyaltyTimestamp();
	    	TestManager.bumpLoyaltyTimestamp();
				Utils.showDebugToast("Loyalty timestamps updated.");
    	} else if (item.getItemId() == R.id.show_shared_preferences){
    		TestManager.showSharedPreferences(this);
    	} else if (item.getItemId() == R.id.save_shared_preferences){
    		TestManager.saveSharedPreferences();
    	} else if (item.getItemId() == R.id.trigger_model_update){
    		Model.updateAsynchronously();
    	} else if (item.getItemId() == R.id.show_logs){
    		TestManager.showLogs(this);
    	} 

    	// The superclass result is returned even after an item was handled here.
    	return super.onContextItemSelected(item); 
    }
    
    public ViewPager getViewPager(){
    	return viewPager;
    }

	// /////////////////////////////////////////////////////////////////
	// Inner classes.
	// /////////////////////////////////////////////////////////////////

    private class FeaturePagerAdapter extends FragmentPagerAdapter{

		/**
		 * Page count fixed at construction; later changes to the list do not change it.
		 */
		private int size = 0;

		public FeaturePagerAdapter (FragmentManager fm, int size) {
			super (fm);
			this.size = size;
    	}

	    @Override
	    public int getCount() {
	        return size;
		}

	    @Override
		public Fragment getItem(int itemIndex) {
	    	DynamicFeatureFragment dynamicFeatureFragment = null;
	    	try {
				if (TinyApplication.DEBUG) {
					Log.d(TAG, "FeaturePagerAdapter#getItem() index: " + itemIndex);
				}
				// Returns the existing fragment for that position and records its index; on
				// failure the adapter returns null.
				dynamicFeatureFragment = dynamicFeatureFragments.get(itemIndex);
				dynamicFeatureFragment.setIndexInViewPager(itemIndex);
	    	} catch (Throwable t) {
	    		Log.e(TAG, "Fail in FeaturePagerAdapter#getItem()", t);
	    	}
	    	return dynamicFeatureFragment;
		}
	}

}
