/*
 * Validates the entered app id and e-mail, then switches the process to that app id, asks the
 * backend in the background whether it has content for it, and on success lets the Model load it.
 * The activity learns that loading finished from the APP_CONTENT_CHANGED local broadcast and
 * follows asset progress through the shared event bus; both subscriptions last its whole life. A
 * non-cancelable progress dialog spans the two steps and is dismissed on success, failure or
 * destruction.
 */
package com.fennotix.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.google.common.eventbus.Subscribe;
import com.fennotix.R;
import com.fennotix.TinyApplication;
import com.fennotix.model.Model;
import com.fennotix.service.AsyncTaskV2;
import com.fennotix.service.ProgressUpdateEvent;
import com.fennotix.util.TrackingUtils;
import com.fennotix.util.Utils;

/**
 * Login of the shell (preview) app: the app id entered is checked with the backend, then that
 * app's content and assets are loaded and shown in the ContentActivity.
 */
public class LoginActivity extends Activity {
	private static final String TAG = LoginActivity.class.getName();

	private EditText editTextEmail;
	private EditText editTextAppId;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		editTextEmail = (EditText) findViewById(R.id.editTextEmail);
		editTextAppId = (EditText) findViewById(R.id.editTextAppId);
		findViewById(R.id.buttonLogIn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onLogInClicked();
			}
		});
		// Paired with the unregister calls in onDestroy, so both subscriptions last exactly as
		// long as the activity.
		TinyApplication.EVENT_BUS.register(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(onAppContentChangedBroadcastReceiver,
				new IntentFilter(Model.Events.APP_CONTENT_CHANGED));
		trackLogin(TrackingUtils.TF_LOGIN_OPENED, "");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TinyApplication.EVENT_BUS.unregister(this);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onAppContentChangedBroadcastReceiver);
		dismissProgressDialog();
	}

	private void onLogInClicked() {
		String email = editTextEmail.getText().toString().trim();
		final String appId = editTextAppId.getText().toString().trim();
		// Checks run in this order and only the first failure is shown, so an empty app id is
		// reported before a bad e-mail.
		if (appId.length() < 1) {
			showError(R.string.activity_login_no_app_id_error);
		} else if (!Utils.isValidEmail(email)) {
			showError(R.string.activity_login_email_invalid);
		} else if (!Utils.isNetworkAvailable(this)) {
			showError(R.string.activity_login_conection_fail);
		} else {
			logIn(appId);
		}
	}

	/** Switches the app to the given id and checks that the backend knows it. */
	private void logIn(final String appId) {
		if (TinyApplication.DEBUG) Log.d(TAG, "Logging in with app id " + appId);
		// resetApp must come before setAppIdOverride: it clears every preference, and in the other
		// order it would wipe the id just set.
		TinyApplication.resetApp();
		TinyApplication.setAppIdOverride(appId);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.activity_login_label_authenticating));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.show();

		new AsyncTaskV2<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// Any non-null content from the backend counts as a known app id.
				return Model.getModelProvider().getBackendAppContent() != null;
			}

			@Override
			protected void onPostExecute(Boolean appIdKnown) {
				if (appIdKnown) {
					// The Model loads the content and its assets, then sends APP_CONTENT_CHANGED.
					if (progressDialog != null) {
						progressDialog.setMessage(getString(R.string.activity_login_loading_indicator_label));
					}
					Model.updateAsynchronously();
				} else {
					dismissProgressDialog();
					// Clears the override again, so getAppId falls back to the resource id after a
					// failed login.
					TinyApplication.resetApp();
					trackLogin(TrackingUtils.TF_LOGIN_FAILED, appId);
					showError(R.string.activity_login_logging_in_error);
				}
			}
		}.execute();
	}

	private final BroadcastReceiver onAppContentChangedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any APP_CONTENT_CHANGED while this activity exists takes the user on to
			// ContentActivity, not only the one that follows a login.
			dismissProgressDialog();
			trackLogin(TrackingUtils.TF_LOGIN_SUCCESSFUL, TinyApplication.getAppId());
			Utils.startActivity(LoginActivity.this, ContentActivity.class);
		}
	};

	/** Shows the download progress of the assets, posted from the downloading thread. */
	@Subscribe
	public void onProgressUpdate(final ProgressUpdateEvent event) {
		// Guava's EventBus calls subscribers on the posting thread, so the dialog update is moved
		// to the UI thread; the null check covers a dialog dismissed in between.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.setProgress(event.getProgress());
				}
			}
		});
	}

	private void trackLogin(String action, String label) {
		TrackingUtils.trackEvent(this, TrackingUtils.getCategory(), action, label);
	}

	private void showError(int messageId) {
		Utils.showToast(getString(messageId), Gravity.CENTER);
	}

	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
