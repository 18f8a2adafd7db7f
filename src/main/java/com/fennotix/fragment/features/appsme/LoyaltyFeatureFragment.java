/*
 * Runs a loyalty stamp card shown in a web view. The fragment keeps two cached copies of the
 * loyalty feature: the accepted "existing" card and a pending "new" scheme. It also stores a
 * scheme state and a dialog type in shared preferences, and each init compares the cached copies
 * to choose additive, update or redeem mode. Templates are rewritten so every anchor href carries
 * an action marker, which lets tap handlers send actions to a staff code prompt. A correct code
 * opens LoyaltyDialogActivity, which edits a working copy of the card, re-renders a Mustache modal
 * on each tap and, on confirm, writes the result back and resets the state.
 */
package com.fennotix.fragment.features.appsme;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;
import com.google.common.base.Throwables;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.fennotix.R;
import com.fennotix.TinyApplication;
import com.fennotix.analytics.DurableAnalyticsService;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.model.AppFeature;
import com.fennotix.model.FeatureData;
import com.fennotix.model.LoyaltyDialogType;
import com.fennotix.model.LoyaltySchemeState;
import com.fennotix.model.Model;
import com.fennotix.model.ModelUtils;
import com.fennotix.model.Stamp;
import com.fennotix.service.FileDownloadAsyncTask;
import com.fennotix.util.Storage;
import com.fennotix.util.Templates;
import com.fennotix.util.Utils;
import com.fennotix.web.TinyWebChromeClient;
import com.fennotix.web.TinyWebView;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UI Fragment to handle all things Loyalty
 */
public class LoyaltyFeatureFragment extends DynamicFeatureFragment {
	private static final String TAG = "LoyaltyFeature";

	/**
	 * Preference and cache keys are namespaced by package and class name, so SCHEME_STATE becomes
	 * "com.fennotix.fragment.features.appsme.LoyaltyFeatureFragment.SCHEME_STATE" and cannot
	 * collide with keys from other features.
	 */
	private static final String SCHEME_STATE = LoyaltyFeatureFragment.class.getPackage().getName() + "." + LoyaltyFeatureFragment.class.getSimpleName() + "." + "SCHEME_STATE";
	private static final String NEW_LOYALTY = LoyaltyFeatureFragment.class.getPackage().getName() + "." + LoyaltyFeatureFragment.class.getSimpleName() + "." + "NEW_LOYALTY";
	private static final String EXISTING = LoyaltyFeatureFragment.class.getPackage().getName() + "." + LoyaltyFeatureFragment.class.getSimpleName() + "." + "EXISTING";
	private static final String DIALOG_TYPE = LoyaltyFeatureFragment.class.getPackage().getName() + "." + LoyaltyFeatureFragment.class.getSimpleName() + "." + "DIALOG_TYPE";

	private static final String PRETTY_NAME = "Loyalty";

	/**
	 * Inserted at the start of every anchor href by insertLoyaltyActionMarkersToUrls. Its presence
	 * in a clicked URL is what both URL handlers test before treating the rest as an action.
	 */
	private static final String LOYALTY_ACTION = ":LOYALTY_ACTION_MARKER:";
	/**
	 * Case-insensitive. Group 1 captures an anchor tag up to and including "href" and any spaces
	 * before "=". At least one whitespace character must come before href, and the value must be
	 * double-quoted, or the tag is left untouched.
	 */
	private static final String PATTERN_OF_HREFS = "(?i)(<a[^>]*?\\shref\\s*)=\"";

	/**
	 * Filled once by the static initialiser and then only read. It maps underscore template
	 * variable names to the camelCase names of the FeatureData fields.
	 */
	private static final Map<String, String> underscoreToCamelCaseMap = new HashMap<>();

	/**
	 * Static and shared with LoyaltyDialogActivity, which sets it after a confirm. init reads it,
	 * then clears it once super.init() has rebuilt the content.
	 */
	private static volatile boolean invalidated = false; // soft invalidation, won't refresh immediately, just the next time page comes in view
	/**
	 * True from showLoyaltyModalDialog until this fragment resumes. While it is set, model
	 * broadcasts do not re-init the page, and injectToFeatureData keeps the stamps already being
	 * edited.
	 */
	private volatile static boolean dialogVisible = false;

	/**
	 * Holds the current code prompt so that a second tap reuses a visible prompt instead of
	 * stacking another, and so that onDestroy can dismiss it.
	 */
	private volatile AlertDialog codePrompt = null;

	static {
		initTemplateVariablesMap();
	}

	@Override
	protected void onModelChangedBroadcastReceived(Context context, Intent intent) {
		// Model updates are ignored while the loyalty dialog is open, so the card being edited is
		// not swapped underneath it. onResume later triggers a model update to catch up.
		if (dialogVisible == false) {
			init(); // doing higher level init
		}
	}

	@Override
	protected boolean usesDynamicContent() {
		return true;
	}

	@Override
	protected void refreshFeatureContent() {

		// The pending new scheme takes priority over the existing card, so after a scheme change
		// the reward image of the new scheme is the one fetched.
		AppFeature existingLoyalty = LoyaltyFeatureFragment.getExistingLoyalty();
		AppFeature newLoyalty = LoyaltyFeatureFragment.getNewLoyalty();

		if (newLoyalty != null) {
			existingLoyalty = newLoyalty;
		}

		if (existingLoyalty == null) {
			Log.e(TAG, "existingLoyalty is null, cant download reward img.");
			// Each missing-data path still refreshes at once, so content is never left unrendered
			// just because there is no image to download.
			super.refreshFeatureContent();
			return;
		}

		FeatureData existingData = existingLoyalty.getFeatureData();

		if (existingData == null) {
			Log.e(TAG, "existingData is null, cant download reward img.");
			super.refreshFeatureContent();
			return;
		}

		String loyaltyRewardImg = existingData.getLoyaltyRewardImg();

		if (loyaltyRewardImg == null) {
			super.refreshFeatureContent();
			return;
		}

		String saveDirectory = Storage.getSaveImageDir();
		Context context = TinyApplication.getInstance().getApplicationContext();
		// The page refresh is deferred to onPostExecute so the template renders only once the
		// reward image is on disk. The super call from inside the anonymous class skips this
		// override and so avoids a download loop.
		FileDownloadAsyncTask imgFileDownloader = new FileDownloadAsyncTask(context, saveDirectory, null, true) {
			protected void onPostExecute(Map<String, File> result) {
				super.onPostExecute(result);

				// downloading img done, now refreshing the content
				LoyaltyFeatureFragment.super.refreshFeatureContent();
			}

		};

		if (TinyApplication.DEBUG) Log.d(TAG, "Converting loyaltyRewardImg: " + loyaltyRewardImg);
		// The stored value is turned into a full remote URL before download. The logs before and
		// after show both forms.
		loyaltyRewardImg = ModelUtils.getRemoteResourceUrl(loyaltyRewardImg);
		if (TinyApplication.DEBUG) Log.d(TAG, "Converted loyaltyRewardImg: " + loyaltyRewardImg);
		if (TinyApplication.DEBUG) Log.d(TAG, "Downloading loyaltyRewardImg.");

		imgFileDownloader.execute(loyaltyRewardImg);
	}

	@Override
	protected synchronized void init() {
		// The existing card is read from the JSON cache, while the new one is taken from
		// super.getAppFeature(). That call bypasses this class's override, which would otherwise
		// return the cached existing card and hide any update.
		AppFeature existingLoyalty = LoyaltyFeatureFragment.getExistingLoyalty();
		AppFeature newLoyalty = super.getAppFeature();

		// On first run the fresh feature becomes the existing card. The local existingLoyalty
		// stays null, so the checks below both report false and only the invalidation forces a
		// render.
		if (existingLoyalty == null) {
			if (TinyApplication.DEBUG) Log.d(TAG, "ExistingLoyalty is null, setting it to the new.");
			LoyaltyFeatureFragment.setExistingLoyalty(newLoyalty);
			invalidated = true;
		}

		// A scheme change takes priority over redeemability. A full card that receives a new
		// scheme enters update mode first, and is stored as pending until the dialog confirms it.
		if (loyaltySchemeChanged(existingLoyalty, newLoyalty)) {
			if (TinyApplication.DEBUG) Log.d(TAG, "Loyalty scheme change detected. New state: update.");
			LoyaltyFeatureFragment.setSchemeState(LoyaltySchemeState.update);
			LoyaltyFeatureFragment.setDialogType(LoyaltyDialogType.update);
			LoyaltyFeatureFragment.setNewLoyalty(newLoyalty);
			invalidated = true;
		} else if (loyaltyCardIsRedeemable(existingLoyalty)) {
			if (TinyApplication.DEBUG) Log.d(TAG, "Loyalty redeemability detected. New state: redeem.");
			LoyaltyFeatureFragment.setSchemeState(LoyaltySchemeState.redeem);
			LoyaltyFeatureFragment.setDialogType(LoyaltyDialogType.redeem);
			invalidated = true;
		}

		// When no content has loaded yet, a render is forced even if nothing changed. This covers
		// the first time the fragment comes into view.
		invalidated |= !isContentLoaded(); // forcing extra init on startup

		if (invalidated) {
			if (TinyApplication.DEBUG) Log.d(TAG, "Content is invalidated, reinitialising it now.");
			super.init();

			invalidated = false;
		} else {
			// With nothing to rebuild, only the pull-to-refresh spinner is hidden, so a pull
			// gesture does not leave it spinning.
			pullToRefreshWebView.hideProgressIndicator();
		}
	}

	private boolean loyaltyCardIsRedeemable(AppFeature existingLoyalty) {
		boolean isRedeemable = false;

		if (existingLoyalty != null) {
			FeatureData featureData = existingLoyalty.getFeatureData();

			if (featureData != null) {
				int stamped = featureData.getStamped();
				int loyaltyStampAmount = featureData.getLoyaltyStampAmount();
				// A card is redeemable once stamped reaches the required amount. For example, 10
				// stamped of 10 gives true and 9 of 10 gives false. An amount of 0 with 0 stamped
				// also counts as redeemable.
				isRedeemable = stamped >= loyaltyStampAmount;

				if (TinyApplication.DEBUG) {
					Log.d(TAG, "isRedeemable=" + isRedeemable + ", stamped=" + stamped + ", loyaltyStampAmount=" + loyaltyStampAmount);
				}
			}
		}

		return isRedeemable;
	}

	protected boolean loyaltySchemeChanged(AppFeature existingLoyalty, AppFeature newLoyalty) {

		boolean schemeChanged = false;

		// This compares references, not contents, so two separately loaded copies of the same
		// feature fall through to the timestamp check.
		if (existingLoyalty == newLoyalty) {
			if (TinyApplication.DEBUG) Log.d(TAG, "Scheme did not change. Existing and new are equal.");
			schemeChanged = false;
		} else if (existingLoyalty == null) {
			if (TinyApplication.DEBUG) Log.d(TAG, "Scheme did not change. Existing is null.");
			schemeChanged = false;
		} else if (newLoyalty == null) {
			if (TinyApplication.DEBUG) Log.d(TAG, "Scheme did not change. newLoyalty is null.");
			schemeChanged = false;
		} else {
			Timestamp timestampExisting = existingLoyalty.getTimeLastUpdated();
			Timestamp timestampNew = newLoyalty.getTimeLastUpdated();

			// If either timestamp is missing, the scheme is treated as changed, which moves the
			// card into update mode.
			if (timestampExisting == null || timestampNew == null) {
				if (TinyApplication.DEBUG) Log.d(TAG, "Scheme changed, timestamp(s) are null.");
				schemeChanged = true; // no way to actually detect, defaulting to changed
			} else {
				// Strictly later only. For example, an existing card updated at 10:00 and a new
				// one at 10:05 gives true, while equal timestamps give false.
				schemeChanged = timestampNew.after(timestampExisting);

				if (TinyApplication.DEBUG) Log.d(TAG, "schemeChanged=" + schemeChanged + timestampNew + ", " + timestampExisting);
			}
		}

		return schemeChanged;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Returning from the loyalty dialog with the flag still set requests a model update,
		// because broadcasts were ignored while it was open.
		if (dialogVisible == true) {
			Model.updateAsynchronously();
		}

		dialogVisible = false;
		init(); // checking things whenever user comes back
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.e(TAG, "onLowMemory warning received in LoyaltyFeatureFragment.");
	}

	@Override
	public void onDestroy() {
		// Dismissed so the prompt does not outlive the activity window it was built on.
		if (codePrompt != null) {
			codePrompt.dismiss();
			codePrompt = null;
		}

		super.onDestroy();
	}

	@Override
	protected Object preProcessRenderData(Object renderData) {
		// The base class preprocesses first, and the loyalty injection then runs on its output.
		Object preProcessedRenderData = super.preProcessRenderData(renderData); // general
		preProcessedRenderData = exposedPreProcessRenderData(preProcessedRenderData);

		return preProcessedRenderData;
	}

	/**
	 * Injects the loyalty specific data to the FeatureData.
	 *
	 * => Handles details, such as the stamps collection.
	 */
	protected static FeatureData injectToFeatureData(FeatureData featureData) {
		// The same FeatureData instance is changed in place and returned. A null input returns
		// null without logging.
		FeatureData injectedData = featureData;

		if (featureData == null) {
			injectedData = null; // noop
		} else {
			try {
				if (TinyApplication.DEBUG) Log.d(TAG, "featureData.getStamps().isEmpty()=" + featureData.getStamps().isEmpty() + ", dialogVisible=" + dialogVisible);

				// The stamps are rebuilt from the stored counts unless the dialog is open and
				// stamps already exist. This keeps the toggles the user made in the dialog across
				// its re-renders.
				if (featureData.getStamps().isEmpty() || dialogVisible == false) {
					populateStampsCollection(featureData);
				}

				// The scheme state and dialog type from preferences are copied into the data so
				// the template can branch on them.
				featureData.setSchemeState(getSchemeState());
				featureData.setDialogType(getDialogType());
			} catch (Throwable t) {
				Log.e(TAG, "Error in injectToFeatureData()", t);
			}
		}

		return injectedData;
	}

	/**
	 * Dynamical population of stamps, based on their two attributes.
	 * Sub method of injectToFeatureData(FeatureData).
	 */
	private static void populateStampsCollection(FeatureData featureData) {
		if (featureData != null) {
			final int stampAmount = featureData.getLoyaltyStampAmount();
			final int stampsAcquired = featureData.getStamped();

			// The stamps are rebuilt from just the two counts, and any stamp flags already present
			// are replaced. For example, an amount of 5 with 3 acquired gives indices 0 to 4, of
			// which 0, 1 and 2 are stamped.
			List<Stamp> stamps = new ArrayList<Stamp>(stampAmount);
			for (int i = 0; i < stampAmount; i++) {
				Stamp stamp = new Stamp();
				stamp.setIndex(i);
				stamp.setStamped(i < stampsAcquired);

				stamps.add(stamp);
			}

			if (TinyApplication.DEBUG) Log.d(TAG, "Populating stamps. stamped: " + stampsAcquired + ", loyaltyStampAmount: " + stampAmount);
			featureData.setStamps(stamps);
		} else {
			Log.e(TAG, "Can't populate the stamps. FeatureData is empty.");
		}
	}

	@Override
	protected boolean onShouldOverrideUrlLoadingWebViewClient(WebView view, String url, WebViewClient webViewClient) {
		if (TinyApplication.DEBUG) Log.d(TAG, "onShouldOverrideUrlLoadingWebViewClient() url: " + url);
		boolean urlsHandled = false;

		// Every anchor carries the marker after template preprocessing, so URLs without it are
		// left entirely to the base class.
		if (url.contains(LOYALTY_ACTION) == false) {
			urlsHandled = super.onShouldOverrideUrlLoadingWebViewClient(view, url, webViewClient);
		} else {
			urlsHandled = true;

			String action = extractActionOfUrl(url);

			if (action.equals(LoyaltySchemeState.additive.name())) {
				onAdditiveTapped();
			} else if (action.equals(LoyaltySchemeState.update.name())) {
				onUpdateTapped();
			} else if (action.equals(LoyaltySchemeState.redeem.name())) {
				onRedeemTapped();
			} else {
				// A purely numeric action is a stamp tap on the card page. It leads to the same
				// code prompt as an additive action.
				Integer stampIndex = ModelUtils.tryParse(action);

				if (stampIndex != null) {
					onAdditiveTapped();
				} else {
					// An action with the marker that this fragment does not recognise is still
					// passed to the base class for normal handling.
					urlsHandled = super.onShouldOverrideUrlLoadingWebViewClient(view, url, webViewClient);
				}
			}
		}

		return urlsHandled;
	}

	/**
	 * The redeem, update and additive taps all open the same prompt. The title and the effect of
	 * confirming come from the stored scheme state, not from which link was tapped.
	 */
	protected void onRedeemTapped() {
		showDialogCodePrompt(false);
	}

	/**
	 * Extracts the action from the action marker url and returns it.
	 */
	protected static String extractActionOfUrl(String url) {
		String action = "";

		try {
			// The "+ 1" skips one more character after the marker. For example, a URL ending in
			// ":LOYALTY_ACTION_MARKER:#confirm" gives "confirm". Any exception leaves the result
			// as an empty string.
			int markerIndex = url.lastIndexOf(LOYALTY_ACTION) + 1;
			int startOfSubstring = markerIndex + LOYALTY_ACTION.length();

			action = url.substring(startOfSubstring);

		} catch (Throwable t) {
			Log.e(TAG, "Error in extractActionOutOfUrl()", t);
		}

		if (TinyApplication.DEBUG) Log.d(TAG, "Extracted action " + action + " from => " + url);

		return action;
	}

	private void onUpdateTapped() {
		showDialogCodePrompt(false);
	}

	private void onAdditiveTapped() {
		showDialogCodePrompt(false);
	}

	/**
	 * Shows the security code prompt.
	 */
	protected void showDialogCodePrompt(boolean showIncorrectCode) {
		// A new prompt is built only when none is currently showing, so repeated taps do not stack
		// dialogs.
		if (codePrompt == null || codePrompt.isShowing() == false) {
			codePrompt = null;

			final Context context = this.getActivity();

			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			String proposedMessage = "Hand your phone to an employee.";
			builder.setMessage(proposedMessage);
			// The dialog cannot be cancelled with back or an outside tap. It closes only through
			// OK or Cancel.
			builder.setCancelable(false);

			String dialogTitle = getDialogTitleBySchemeState();
			builder.setTitle(dialogTitle);

			final EditText editTextCode = new EditText(context);
			int maxLength = 4;
			// The input is capped at 4 characters. Longer typing or pasting is cut off before it
			// is checked.
			InputFilter.LengthFilter maxLengthFilter = new InputFilter.LengthFilter(maxLength); // max length 4
			editTextCode.setFilters(new InputFilter[]{maxLengthFilter});

			if (showIncorrectCode) {
				editTextCode.setError("Incorrect code!");
				// After a wrong code, the error is shown for 1500 ms and then replaced by the
				// normal hint. The posted runnable keeps a reference to this EditText.
				editTextCode.postDelayed(new Runnable() {
					@Override
					public void run() {
						editTextCode.setError(null);
						editTextCode.setHint("Enter latest security code");
					}
				}, 1500); // show for 1.5 seconds
			} else {
				editTextCode.setHint("Enter latest security code");
			}

			String positiveLabel = "OK";
			builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The prompt is dismissed before checking, so when the code is wrong the
					// recursive call finds it no longer showing and builds a fresh prompt.
					dialog.dismiss();

					Editable editableCodeEntered = editTextCode.getText();

					if (codeEnteredIsCorrect(editableCodeEntered)) {
						onCodeEnteredIsCorrect();
					} else {
						showDialogCodePrompt(true);
					}
				}
			});

			String negativeLabel = "Cancel";
			builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			codePrompt = builder.create();
			// The soft input mode keeps the keyboard open for the code field. The phone input
			// class gives a numeric-style keypad.
			codePrompt.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			editTextCode.setRawInputType(InputType.TYPE_CLASS_PHONE);
			codePrompt.setView(editTextCode);
			codePrompt.show();
		}
	}

	/**
	 * @return Returns the appropriate dialog title.
	 */
	protected String getDialogTitleBySchemeState() {
		LoyaltySchemeState currentSchemeState = getSchemeState();
		String title = "Loyalty Scheme"; // defaulting to generic title

		// This switch has no default branch, so any scheme state not listed keeps the generic
		// title.
		switch (currentSchemeState) {
			case additive:
				title = "Add Stamp";
				break;

			case update:
				title = "Update scheme";
				break;

			case redeem:
				title = "Redeem";
				break;
		}

		return title;
	}

	protected boolean codeEnteredIsCorrect(Editable editableCodeEntered) {
		final boolean codeEnteredIsCorrect;

		if (editableCodeEntered == null) {
			Log.e(TAG, "codeEnteredIsCorrect: false by Editable is null.");
			codeEnteredIsCorrect = false;
		} else {
			String codeEntered = editableCodeEntered.toString();

			// Empty input is rejected before hashing, so no hash is computed for an empty string.
			if (codeEntered == null || codeEntered.length() < 1) {
				Log.e(TAG, "codeEnteredIsCorrect: false by input is null.");
				codeEnteredIsCorrect = false;
			} else {
				String codeEnteredHash = ModelUtils.hashLoyaltyCode(codeEntered);

				if (codeEnteredHash == null) {
					Log.e(TAG, "Hashing the user input resulted in null.");
					return false;
				}

				String loyaltySecurityCodeHash = null;
				// While an update is pending, the security code of the new scheme is the one
				// checked. The existing card's code applies only when no new loyalty is cached.
				AppFeature newLoyalty = LoyaltyFeatureFragment.getNewLoyalty(); // first investigating new

				if (newLoyalty != null) {
					FeatureData newData = newLoyalty.getFeatureData();

					if (newData == null) {
						Log.e(TAG, "newData is null. Cant check if code is OK.");
						return false;
					}

					loyaltySecurityCodeHash = newData.getLoyaltySecurityCode();
				} else {
					AppFeature existingLoyalty = LoyaltyFeatureFragment.getExistingLoyalty();

					if (existingLoyalty == null) {
						Log.e(TAG, "existingLoyalty is null. Cant check if code is OK.");
						return false;
					}

					FeatureData existingData = existingLoyalty.getFeatureData();

					if (existingData == null) {
						Log.e(TAG, "existingData is null. Cant check if code is OK.");
						return false;
					}

					loyaltySecurityCodeHash = existingData.getLoyaltySecurityCode();
				}

				if (loyaltySecurityCodeHash == null) {
					Log.e(TAG, "loyaltySecurityCode is null. Cant check if code is OK.");
					codeEnteredIsCorrect = false;
				} else {
					// The hash of the entered code is compared with the stored value as a plain
					// string. Both must come from the same ModelUtils.hashLoyaltyCode scheme.
					codeEnteredIsCorrect = codeEnteredHash.equals(loyaltySecurityCodeHash);

					if (TinyApplication.DEBUG) Log.d(TAG, "codeEnteredIsCorrect:" + codeEnteredIsCorrect);
				}
			}
		}

		return codeEnteredIsCorrect;
	}

	protected void onCodeEnteredIsCorrect() {
		if (TinyApplication.INFO) Log.i(TAG, "Code is correct, letting the user through.");
		try {
			showLoyaltyModalDialog();
		} catch (Throwable t) {
			Log.e(TAG, "Error in onCodeEnteredIsCorrect()", t);
		}
	}

	/**
	 * Displays a modal dialog as part of the loyalty scheme.
	 */
	protected void showLoyaltyModalDialog() {
		// The flag is set before the activity starts, so that injectToFeatureData keeps the edited
		// stamps and model broadcasts are ignored from that moment.
		LoyaltyFeatureFragment.dialogVisible = true;

		Context context = TinyApplication.getInstance().getApplicationContext();
		Intent i = new Intent(context, LoyaltyDialogActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
		// context, not from an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	@Override
	protected PullToRefreshBase.Mode getPullToRefreshMode() {
		return PullToRefreshBase.Mode.PULL_FROM_START;
	}

	@Override
	protected String preProcessTemplateRaw(String templateRaw) {
		try {
			templateRaw = exposedPreProcessTemplateRaw(templateRaw);
		} catch (Throwable t) {
			Log.e(TAG, "Error in preProcessTemplateRaw()", t);
		}

		return super.preProcessTemplateRaw(templateRaw); // general
	}

	protected static Object exposedPreProcessRenderData(Object renderData) {

		if (!(renderData instanceof FeatureData)) {
			Log.w(TAG, "RenderData is not FeatureData, preprocessing skipped.");
		} else {
			FeatureData featureData = (FeatureData) renderData;
			injectToFeatureData(featureData);
		}

		return renderData;
	}

	protected static String exposedPreProcessTemplateRaw(String templateRaw) {

		try {
			// The reward image placeholder is switched to its local URL variable first. The
			// underscore names are mapped to camelCase next, and the action markers are added
			// last.
			templateRaw = templateRaw.replace("{{loyaltyRewardImg}}", "{{loyaltyRewardImgLocalUrl}}");
			templateRaw = Templates.replaceVariables(templateRaw, underscoreToCamelCaseMap);

			templateRaw = insertLoyaltyActionMarkersToUrls(templateRaw);
		} catch (Throwable t) {
			Log.e(TAG, "Error in preProcessTemplateRaw()", t);
		}

		return templateRaw;
	}

	/**
	 * Searches for the action urls and inserts the action marker string to later indicate that the url could also inform us about an action.
	 */
	private static String insertLoyaltyActionMarkersToUrls(String templateRaw) {
		try {
			// The replacement puts the captured tag back with the quote and the marker. For
			// example, <a class="x" href="#confirm"> becomes <a class="x"
			// href=":LOYALTY_ACTION_MARKER:#confirm">.
			templateRaw = templateRaw.replaceAll(PATTERN_OF_HREFS, "$1" + "=" + "\"" + LOYALTY_ACTION);
		} catch (Throwable t) {
			Log.e(TAG, "Error in insertLoyaltyActionMarkersToUrls()", t);
		}

		return templateRaw;
	}

	@Override
	protected void onLoadedFeatureContent() {
		super.onLoadedFeatureContent();
	}

	protected static String getModalTemplateFilePath() {
		String baseDirPath = Model.getBaseDirPath();
		String templateFileName = getModalTemplateFileName();
		// The base path and file name are joined with no separator, so the base path must already
		// end with one.
		String templateFilePath = baseDirPath + templateFileName;

		return templateFilePath;
	}

	protected static String getModalTemplateFileName() {
		return "loyaltyModal.tpl.html";
	}

	@Override
	protected String getAppFeatureName() {
		return "loyalty";
	}

	@Override
	public int getTabsIcon() {
		return R.drawable.tab_loyalty;
	}

	@Override
	public String getTabsTag() {
		return PRETTY_NAME;
	}

	/**
	 * This is the member that can dramatically alter the stamps collection, thru external updates on the loyalty.
	 */
	protected static AppFeature getNewLoyalty() {
		// This value and the existing card are stored as JSON through ModelUtils, so each getter
		// call returns a newly deserialised object.
		return ModelUtils.getCachedJsonAsObject(NEW_LOYALTY, AppFeature.class);
	}

	protected static void setNewLoyalty(AppFeature appFeature) {
		ModelUtils.cacheObjectAsJson(NEW_LOYALTY, appFeature);
	}

	/**
	 * Keeps the current loyalty instance that basically merges all the changes.
	 */
	protected static AppFeature getExistingLoyalty() {
		return ModelUtils.getCachedJsonAsObject(EXISTING, AppFeature.class);
	}

	protected static void setExistingLoyalty(AppFeature appFeature) {
		// This logs appFeature.getFeatureData() before caching, so a null argument throws here,
		// while setNewLoyalty accepts null to clear the pending scheme.
		if (TinyApplication.DEBUG) Log.d(TAG, "Setting Existing to " + appFeature.getFeatureData());
		ModelUtils.cacheObjectAsJson(EXISTING, appFeature);
	}

	private static void initTemplateVariablesMap() {
		// so that in templates you can use the underscore or camelCase version of the values
		underscoreToCamelCaseMap.put("loyalty_stamp_amount", "loyaltyStampAmount");
		underscoreToCamelCaseMap.put("loyalty_offer", "loyaltyOffer");
		underscoreToCamelCaseMap.put("loyalty_security_code", "loyaltySecurityCode");
		underscoreToCamelCaseMap.put("loyalty_end_date", "loyaltyEndDate");
		underscoreToCamelCaseMap.put("loyalty_reward_img", "loyaltyRewardImg");
		underscoreToCamelCaseMap.put("time_published", "timePublished");
		underscoreToCamelCaseMap.put("time_last_updated", "timeLastUpdated");
		underscoreToCamelCaseMap.put("loyalty_info", "loyaltyInfo");
	}

	/**
	 * It defaults to additive, both when no value is stored and when the stored name is not a
	 * valid enum constant, since valueOf throws and the exception is caught.
	 */
	public static synchronized LoyaltyDialogType getDialogType() {
		LoyaltyDialogType loyaltyDialogType = LoyaltyDialogType.additive;

		try {
			SharedPreferences sharedPreferences = getSharedPreferences();
			String dialogTypeString = sharedPreferences.getString(DIALOG_TYPE, LoyaltyDialogType.additive.name());
			loyaltyDialogType = LoyaltyDialogType.valueOf(dialogTypeString);
		} catch (Throwable t) {
			Log.e(TAG, "Fail in getDialogType()", t);
		}

		return loyaltyDialogType;
	}

	public static synchronized void setDialogType(LoyaltyDialogType loyaltyDialogType) {
		try {
			SharedPreferences.Editor editor = getSharedPreferencesEditor();
			editor.putString(DIALOG_TYPE, loyaltyDialogType.name());

			// commit writes synchronously and reports failure. The result is only logged, so
			// callers go on as if the value were saved.
			boolean commitSuccessful = editor.commit();
			if (!commitSuccessful) {
				Log.e(TAG, "Failed to commit dialogType to shared prefs.");
			}
		} catch (Throwable t) {
			Log.e(TAG, "Fail in setDialogType() dialogType:" + loyaltyDialogType, t);
		}
	}

	public static synchronized LoyaltySchemeState getSchemeState() {
		LoyaltySchemeState loyaltySchemeState = LoyaltySchemeState.additive;

		try {
			SharedPreferences sharedPreferences = getSharedPreferences();
			String schemeStateString = sharedPreferences.getString(SCHEME_STATE, LoyaltySchemeState.additive.name());
			loyaltySchemeState = LoyaltySchemeState.valueOf(schemeStateString);
		} catch (Throwable t) {
			Log.e(TAG, "Fail in getSchemeState()", t);
		}

		return loyaltySchemeState;
	}

	public static synchronized void setSchemeState(LoyaltySchemeState schemeState) {
		try {
			SharedPreferences.Editor editor = getSharedPreferencesEditor();
			editor.putString(SCHEME_STATE, schemeState.name());

			boolean commitSuccessful = editor.commit();
			if (!commitSuccessful) {
				Log.e(TAG, "Failed to commit schemeState to shared prefs.");
			}
		} catch (Throwable t) {
			Log.e(TAG, "Fail in setSchemeState() schemeState:" + schemeState, t);
		}
	}

	@Override
	protected AppFeature getAppFeature() {
		// The page always renders the cached existing card once one exists. The fresh model
		// feature is used only before the first init has stored one.
		AppFeature existingLoyalty = LoyaltyFeatureFragment.getExistingLoyalty();

		if (existingLoyalty == null) {
			if (TinyApplication.DEBUG) Log.d(TAG, "Existing is null. Calling super.getAppFeature()");
			existingLoyalty = super.getAppFeature();
		} else if (TinyApplication.DEBUG) {
			Log.d(TAG, "ExistingLoyalty is there, using it.");
		}

		return existingLoyalty;
	}

	/**
	 * Constants to avoid potential human mistakes that could occur manually hardcoding the values.
	 */
	private static final class UserActions {
		/**
		 * These must match the action text after the marker in the modal template's links, e.g.
		 * href="#confirm" once the extra character is dropped.
		 */
		public static final String CONFIRM = "confirm";
		public static final String CANCEL = "cancel";
	}

	/**
	 * Activity to display our custom loyalty dialog.
	 */
	public static class LoyaltyDialogActivity extends FragmentActivity {

		private static final String TAG = "LoyaltyFeature";

		private boolean isFirstRender = true;

		private TinyWebView tinyWebViewModal;
		private AppFeature loyaltyInEdit;
		/**
		 * Static, so it holds the start time of the latest render across instances. onPageFinished
		 * subtracts it to log the render time.
		 */
		private static volatile long renderTimeInMillis = 0;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			this.isFirstRender = true;
			// init must run before reloadWebViewContents, because rendering reads loyaltyInEdit
			// and fails if it is still null.
			init();

			// custom layout with only a webview, no layout inflation
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			tinyWebViewModal = new TinyWebView(this);
			setupWebView(getApplicationContext(), tinyWebViewModal);
			setContentView(tinyWebViewModal);

			reloadWebViewContents();
		}

		@Override
		protected void onResume() {
			super.onResume();

			init();
		}

		private void init() {
			LoyaltySchemeState schemeState = LoyaltyFeatureFragment.getSchemeState();

			// In update mode the working copy is the pending new scheme, carrying over the
			// existing stamped count. For example, 7 stamps on the old card become the first 7
			// stamped slots of the new one.
			if (schemeState == LoyaltySchemeState.update) {
				AppFeature newLoyalty = LoyaltyFeatureFragment.getNewLoyalty(); // creating the new card
				if (newLoyalty == null) {
					Log.e(TAG, "NewLoyalty is null, cannot update.");
					Utils.showDebugToast("Updating the loyalty card failed.");
				} else {
					FeatureData newLoyaltyData = newLoyalty.getFeatureData();

					if (newLoyaltyData == null) {
						Log.e(TAG, "newLoyaltyData is null, cannot update.");
						Utils.showDebugToast("Updating the loyalty card failed.");
					} else {
						this.loyaltyInEdit = newLoyalty;

						AppFeature existingLoyalty = LoyaltyFeatureFragment.getExistingLoyalty(); // transferring the old stamped amount
						if (existingLoyalty == null) {
							Log.e(TAG, "existingLoyalty is null in the dialog.");
							Utils.showDebugToast("Updating the loyalty card failed.");
						} else {
							FeatureData existingLoyaltyData = existingLoyalty.getFeatureData();

							if (existingLoyaltyData == null) {
								Log.e(TAG, "existingLoyaltyData is null in the dialog.");
							} else {
								int existingStamped = existingLoyaltyData.getStamped();
								newLoyaltyData.setStamped(existingStamped);
							}
						}
						// The stamps of the new scheme are rebuilt from the copied count. This
						// runs even if no existing card was found, in which case the new scheme's
						// own count is used.
						LoyaltyFeatureFragment.populateStampsCollection(newLoyaltyData);
					}
				}
			} else {
				// In additive and redeem modes, the card is loaded only when there is no working
				// copy yet. The stamps are rebuilt only on the first render, so later resumes keep
				// the user's toggles.
				if (loyaltyInEdit == null) {
					loyaltyInEdit = LoyaltyFeatureFragment.getExistingLoyalty(); // loyalty in edit will be a modified value, thus copy

					if (this.isFirstRender) {
						FeatureData existingData = loyaltyInEdit.getFeatureData();
						LoyaltyFeatureFragment.populateStampsCollection(existingData);
						this.isFirstRender = false;
					}
				}
			}
		}

		@Override
		protected void onPause() {
			super.onPause();

			// The activity finishes on every pause, so leaving it always discards unconfirmed
			// edits and never keeps two dialogs around.
			this.loyaltyInEdit = null; // dropping the modified stamps collection

			this.finish(); // preventing the opening of N + 1 dialogs
		}

		/**
		 * Sets up the WebView for displaying modal dialogs.
		 * 
		 * @param tinyWebView
		 */
		@SuppressLint("SetJavaScriptEnabled")
		public void setupWebView(Context context, TinyWebView tinyWebView) {
			// The cache is cleared so the modal's files are read again on each open.
			tinyWebView.clearCache(true);

			tinyWebView.setHorizontalScrollBarEnabled(false);
			tinyWebView.setVerticalScrollBarEnabled(false);
			tinyWebView.setHorizontalScrollbarOverlay(false);

			tinyWebView.getSettings().setJavaScriptEnabled(true);

			// Its methods are reachable from page JavaScript under the activity's simple class
			// name. They run on a thread owned by the WebView, which is why reloading is posted to
			// the UI thread.
			Object webViewObserver = new Object() {
				@JavascriptInterface
				public void onStampTappedString(String stampIndex) {
					if (TinyApplication.INFO) Log.i(TAG, "onStampTappedString(" + stampIndex + ")");

					if (stampIndex == null) {
						Utils.showDebugToast("Cannot handle the stamp tap event.");
						Log.e(TAG, "StampIndex is null. Cannot handle the tap event.");
					} else {
						try {
							Integer stampIndexInt = Integer.valueOf(stampIndex);
							// The JavaScript side sends 1-based indices and they are shifted to
							// 0-based here, while numeric link actions are passed through
							// unchanged.
							onStampTapped(stampIndexInt - 1);
						} catch (NumberFormatException e) {
							Utils.showDebugToast("Cannot handle the stamp tap event.");
							Log.e(TAG, "StampIndex is not parseable.");
						}
					}
				}
			};

			tinyWebView.addJavascriptInterface(webViewObserver, LoyaltyDialogActivity.class.getSimpleName());
			tinyWebView.setBackgroundColor(Color.BLACK); // this needs to be black

			tinyWebView.setWebViewClient(new HelloWebViewClient());
			tinyWebView.setWebChromeClient(new TinyWebChromeClient());
		}

		private void onConfirmTapped() {
			if (TinyApplication.INFO) Log.i(TAG, "onConfirmTapped()");

			// The effect of confirming depends on the stored scheme state, not on which dialog
			// type was shown.
			LoyaltySchemeState schemeState = LoyaltyFeatureFragment.getSchemeState();

			if (schemeState == LoyaltySchemeState.redeem) {
				onRedeemConfirmed();
			} else if (schemeState == LoyaltySchemeState.update) {
				onUpdateConfirmed();
			} else if (schemeState == LoyaltySchemeState.additive) {
				onAdditiveConfirmed();
			}

			// Marks the fragment for a full re-render the next time it inits, since the cached
			// card has just changed.
			invalidated = true;
			finish();
		}

		private void onAdditiveConfirmed() {
			if (TinyApplication.DEBUG) Log.d(TAG, "onAdditiveConfirmed()");

			try {
				// The stamped count is updated before analytics and saving, because
				// sendStampAnalytics reads this card's count as the "after" value.
				loyaltyInEdit.updateStampedField(); // cross check

				// Analytics run before the save, while the cache still holds the old card, so the
				// existing count serves as the "before" value.
				sendStampAnalytics();

				LoyaltyFeatureFragment.setExistingLoyalty(loyaltyInEdit); // current change
			} catch (Throwable t) {
				Log.e(TAG, "Error in onAdditiveConfirmed()", t);
			}
		}

		private void onUpdateConfirmed() {
			if (TinyApplication.DEBUG) Log.d(TAG, "onUpdateConfirmed()");

			try {
				loyaltyInEdit.updateStampedField(); // cross check

				LoyaltyFeatureFragment.setExistingLoyalty(loyaltyInEdit); // current change

				// Clearing the pending scheme and returning to additive ends update mode. Without
				// this, every init would offer the update again.
				LoyaltyFeatureFragment.setNewLoyalty(null);
				LoyaltyFeatureFragment.setSchemeState(LoyaltySchemeState.additive); // back to additive after the scheme change
				LoyaltyFeatureFragment.setDialogType(LoyaltyDialogType.additive); // back to additive after the scheme change
			} catch (Throwable t) {
				Log.e(TAG, "Error in onUpdateConfirmed()", t);
			}
		}

		private void onRedeemConfirmed() {
			if (TinyApplication.DEBUG) Log.d(TAG, "onRedeemConfirmed()");

			try {
				// stamped to zero, initial stamp configuration
				resetStampsOfLoyalty(loyaltyInEdit);

				LoyaltyFeatureFragment.setExistingLoyalty(loyaltyInEdit); // current change

				LoyaltyFeatureFragment.setSchemeState(LoyaltySchemeState.additive); // back to additive after redeeming
				LoyaltyFeatureFragment.setDialogType(LoyaltyDialogType.additive); // back to additive after redeeming

				DurableAnalyticsService.get().loyaltyCardRedeemed();
			} catch (Throwable t) {
				Log.d(TAG, "Fail in onRedeemConfirmed()", t);
			}
		}

		private void resetStampsOfLoyalty(AppFeature loyaltyToReset) {
			if (loyaltyToReset == null) {
				Log.e(TAG, "Blank AppFeature received, can't reset loyalty.");
			} else {
				FeatureData featureData = loyaltyToReset.getFeatureData();

				if (featureData == null) {
					Log.e(TAG, "Blank FeatureData received, can't reset loyalty.");
				} else {
					featureData.setStamped(0);

					List<Stamp> stamps = featureData.getStamps();
					for (Stamp stamp : stamps) {
						stamp.setStamped(false);
					}
				}
			}
		}

		private void onCancelTapped() {
			if (TinyApplication.DEBUG) Log.d(TAG, "onCancelTapped()");

			finish();
		}

		/**
		 * Method to handle the click events of the stamps in the modal dialog.
		 */
		public void onStampTapped(Integer stampIndex) {
			if (TinyApplication.INFO) Log.i(TAG, "onStampTapped(" + stampIndex + ")");

			if (stampIndex == null) {
				Utils.showDebugToast("Cannot handle the stamp tap event.");
				Log.e(TAG, "StampIndex is null. Cannot handle the tap event.");
			} else {
				FeatureData featureData = loyaltyInEdit.getFeatureData();
				// The index must lie between 0 and the stamp count minus 1, otherwise get throws.
				// Each tap toggles one stamp and re-renders at once.
				Stamp stamp = featureData.getStamps().get(stampIndex);

				stamp.setStamped(!stamp.isStamped()); // flipping the stamp's state

				reloadWebViewContents();
			}
		}

		protected void sendStampAnalytics() {
			try {
				AppFeature existingLoyalty = LoyaltyFeatureFragment.getExistingLoyalty();
				FeatureData data = existingLoyalty.getFeatureData();
				int stampedBefore = data.getStamped();

				FeatureData featureData = loyaltyInEdit.getFeatureData();
				int stampedAfter = featureData.getStamped();

				// Only an increase is reported. For example, 3 before and 5 after of 10 reports 2
				// stamps added. Reaching 10 also reports the card completed, and a decrease only
				// logs "unchanged".
				if (stampedAfter <= stampedBefore) {
					Utils.persistentAnalyticsLog("Stamp amount unchanged.");
				} else {
					DurableAnalyticsService.get().loyaltyStampAdded(stampedAfter - stampedBefore);

					if (stampedAfter >= featureData.getLoyaltyStampAmount()) {
						DurableAnalyticsService.get().loyaltyCardCompleted();
					}
				}
			} catch (Throwable t) {
				Log.e(TAG, "Fail in sendStampAnalytics()", t);
				Utils.persistentAnalyticsLog("Fail in sendStampAnalytics()" + Throwables.getStackTraceAsString(t));
			}
		}

		/**
		 * Reloads the WebView contents (visual effect of a changed state).
		 */
		private void reloadWebViewContents() {
			// Posted to the UI thread because stamp taps from the JavaScript interface arrive on
			// another thread, and WebView calls must run on the UI thread.
			this.runOnUiThread(new Runnable() {
				public void run() {
					reloadWebViewContentsInternal();
				}
			});
		}

		/**
		 * Internal implementation of reloadWebViewContents().
		 */
		final void reloadWebViewContentsInternal() {
			LoyaltyFeatureFragment.LoyaltyDialogActivity.renderTimeInMillis = SystemClock.elapsedRealtime();

			String templateFilePath = LoyaltyFeatureFragment.getModalTemplateFilePath();

			String templateRaw = Utils.readFile(templateFilePath);
			if (TinyApplication.VERBOSE) Log.v(TAG, "LoyaltyModal->templateRaw: " + templateRaw);

			FeatureData featureData = loyaltyInEdit.getFeatureData();

			// The flag is set only for this render and cleared again afterwards, so the modal
			// sections show in this output and a later save or render of the same data does not
			// carry the flag.
			featureData.setLoyaltyModalActive("active"); // tying the modal's visibility to mustache active variable

			// dialogVisible is true while this runs, so the injection keeps the toggled stamps
			// unless the list is empty.
			Object preProcessedRenderData = LoyaltyFeatureFragment.exposedPreProcessRenderData(featureData); // even the modal itself might want to show something about the current state (e.g. the state of the stamps)
			String preProcessedTemplate = LoyaltyFeatureFragment.exposedPreProcessTemplateRaw(templateRaw);

			StringReader stringReader = new StringReader(preProcessedTemplate);
			MustacheFactory mustacheFactory = new DefaultMustacheFactory();
			// A new factory compiles the template on every reload, so edits to the template file
			// are picked up on the next tap.
			Mustache mustache = mustacheFactory.compile(stringReader, templateFilePath);

			if (TinyApplication.VERBOSE) Log.v(TAG, "LoyaltyModal->preProcessedRenderData: " + preProcessedRenderData);
			if (TinyApplication.VERBOSE) Log.v(TAG, "LoyaltyModal->preProcessedTemplate: " + preProcessedTemplate);

			StringWriter stringWriter = new StringWriter();
			Writer templateRendered = mustache.execute(stringWriter, preProcessedRenderData);

			String templateRenderedString = templateRendered.toString();
			String baseUrl = Model.getBaseDirUrl();

			// The base URL is the model's base directory, so relative images and styles in the
			// modal resolve against the downloaded files.
			tinyWebViewModal.loadDataWithBaseURL(baseUrl, templateRenderedString, "text/html", "UTF-8", null);

			if (TinyApplication.VERBOSE) Log.v(TAG, "LoyaltyModal templateRendered:" + templateRenderedString);

			if (TinyApplication.DEBUG) {
				// In debug builds only, the rendered HTML is written under the SD card save
				// directory for inspection.
				String filePathToSave = Storage.getSDCardRoot() + Storage.getSaveDir()
						+ "templateRendered_"
						+ getModalTemplateFileName();

				Utils.writeToFile(filePathToSave, templateRenderedString);
			}

			featureData.setLoyaltyModalActive(""); // wont show until it comes empty => modal closing!
		}

		private class HelloWebViewClient extends WebViewClient {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// handle failed responses within this class
				Log.e(TAG, "Error received by WebView m                                                                                                                                                                                                                                                                                                                                   0 00000000000: " + description + ", failingUrl: " + failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// This measures from the start of the latest reload to the page finishing. A page
				// finishing after a newer reload shows a shorter time.
				long renderLength = SystemClock.elapsedRealtime() - LoyaltyFeatureFragment.LoyaltyDialogActivity.renderTimeInMillis;

				if (TinyApplication.INFO) Log.i(TAG, "Dialog's render time: " + renderLength + "ms");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean urlsHandled = false;
				if (TinyApplication.DEBUG) Log.d(TAG, "shouldOverrideUrlLoading() url:" + url);

				if (url.contains(LOYALTY_ACTION) == false) {
					if (TinyApplication.DEBUG) Log.d(TAG, "Url didn't contain any actions.");
					// Returning false lets the WebView load URLs that carry no marker itself.
					urlsHandled = false;
				} else {
					try {
						String action = LoyaltyFeatureFragment.extractActionOfUrl(url);

						// A numeric action is passed on as a 0-based index, with no shift, unlike
						// the JavaScript route.
						Integer stampIndex = ModelUtils.tryParse(action);

						if (stampIndex != null) {
							onStampTapped(stampIndex);
							urlsHandled = true;
						} else if (action.equals(UserActions.CONFIRM)) {
							onConfirmTapped();
							urlsHandled = true;
						} else if (action.equals(UserActions.CANCEL)) {
							onCancelTapped();
							urlsHandled = true;
						} else {
							// leaving the gate open for alternative behaviour in overriding classes!
						}

					} catch (Throwable t) {
						Log.e(TAG, "Fail in shouldOverrideUrlLoading()", t);
						// On any exception the URL is still treated as handled, so a failed action
						// never navigates the modal away.
						urlsHandled = true;
					}
				}

				return urlsHandled;
			}
		}
	}
}
