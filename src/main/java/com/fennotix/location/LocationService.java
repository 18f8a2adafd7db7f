/*
 * Keeps the system's proximity alerts in step with the circular regions of the loaded app content.
 * The set of regions it has registered is stored as JSON in a cache under one key. While the app
 * runs, that stored set is compared with the current regions, and on any difference every stored
 * alert is removed and every current region is registered again. After a reboot the stored set
 * alone is registered again. Each alert fires a broadcast PendingIntent carrying the region
 * identifier to ProximityReceiver, which is registered on the context the first time an alert is
 * added. A single instance built on the application context is shared, and both sync entry points
 * are synchronized.
 */
package com.fennotix.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.fennotix.TinyApplication;
import com.fennotix.model.App;
import com.fennotix.model.BeaconRegion;
import com.fennotix.model.CircularRegion;
import com.fennotix.model.Model;
import com.fennotix.model.ModelUtils;
import com.fennotix.model.Region;
import com.fennotix.util.Utils;

import java.util.Set;

public class LocationService {

    private static final String TAG = LocationService.class.getName();

    private Context ctx = null;

    private LocationManager locationManager;

    /** The receiver for proximity alerts, registered with the first region monitored. */
    private ProximityReceiver proximityReceiver;

    /**
     * Cache key for the stored set, derived from the class name.
     */
    private static final String MONITORED_REGIONS = LocationService.class.getName() + ".MONITORED_REGIONS";

    /**
     * Created when the class loads, so the application instance must already exist by then.
     */
    private static final LocationService INSTANCE = new LocationService();

    public static LocationService getInstance() {
        return INSTANCE;
    }

    private LocationService() {
        this(TinyApplication.getInstance().getApplicationContext());
    }

    private LocationService(Context context) {
        ctx = context;
    }

    /**
     * The public entry always takes the running-app path; the reboot path is reached only through
     * the package-private overload.
     */
    public synchronized void synchronizeMonitoring() {
        synchronizeMonitoring(false);
    }

    /**
     * Every exception, including a rethrow from getRegions, is logged and swallowed, so callers
     * never see a failure.
     */
    synchronized void synchronizeMonitoring(boolean deviceWasRebooted) {
        if (TinyApplication.INFO) Log.i(TAG, "synchronizeMonitoring(" + deviceWasRebooted + ")");
        try {
            if (deviceWasRebooted) {
                synchronizeMonitoringAfterReboot();
            } else {
                synchronizeMonitoringAppIsRunning();
            }
        } catch (Throwable t) {
            Log.e(TAG, "Fail in startMonitoring()", t);
        }
    }

    private void synchronizeMonitoringAppIsRunning() {
        Iterable<CircularRegion> newRegionsIter = getCircularRegions();
        Set<CircularRegion> newRegions = Sets.newHashSet(newRegionsIter);
        Set<CircularRegion> monitoredRegions = getMonitoredRegions();

        // Sets are compared with equals and hashCode; stored {A, B} against current {B, C} gives
        // {A, C}, which is not empty, so all alerts are rebuilt; stored {A, B} against current {A,
        // B} skips the rebuild.
        boolean nothingChangedSinceLastSync = Sets.symmetricDifference(newRegions, monitoredRegions).isEmpty();
        if (!nothingChangedSinceLastSync) {
            // Stop monitoring all previously monitored regions.
            for (Region monitoredRegion : monitoredRegions) {
                // stopMonitoring also drops each region from the stored set, and startMonitoring
                // adds each new one, so afterwards the stored set matches newRegions.
                stopMonitoring(monitoredRegion);
            }

            // Start monitoring all current regions.
            for (CircularRegion circularRegion : newRegions) {
                startMonitoring(circularRegion);
            }
        } else {
            if (TinyApplication.INFO) Log.i(TAG, "Skipping sync, nothing changed.");
        }
    }

    private void synchronizeMonitoringAfterReboot() {
        // Proximity alerts are lost on reboot, so register the stored regions again.
        Set<CircularRegion> monitoredRegions = getMonitoredRegions();
        for (CircularRegion circularRegion : monitoredRegions) {
            startMonitoring(circularRegion);
        }
    }

    public Set<CircularRegion> getMonitoredRegions() {
        // Each call reads the cache again; add and remove read, change and write back the whole
        // set.
        return ModelUtils.getCachedJsonAsSet(MONITORED_REGIONS, CircularRegion.class);
    }

    public boolean isMonitored(Region region) {
        Preconditions.checkArgument(region != null, "Region is null.");
        // Membership uses the region's equals against the stored, deserialized regions.
        return getMonitoredRegions().contains(region);
    }

    protected Iterable<BeaconRegion> getBeaconRegions() {
        return Iterables.filter(getRegions(), BeaconRegion.class);
    }

    protected Iterable<CircularRegion> getCircularRegions() {
        return Iterables.filter(getRegions(), CircularRegion.class);
    }

    /**
     * A failure, such as content that is not loaded, is thrown on, so a running-app sync is
     * skipped instead of stopping every stored region.
     */
    protected Iterable<Region> getRegions() {
        Set<Region> regions;

        try {
            App app = Model.getAppContent().getApp();
            regions = app.getRegions();
        } catch (Throwable t) {
            Log.e(TAG, "Fail in getRegions()", t);
            throw Throwables.propagate(t);
        }

        return regions;
    }

    protected Optional<Region> getRegionById(String identifier) {
        Optional<Region> regionOptional;
        try {
            Iterable<Region> regions = getRegions();
            // Takes the first region whose identifier matches, or null when there is none.
            Region regionById = Iterables.find(regions, new Region.FindById(identifier), null);
            regionOptional = Optional.fromNullable(regionById);
        } catch (Throwable t) {
            Log.e(TAG, "Fail in getRegionById()" + identifier, t);
            Utils.persistentGeoLog("Fail in getRegionById()" + identifier + " => " + Throwables.getStackTraceAsString(t));
            // Any failure, such as content that is not loaded, becomes an absent result instead of
            // an exception.
            regionOptional = Optional.absent();
        }
        return regionOptional;
    }

    protected Optional<CircularRegion> getCircularRegionById(String identifier) {
        Optional<CircularRegion> circularRegionOptional;

        try {
            Optional<Region> regionOptional = getRegionById(identifier);
            if (regionOptional.isPresent()) {
                Region region = regionOptional.get();

                // Region should be CircularRegion.
                if (region instanceof CircularRegion) {
                    circularRegionOptional = Optional.fromNullable((CircularRegion)region);
                } else {
                    Log.w(TAG, "Found a region that should be CircularRegion but it is not... => " + ModelUtils.asPrettyJson(region));
                    Utils.persistentGeoLog("Found a region that should be CircularRegion but it is not... => " + ModelUtils.asPrettyJson(region));
                    circularRegionOptional = Optional.absent();
                }
            } else {
                circularRegionOptional = Optional.absent();
            }
        } catch (Throwable t) {
            Log.e(TAG, "Fail in getRegionById()" + identifier, t);
            Utils.persistentGeoLog("Fail in getRegionById()" + identifier + " => " + Throwables.getStackTraceAsString(t));
            circularRegionOptional = Optional.absent();
        }

        return circularRegionOptional;
    }

    private LocationManager getLocationManager() {
        // instanceof is false for null, so the system service is looked up on first use and kept
        // afterwards.
        if (!(locationManager instanceof LocationManager)) {
            Object service = ctx.getSystemService(Context.LOCATION_SERVICE);
            if (!(service instanceof LocationManager)) {
                throw new IllegalStateException("Failed to get LocationManager.");
            }
            locationManager = (LocationManager) service;
        }
        return locationManager;
    }

    private void stopMonitoring(Region region) {
        Preconditions.checkArgument(region != null, "Region is null.");
        PendingIntent pendingIntent = createPendingIntent(region);
        // Android matches PendingIntents by request code and intent without extras, so the intent
        // rebuilt by createPendingIntent finds the alert that startMonitoring added.
        getLocationManager().removeProximityAlert(pendingIntent);
        removeMonitoredRegion(region);
    }

    private void startMonitoring(CircularRegion region) {
        Preconditions.checkArgument(region != null, "Region is null.");

        Double lat = region.getLatitude();
        Double lng = region.getLongitude();
        Integer radius = region.getRadius();
        // addProximityAlert takes the time left in milliseconds, or -1 for never; an expiry that
        // has passed gives 0, which ends the alert at once.
        long expiresIn = Region.NEVER_EXPIRES.equals(region.getExpiresAt()) ? -1
                : Math.max(0, region.getExpiresAt().getTime() - System.currentTimeMillis());

        // Built from the same request code and intent used when the alert is removed.
        PendingIntent pendingIntent = createPendingIntent(region);
        getLocationManager().addProximityAlert(lat, lng, radius, expiresIn, pendingIntent);
        // The region is stored only after the alert is added, so if adding throws, it stays out of
        // the stored set.
        addMonitoredRegion(region);

        // Register a receiver for proximity alerts, once.
        if (proximityReceiver == null) {
            IntentFilter filter = new IntentFilter(ProximityReceiver.ACTION);
            proximityReceiver = new ProximityReceiver();
            ctx.registerReceiver(proximityReceiver, filter);
        }
    }

    private PendingIntent createPendingIntent(Region region) {
        Preconditions.checkArgument(region != null, "Region is null.");

        // The request code keeps the PendingIntents of different regions apart, because extras
        // such as the identifier don't count when Android matches them.
        int requestCode = region.getPendingIntentRequestCode();

        Intent intent = new Intent(ctx, ProximityReceiver.class);
        intent.putExtra(Region.IDENTIFIER, region.getIdentifier());
        // With no flags, Android returns a matching PendingIntent that already exists as it is,
        // rather than building a new one.
        return PendingIntent.getBroadcast(ctx, requestCode, intent, 0);
    }

    private void addMonitoredRegion(CircularRegion region) {
        Preconditions.checkArgument(region != null, "Region is null.");
        Set<CircularRegion> regions = getMonitoredRegions();
        regions.add(region);
        setMonitoredRegions(regions);
    }

    private void removeMonitoredRegion(Region region) {
        Preconditions.checkArgument(region != null, "Region is null.");
        Set<CircularRegion> regions = getMonitoredRegions();
        regions.remove(region);
        setMonitoredRegions(regions);
    }

    private void setMonitoredRegions(Set<CircularRegion> regions) {
        Preconditions.checkArgument(regions != null, "regions are null.");
        // Overwrites the whole stored set under the single cache key.
        ModelUtils.cacheObjectAsJson(MONITORED_REGIONS, regions);
    }

}
