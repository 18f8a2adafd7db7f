/*
 * Launch screen that, on every resume, picks one of three start paths: reset the app and open
 * login, run first-launch setup, or start the model from local state. After that it waits for the
 * model's local broadcasts. A ready event with valid content opens the content screen, unless the
 * device is offline and the app is marked blocked or cancelled. A failure event or invalid content
 * instead shows a dialog that cannot be cancelled and whose OK button finishes the activity. Both
 * receivers are registered in onCreate and unregistered in onDestroy, and also unregistered early
 * once the content screen is started.
 */
package com.fennotix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.TextView;

import com.fennotix.activity.ContentActivity;
import com.fennotix.activity.LoginActivity;
import com.fennotix.model.AppContent;
import com.fennotix.model.Model;
import com.fennotix.util.TrackingUtils;
import com.fennotix.util.Utils;

public class LaunchActivity extends Activity {
	private static final String TAG = LaunchActivity.class.getName();


	public static final int GET_APP_ID_OVERRIDE = 100;
	public static final String PREF_CURRENT_VERSION_NUMBER = LaunchActivity.class.getName() + "_CURRENT_VERSION_NUMBER";

	/**
	 * Static, so it outlives a single instance; onDestroy dismisses and clears it, so a later
	 * instance never handles a dialog that belonged to a destroyed activity.
	 */
	private static AlertDialog modelInitFailedDialog = null;


	//
	//======================================
	//  Basic Lifecycle methods
	//======================================
	//


	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Data directories and the startup benchmark are set up before super.onCreate, so they are
		// ready before any other lifecycle work runs.
		TinyApplication.getInstance().initDataDirsOnSDCard();
		TinyApplication.getInstance().resetApplicationStartupBenchmark();
		super.onCreate(savedInstanceState);

		// Subscribing here, before onResume runs the start path, means a model event sent during
		// init reaches this activity.
		subscribeToModelEvents();

		// Remote WebView debugging is enabled only in debug builds and only on API 19 and above,
		// where this method exists.
		if (TinyApplication.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, not just on creation, so coming back to this screen repeats the
		// whole start decision.
		initialiseApplication();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (TinyApplication.DEBUG) {
			Log.d(TAG, "ENTERING " + getClass().getSimpleName() + "#onDestroy()");
		}
		if (modelInitFailedDialog != null) {
			modelInitFailedDialog.dismiss();
			modelInitFailedDialog = null;
		}
		unSubscribeFromModelEvents();
	}


	//
	//======================================
	//  Initialisation methods
	//======================================
	//


	/**
	 * The main app initialisation workflow.  Called by onResume() method.
	 */
	private void initialiseApplication() {
		// The shell-app check comes before the first-launch check. A first launch with no network
		// shows the connection dialog and leaves the first-launch flag set, so the next resume
		// tries setup again.
		if (TinyApplication.isShellApp()) {
			TinyApplication.resetApp();
			startLoginActivity();
		} else if (TinyApplication.getInstance().isFirstLaunch()) {
			if (Utils.isNetworkAvailable(this.getApplicationContext()) == true) {
				initForFirstLaunch();
			} else {
				showConnectionRequiredError();

			}
		} else {
			initForNotTheFirstLaunch();
		}
	}

	protected void initForNotTheFirstLaunch() {
		// Initialise anything that can be cached locally if required.

		boolean initPossible = Model.init();

		// Only a false return is handled here; moving on to the content screen happens in the
		// MODEL_READY receiver.
		if (initPossible == false) {
			showConnectionRequiredError();
		}
	}


	protected void initForFirstLaunch() {
		if (TinyApplication.DEBUG) {
			Log.d(TAG, "ENTERING " + getClass().getSimpleName() + "#initForFirstLaunch()");
		}

		// Nothing in this method waits on the result of bootstrap; the activity advances only
		// through the model event receivers registered in onCreate.
		Model.bootstrap();

		Utils.createShortcutOnDesktop(this);

		Utils.createContactIfNotExists();

		// Send install tracking
		TrackingUtils.sendInstallTrackEvent();
		TrackingUtils.sendInstallInHouse();


		// The flag is cleared only after every setup step, so if one of them throws, the next
		// launch runs first-launch setup again.
		TinyApplication.getInstance().setIsFirstLaunch(false);

		if (TinyApplication.DEBUG) {
			Log.d(TAG, "EXITING " + getClass().getSimpleName() + "#initForFirstLaunch()");
		}
	}


	private void startLoginActivity() {
		Utils.startActivity(this, LoginActivity.class, true, GET_APP_ID_OVERRIDE, Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	private void startContentActivity() {
		Utils.startActivity(this, ContentActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}


	//
	//======================================
	//  Handle Model event methods
	//======================================
	//


	private void subscribeToModelEvents() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Register for the Model's ready and init-failed events
		IntentFilter intentFilterModelReady = new IntentFilter(Model.Events.MODEL_READY);
		localBroadcastManager.registerReceiver(onModelReadyBroadcastReceiver, intentFilterModelReady);

		IntentFilter intentFilterModelInitFailed = new IntentFilter(Model.Events.MODEL_INIT_FAILED);
		localBroadcastManager.registerReceiver(onModelInitFailedBroadcastReceiver, intentFilterModelInitFailed);
	}


	private void unSubscribeFromModelEvents() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

		if (TinyApplication.DEBUG) {
			Log.d(TAG, "Unsubscribing for the MODEL_READY Model event.");
		}
		localBroadcastManager.unregisterReceiver(onModelReadyBroadcastReceiver);

		localBroadcastManager.unregisterReceiver(onModelInitFailedBroadcastReceiver);
	}


	private final BroadcastReceiver onModelReadyBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TinyApplication.INFO) {
				Log.i(TAG, "ENTERING onModelReadyBroadcastReceiver#onReceive()");
			}
			AppContent appContent = Model.getAppContent();
			// All three parts must be non-null; a missing part is treated as a connection problem
			// rather than as a blocked app.
			if (appContent != null && appContent.getApp() != null && appContent.getAppState() != null) {
				// Blocked and cancelled states stop the launch only while offline; when online,
				// the content screen opens whatever the state. Blocked is checked first, so an app
				// that is both blocked and cancelled shows the blocked message.
				if (!Utils.isNetworkAvailable() && Model.getAppContent().getAppState().getBlocked()) {
					showInvalidAppError(LaunchActivity.this.getString(R.string.blocked_prompt_content));
				} else if (!Utils.isNetworkAvailable() && Model.getAppContent().getAppState().getCancelled()) {
					showInvalidAppError(LaunchActivity.this.getString(R.string.canceled_prompt_content));
				} else {
					// Unsubscribing before the content screen starts means a later model event
					// cannot show a dialog or start the content screen a second time.
					unSubscribeFromModelEvents();
					startContentActivity();
				}
				if (TinyApplication.INFO) {
					Log.i(TAG, "EXITING onModelReadyBroadcastReceiver#onReceive()");
				}
			} else {
				Log.d(TAG, "Invalid model state => appContent=" + appContent);
				showConnectionRequiredError();
			}
		}
	};

	private final BroadcastReceiver onModelInitFailedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showModelInitFailedDialog();
		}
	};

	//
	//======================================
	//  Handle UI methods
	//======================================
	//



	private void showConnectionRequiredError() {
		String errorMessage = getString(R.string.connection_required_error);

		// Any failure to build or show the dialog is only logged, which leaves the activity open
		// with no prompt.
		try {
			DialogInterface.OnClickListener positiveButtonClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					LaunchActivity.this.finish();
				}
			};

			// Because the dialog cannot be cancelled, only OK closes it, and that also finishes
			// the activity.
			AlertDialog alertDialog = new AlertDialog.Builder(LaunchActivity.this).setMessage(errorMessage).setCancelable(false)
					.setPositiveButton("OK", positiveButtonClickListener).create();
			alertDialog.show();
		} catch (Throwable t) {
			Log.e(TAG, "Failed to show error message: ", t);
		}
	}


	private void showModelInitFailedDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LaunchActivity.this);
		alertDialogBuilder.setTitle(R.string.model_init_failed_dialog_title);
		alertDialogBuilder.setMessage(R.string.model_init_failed_dialog_message);
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LaunchActivity.this.finish();
			}
		});
		alertDialogBuilder.setCancelable(false);
		// Kept in the static field so that onDestroy can dismiss it.
		modelInitFailedDialog = alertDialogBuilder.create();
		modelInitFailedDialog.show();
		((TextView) modelInitFailedDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
	}

	public boolean showInvalidAppError(String errorMessage) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LaunchActivity.this);
		// The title is always the discontinued prompt; the caller's message decides whether the
		// blocked or the cancelled text is shown.
		alertDialogBuilder.setTitle(R.string.discontinued_prompt_title);
		alertDialogBuilder.setMessage(errorMessage);
		alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LaunchActivity.this.finish();
			}
		});
		alertDialogBuilder.setCancelable(false);
		AlertDialog quitAlertDialog = alertDialogBuilder.create();
		quitAlertDialog.show();
		((TextView) quitAlertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);

		// Always returns true; callers in this class ignore the value.
		return true;
	}
}
