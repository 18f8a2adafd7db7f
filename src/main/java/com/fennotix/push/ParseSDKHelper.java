/*
 * Turns push notifications on or off by enabling or disabling the push library's manifest receiver
 * and service, and by initializing the Parse SDK with the app id and client key from a PushConfig.
 * At startup, initParseIfThereIsACachedConfig reuses a config cached earlier. Later,
 * initParseSDKInBackground reads the current config from the app model on a background task. A
 * valid config is initialized, cached and subscribed to its channels; otherwise existing
 * subscriptions are removed, an empty config is cached and the components are disabled. On both
 * paths the components are enabled before Parse.initialize is called.
 */
package com.fennotix.push;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.parse.Parse;
import com.parse.PushService;
import com.fennotix.LaunchActivity;
import com.fennotix.TinyApplication;
import com.fennotix.model.App;
import com.fennotix.model.AppContent;
import com.fennotix.model.Model;
import com.fennotix.model.PushConfig;
import com.fennotix.service.AsyncTaskV2;

import java.util.List;

/*
* Handles interactions with the Parse SDK needed for Push.
*/
public abstract class ParseSDKHelper {

    /**
     * The tag is TinyApplication's simple name, so these messages are logged under the
     * application's tag rather than this class's.
     */
    private static final String TAG = TinyApplication.class.getSimpleName();

    /**
     * Fully qualified component class names, passed to TinyApplication's enableComponent and
     * disableComponent to switch the push receiver and service.
     */
    public static final String SERVICE = "com.parse.PushService";
    public static final String BROADCAST_RECEIVER = "com.parse.ParseBroadcastReceiver";

    /**
     * Initialize Parse using any cached PushConfig.
     */
    public static void initParseIfThereIsACachedConfig() {
        if (Model.hasCachedPushConfig()) {
            final PushConfig pushConfig = Model.getCachedPushConfig();
            if (TinyApplication.INFO) Log.i(TAG, "Push: using cached config: " + pushConfig);

            final Context context = TinyApplication.getInstance().getApplicationContext();
            final String appId = pushConfig.getAppId();
            final String clientKey = pushConfig.getClientKey();

            // Any failure, including errors from the SDK, is only logged, so startup continues
            // without push.
            try {
                ParseSDKHelper.startParsePushService();
                Parse.initialize(context, appId, clientKey);
            } catch (Throwable t) {
                Log.e(TAG, "Failed to initialize Parse with cached config", t);
            }
        } else {
            if (TinyApplication.INFO) Log.i(TAG, "Push: no cached config found.");
            // With no cached config the components are turned off, and push stays disabled until
            // initParseSDK finds a valid config.
            ParseSDKHelper.stopParsePushService();
        }
    }

    /**
     * Runs the initParseSDK(Activity) method in a background task.
     *
     * @param activity The calling activity.
     */
    public static final void initParseSDKInBackground(final Activity activity) {
        // The task captures the activity for channel subscription on the worker thread, returns
        // nothing and has no post-execute step.
        new AsyncTaskV2<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... param) {
                initParseSDK(activity);
                return null;
            }
        }.execute();
    }

    /**
     * Turn off the Parse Push Service.
     */
    public static final void stopParsePushService() {
        if (TinyApplication.INFO) Log.i(TAG, "Push: Stopping the Parse service...");

        final TinyApplication app = TinyApplication.getInstance();
        app.disableComponent(BROADCAST_RECEIVER);
        app.disableComponent(SERVICE);
    }

    /**
     * Turn on the Parse Push Service by enabling the manifest components.
     */
    public static final void startParsePushService() {
        if (TinyApplication.INFO) Log.i(TAG, "Push: Starting the Parse service...");

        final TinyApplication app = TinyApplication.getInstance();
        app.enableComponent(BROADCAST_RECEIVER);
        app.enableComponent(SERVICE);
    }

    /**
     * Initialize the Parse SDK.
     *
     * @param activity The calling activity, used when subscribing to channels.
     */
    private static void initParseSDK(final Activity activity) {

        // The activity is required for subscribing to channels, so a null activity stops here
        // before any state is changed.
        if (activity == null) {
            Log.e(TAG, "Activity is null, can't init the Parse SDK.");
            return;
        }

        // A shell app never touches Parse, its components or the cached config.
        if (TinyApplication.isShellApp()) {
            if (TinyApplication.INFO) Log.i(TAG, "Push: Parse init skipped because we are shell.");
            return;
        }

        if (TinyApplication.INFO) Log.i(TAG, "Push: Initializing the Parse SDK to enable Push.");

        final TinyApplication app = TinyApplication.getInstance();
        try {
            final Context ctx = app.getApplicationContext();

            final AppContent appContent = Model.getAppContent();
            final App myApp = appContent.getApp();

            final PushConfig pushConfig = myApp.getPushConfig();
            // Only a config accepted by Model.pushConfigValid is used; every other config goes to
            // the teardown branch.
            if (Model.pushConfigValid(pushConfig)) {
                if (TinyApplication.INFO) {
                    Log.i(TAG, "Push: Config is present, using it for Parse init.");
                }

                final String appId = pushConfig.getAppId();
                final String clientKey = pushConfig.getClientKey();

                startParsePushService();
                Parse.initialize(ctx, appId, clientKey);

                // The cached copy is what initParseIfThereIsACachedConfig reads on a later start.
                Model.cachePushConfig(pushConfig);

                if (TinyApplication.INFO) Log.i(TAG, "Push: ID: " + appId);

                final List<String> channels = pushConfig.getChannels();
                for (String channel : channels) {
                    if (TinyApplication.INFO) Log.i(TAG, "Push: Subscribing to Parse channel: " + channel);
                    // Each channel opens LaunchActivity for its notifications; an empty channel
                    // list subscribes to nothing but still sets the default callback below.
                    PushService.subscribe(activity, channel, LaunchActivity.class);
                }

                PushService.setDefaultPushCallback(ctx, LaunchActivity.class);
            } else {
                Log.i(TAG, "Push: Config is not valid, unsubscribing.");
                // Unsubscribing runs only when a config was cached before; it clears the default
                // callback and removes every subscription the SDK reports.
                if (Model.hasCachedPushConfig()) {
                    PushService.setDefaultPushCallback(ctx, null);
                    for (String channel : PushService.getSubscriptions(ctx)) {
                        if (TinyApplication.INFO) Log.i(TAG, "Push: UnSubscribing from: " + channel);
                        PushService.unsubscribe(ctx, channel);
                    }
                }
                // An empty PushConfig replaces the cached one before the components are disabled.
                Model.cachePushConfig(new PushConfig());
                stopParsePushService();
            }
        } catch (Throwable t) {
            Log.e(TAG, "Failed to initialize the Parse SDK.", t);
        }
    }
}
