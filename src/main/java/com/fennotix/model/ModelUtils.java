package com.fennotix.model;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.fennotix.TinyApplication;
import com.fennotix.util.Storage;
import com.fennotix.util.Utils;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.CollectionType;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;

/**
 * Utility class containing things to do with the model classes of this application.
 * 
 */
public final class ModelUtils {
    private static final String TAG         = ModelUtils.class.getName();

    // The main Jackson object
    private static ObjectMapper objectMapper;

    static {
        // One mapper is shared by every method here for reading and writing JSON.
        objectMapper = new ObjectMapper();
    }

    /**
     * The width to request for dynamic images.
     */
    private static int dynamicImagesWidth = 500;

    @SuppressWarnings( "javadoc" )
    public static int getDynamicImagesWidth() {
        return dynamicImagesWidth;
    }

    @SuppressWarnings( "javadoc" )
    public static void setDynamicImagesWidth(int dynamicImagesWidth) {
        ModelUtils.dynamicImagesWidth = dynamicImagesWidth;
    }

    /**
     * Attempts to convert the given string to an integer, returning null if unable.
     * 
     * @param strVal the string to convert
     * @return the integer, or null if failed
     */
    public static Integer tryParse(String strVal) {
        Integer ret;
        try {
            // Null, blank, non-numeric and out-of-int-range input all throw NumberFormatException
            // here and give null.
            ret = Integer.valueOf(strVal);
        } catch (NumberFormatException e) {
            ret = null;
        }
        return ret;
    }

    /**
     * Caches the given object to the default shared preferences, using the given key and the JSON string representation of the object.
     * This is successful depending on whether it can be serialized using Jackson.
     * 
     * @param cacheKey the preference name to use
     * @param objectToCache the object to cache
     */
    public static void cacheObjectAsJson(final String cacheKey, final Object objectToCache) {
        // A blank key is only logged; nothing is stored and no exception reaches the caller.
        if (cacheKey == null || cacheKey.length() < 1) {
            Log.e(TAG, "The key is blank, cannot cache the object.");
        } else {
            try {
                final SharedPreferences prefs = TinyApplication.getInstance().getSharedPreferences();
                // Serialize to string
                String objectJson = objectMapper.writeValueAsString(objectToCache);
                SharedPreferences.Editor e = prefs.edit();
                e.putString(cacheKey, objectJson);
                // commit() writes synchronously and returns false on a failed write; that case and
                // any serialization error are only logged.
                boolean ret = e.commit();
                if (!ret) {
                    Log.e(TAG, "Failed to commit the dynamic assets into prefs.");
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error in cacheObjectAsJson() key: " + cacheKey + ", object: " + objectToCache, t);
            }
        }
    }

    /**
     * Attempts to return the set referenced in the locally-cached shared preferences by the given key. If the set could not be
     * located or read, then an empty set is returned; if the key is blank, null is returned.
     * 
     * @param cacheKey the name of the preference record to use
     * @return the set, an empty set if not found, or null for a blank key
     */
    @SuppressWarnings( "unchecked" )
    public static <T extends Set<E>, E> T getCachedJsonAsSet(final String cacheKey, final Class<? extends E> elementClazz) {
        // Unlike the list and object readers, this never returns null for a non-blank key: a
        // missing or unreadable value gives a new empty HashSet. Only a blank key gives null. The
        // cast to T is unchecked.
        Set<E> ret = null;
        if (cacheKey == null || cacheKey.length() < 1) {
            Log.e(TAG, "The key is blank, cannot retreive the object.");
        } else {
            try {
                final SharedPreferences prefs;
                prefs = TinyApplication.getInstance().getSharedPreferences();
                String objectJson = prefs.getString(cacheKey, null);
                TypeFactory typeFactory = objectMapper.getTypeFactory();
                CollectionType collectionType = typeFactory.constructCollectionType(Set.class, elementClazz);
                if (objectJson != null) {
                    ret = objectMapper.readValue(objectJson, collectionType);
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error in getCachedJsonAsObject() key:" + cacheKey, t);
            }
            if (ret == null || !(ret instanceof Set)) {
                ret = Sets.newHashSet();
            }
        }
        return (T) ret;
    }

    /**
     * Attempts to return the list referenced in the locally-cached shared preferences by the given key. If the list could not be
     * located or read, then it returns null.
     * 
     * @param cacheKey the name of the preference record to use
     * @return the list, or null if not found
     */
    public static <E> List<E> getCachedJsonAsList(final String cacheKey, final Class<? extends E> elementClazz) {
        // Returns null for a blank key, a missing key or unreadable JSON, so callers must check
        // for null.
        List<E> ret = null;
        if (cacheKey == null || cacheKey.length() < 1) {
            Log.e(TAG, "The key is blank, cannot retreive the object.");
        } else {
            try {
                final SharedPreferences prefs;
                prefs = TinyApplication.getInstance().getSharedPreferences();
                String objectJson = prefs.getString(cacheKey, null);
                TypeFactory typeFactory = objectMapper.getTypeFactory();
                CollectionType collectionType = typeFactory.constructCollectionType(List.class, elementClazz);
                if (objectJson != null) {
                    ret = objectMapper.readValue(objectJson, collectionType);
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error in getCachedJsonAsObject() key:" + cacheKey, t);
            }
        }
        return ret;
    }

    /**
     * Utility method for querying a response from the service and parsing the returned JSON entity as an object of the given class.
     * 
     * @param <TargetType> the type expected in the JSON response
     * @param url the full URL to the service
     * @param targetClass the type of the class to expect in the response
     * @return the object represented by the JSON in the response, or absent if any activity failed
     */
    public static <TargetType> Optional<TargetType> serviceResponse(Uri url, final Class<TargetType> targetClass) {
        // A null url throws here, before the try. A string that is not a valid java.net.URL gives
        // absent without any request being made.
        String urlString = url.toString();
        Log.i(TAG, "urlString: " + urlString);
        URL serviceUrl = null;
        try {
            serviceUrl = new URL(urlString);
            Log.i(TAG, "URL: " + serviceUrl.toString());
        } catch (Throwable t) {
            Log.e(TAG, "Fail in jsonServiceResponse() URL: " + urlString, t);
            return Optional.absent();
        }
        return ModelUtils.jsonServiceResponse(serviceUrl, targetClass);
    }

    /**
     * Utility method for querying a response from the service and parsing the returned JSON entity as an object of the given class.
     * 
     * @param <TargetType> the type expected in the JSON response
     * @param serviceUrl the full URL to the service
     * @param targetClass the type of the class to expect in the response
     * @return the object represented by the JSON in the response, or absent if any activity failed
     */
    public static <TargetType> Optional<TargetType> jsonServiceResponse(URL serviceUrl, final Class<TargetType> targetClass) {
        TargetType ret = null;
        try {
            TypeFactory typeFactory = objectMapper.getTypeFactory();
            JavaType type = typeFactory.constructType(targetClass);
            // Jackson opens the URL and reads the whole body on the calling thread, so this is
            // blocking network I/O.
            ret = objectMapper.readValue(serviceUrl, type);
            Log.d(TAG, "JSON response of " + serviceUrl + " => " + ret);
        } catch (Throwable t) {
            Log.e(TAG, "Fail in jsonServiceResponse() url:" + serviceUrl, t);
        }
        // A body of JSON null is reported as absent, the same as a failure.
        return ret == null ? Optional.<TargetType> absent() : Optional.of(ret);
    }

    /**
     * Parses the given JSON as an object of the given class type.
     * 
     * @param jsonString the JSON to parse as json
     * @param clazz the type expected in the JSON response
     * @return the object represented by the JSON in the response or null if any activity failed
     */
    public static <T> T jsonAsObject(String jsonString, final Class<T> clazz) {
        T ret = null;
        try {
            TypeFactory typeFactory = objectMapper.getTypeFactory();
            JavaType type = typeFactory.constructType(clazz);
            // A null or malformed string is logged and gives null.
            ret = objectMapper.readValue(jsonString, type);
        } catch (Throwable t) {
            Log.e(TAG, "Fail in jsonAsObject() jsonString:" + jsonString, t);
        }
        return ret;
    }

    /**
     * Attempts to return the object referenced in the locally-cached shared preferences by the given key. If the object could not be
     * located or was not cast-able to the given object type, then it returns null.
     * 
     * @param cacheKey the name of the preference record to use
     * @return the object, or null if not found
     */
    public static <T> T getCachedJsonAsObject(final String cacheKey, final Class<T> clazz) {
        T ret = null;
        if (cacheKey == null || cacheKey.length() < 1) {
            Log.e(TAG, "The key is blank, cannot retreive the object.");
        } else {
            try {
                final SharedPreferences prefs;
                prefs = TinyApplication.getInstance().getSharedPreferences();
                String objectJson = prefs.getString(cacheKey, null);
                TypeFactory typeFactory = objectMapper.getTypeFactory();
                JavaType javaType = typeFactory.constructType(clazz);
                if (objectJson != null) {
                    ret = objectMapper.readValue(objectJson, javaType);
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error in getCachedJsonAsObject() key:" + cacheKey, t);
            }
        }
        return ret;
    }

    /**
     * Attempts to find the AppContent object in an Intent.
     * 
     * @param i the intent to search in
     * @return the content, or null if not found
     */
    public static AppContent getExtraAppContent(Intent i) {
        AppContent ret = null;
        if (i == null) {
            ret = null;
        } else {
            try {
                // Only a value under this exact extra key that is an AppContent is returned; any
                // other type gives null.
                Serializable serial = i.getSerializableExtra(Model.EXTRA_APP_CONTENT);
                if (serial instanceof AppContent) {
                    ret = (AppContent) serial;
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error in getExtraAppContent()", t);
            }
        }
        return ret;
    }

    /**
     * Gets the local file path for the gallery image among a set identified by the given index. The index is based on the order they
     * appear in the gallery.
     * 
     * @param imageIndex the index of the gallery image in the set
     * @return the local file path, or null if there is no image at the index
     */
    public static String getGalleryLocalFilePathByIndex(int imageIndex) {
        FeatureItem fi = getGalleryFeatureItemByIndex(imageIndex);
        return fi == null ? null : fi.getLocalFilePath();
    }

    /**
     * Gets the index of the gallery image with the given local file URL. The index is based on the order they
     * appear in the gallery.
     * 
     * @param localImageUrl the file URL
     * @return the index, or -1 if not found or the URL is blank
     */
    public static int getIndexByGalleryLocalFileUrl(String localImageUrl) {
        if (localImageUrl == null || localImageUrl.length() < 1) {
            Log.e(TAG, "localImageUrl is blank.");
            return -1;
        }
        // The index is the position in the gallery's feature item list. The first item whose local
        // file URL matches is returned.
        AppFeature af = Model.getAppContent().getApp().appFeatureForName("gallery");
        List<FeatureItem> featureItems = af.getFeatureData().getFeatureItems();
        FeatureItem[] fis = featureItems.toArray(new FeatureItem[0]);
        for (int i = 0; i < featureItems.size(); i++) {
            FeatureItem item = fis[i];
            String itemUrl = item.getLocalFileUrl();
            if (localImageUrl.equals(itemUrl)) {
                // That's the match
                return i;
            }
        }
        Log.w(TAG, "Did not find FeatureItem for URL:" + localImageUrl);
        return -1;
    }

    /**
     * Gets the {@link FeatureItem} for the gallery image at the given index. If none is available at the index, null is returned.
     * 
     * @param indexOfFeatureItem the index of the gallery image
     * @return the feature item, or null
     */
    public static FeatureItem getGalleryFeatureItemByIndex(int indexOfFeatureItem) {
        AppFeature af = Model.getAppContent().getApp().appFeatureForName("gallery");
        List<FeatureItem> featureItems = af.getFeatureData().getFeatureItems();
        FeatureItem ret;
        // A negative index, or one at or past the end, gives null instead of throwing.
        if (indexOfFeatureItem < 0 || indexOfFeatureItem >= featureItems.size()) {
            ret = null;
        } else {
            FeatureItem[] fis = featureItems.toArray(new FeatureItem[0]);
            ret = fis[indexOfFeatureItem];
        }
        return ret;
    }

    /**
     * Gets the local file URL for the backend URL, using the dynamic images width.
     * 
     * @param remoteFileUrl The backend URL
     * @return e.g.: file:///ABCD1234567.jpg
     */
    public static String getLocalResourceUrl(String remoteFileUrl) {
        String localPath = getLocalResourcePath(remoteFileUrl);
        String localUrl = "file://" + localPath;
        return localUrl;
    }

    /**
     * Uses the hash of the URL without a width, so the file name stays the same when the dynamic
     * width changes.
     */
    public static String getLocalResourceUrlNoWidth(String remoteFileUrl) {
        String localPath = getLocalResourcePathNoWidth(remoteFileUrl);
        String localUrl = "file://" + localPath;
        return localUrl;
    }

    /**
     * Gets the local file URL for the backend URL.
     * 
     * @param remoteFileUrl The backend URL
     * @param desiredWidth the width to use when hashing the url
     * @return e.g.: file:///ABCD1234567.jpg
     */
    public static String getLocalResourceUrl(String remoteFileUrl, int desiredWidth) {
        String localPath = getLocalResourcePath(remoteFileUrl, desiredWidth);
        String localUrl = "file://" + localPath;
        return localUrl;
    }

    /**
     * Gets the file name for the local picture corresponding to the backend URL.
     * 
     * @param remoteFileUrl The backend URL
     * @param desiredWidth the width to use when hashing the url
     * @return e.g.: ABCD1234567.jpg
     */
    public static String getLocalResourceName(String remoteFileUrl, int desiredWidth) {
        // The name is the hash of the URL with the width appended, so each width of the same image
        // maps to a separate local file.
        String remoteFileUriStr = getRemoteResourceUrl(remoteFileUrl, desiredWidth);
        String hashedUrlString = Utils.hashUrlString(remoteFileUriStr);
        return hashedUrlString;
    }

    /**
     * Gets the file name for the local picture corresponding to the backend URL, without adding a width.
     * 
     * @param remoteFileUrl The backend URL
     * @param desiredWidth unused for the hashed url
     * @return e.g.: ABCD1234567.jpg
     */
    public static String getLocalResourceNameNoWidth(String remoteFileUrl, int desiredWidth) {
        // desiredWidth is passed through but ignored, so every width gives the same name.
        String remoteFileUriStr = getRemoteResourceUrlNoWidth(remoteFileUrl, desiredWidth);
        String hashedUrlString = Utils.hashUrlString(remoteFileUriStr);
        return hashedUrlString;
    }

    /**
     * Gets the file name for the local picture corresponding to the backend URL, using the dynamic images width.
     * 
     * @param remoteFileUrl The backend URL
     * @return e.g.: ABCD1234567.jpg
     */
    public static String getLocalResourceName(String remoteFileUrl) {
        return getLocalResourceName(remoteFileUrl, dynamicImagesWidth);
    }

    /**
     * Gets the path for the local file corresponding to the backend url, using the dynamic images width.
     * 
     * @param remoteFileUrl The backend URL
     * @return e.g.: /.../media/scaled/ABCD1234567.jpg
     */
    public static String getLocalResourcePath(String remoteFileUrl) {
        return getLocalResourcePath(remoteFileUrl, dynamicImagesWidth);
    }

    public static String getLocalResourcePathNoWidth(String remoteFileUrl) {
        return getLocalResourcePathNoWidth(remoteFileUrl, dynamicImagesWidth);
    }

    /**
     * Gets the path for the local file corresponding to the backend url.
     * 
     * @param remoteFileUrl The backend URL
     * @param desiredWidth the width to use when hashing the url
     * @return e.g.: /.../media/scaled/ABCD1234567.jpg
     */
    public static String getLocalResourcePath(String remoteFileUrl, int desiredWidth) {
        String fileName = getLocalResourceName(remoteFileUrl, desiredWidth);
        // The directory and name are joined without adding a separator.
        String fullPath = Storage.getSaveImageDir() + fileName;
        return fullPath;
    }

    /**
     * Gets the path for the local file corresponding to the backend url, without adding a width.
     * 
     * @param remoteFileUrl The backend URL
     * @param desiredWidth unused for the hashed url
     * @return e.g.: /.../media/scaled/ABCD1234567.jpg
     */
    public static String getLocalResourcePathNoWidth(String remoteFileUrl, int desiredWidth) {
        String fileName = getLocalResourceNameNoWidth(remoteFileUrl, desiredWidth);
        String fullPath = Storage.getSaveImageDir() + fileName;
        return fullPath;
    }

    /**
     * Gets the remote URL for the given backend URL with the dynamic images width appended.
     * 
     * @param backendUrl the backend URL
     * @return the URL with the width, or null if the backend URL is blank
     */
    public static String getRemoteResourceUrl(String backendUrl) {
        return getRemoteResourceUrl(backendUrl, dynamicImagesWidth);
    }

    public static String getRemoteResourceUrlNoWidth(String backendUrl) {
        return getRemoteResourceUrlNoWidth(backendUrl, dynamicImagesWidth);
    }

    /**
     * Gets the remote URL for the given backend URL with a "w" query parameter of the desired width appended.
     * 
     * @param backendUrl the backend URL
     * @param desiredWidth the desired width to install in the final url
     * @return the URL with the width, or null if the backend URL is blank
     */
    public static String getRemoteResourceUrl(String backendUrl, int desiredWidth) {
        String remoteFileUriStr;

        if (backendUrl == null || backendUrl.length() < 1) {
            remoteFileUriStr = null;
        } else {
            remoteFileUriStr = backendUrl + "&w=" + desiredWidth;
            if (TinyApplication.VERBOSE) {
                Log.v(TAG, "getRemoteResourceUrl() input: " + backendUrl + " => " + remoteFileUriStr);
            }
        }
        return remoteFileUriStr;
    }

    public static String getRemoteResourceUrlNoWidth(String backendUrl, int desiredWidth) {
        String remoteFileUriStr;

        if (backendUrl == null || backendUrl.length() < 1) {
            remoteFileUriStr = null;
        } else {
            // The URL is returned unchanged; desiredWidth is not used.
            remoteFileUriStr = backendUrl;
            if (TinyApplication.VERBOSE) {
                Log.v(TAG, "getRemoteResourceUrlNoWidth() input: " + backendUrl + " => " + remoteFileUriStr);
            }
        }
        return remoteFileUriStr;
    }

    /**
     * Hashes the given loyalty code so that it can be compared to the password
     * on the backend.
     * 
     * @param codeEntered the input by the user
     * @return the password to compare to the backend
     */
    public static String hashLoyaltyCode(final String codeEntered) {
        // Produces the SHA-512 form of the entered code, which the backend value is compared
        // against instead of the raw code.
        return Utils.sha512(codeEntered);
    }

    /**
     * Replaces a parameter value in a URL.
     * Parameters with other names are kept; no parameter is added if the name is not found.
     * 
     * @param url the url to search in
     * @param paramName the parameter, will be matched trivially and IGNORECASE
     * @param newValue the value to write
     * @return the resulting url
     */
    public static String replaceParameter(final String url, final String paramName, final String newValue) {
        // Blank arguments throw IllegalArgumentException before any parsing.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(url), "url is blank");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(paramName), "paramName is blank");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(newValue), "newValue is blank");

        final Uri u = Uri.parse(url);

        // Rip apart the old URL and build a new one with the new parameters
        // also.
        final Uri.Builder builder = new Uri.Builder();
        // Scheme, authority, path and fragment are copied as they are. The query is rebuilt below
        // from the decoded pairs, so it is re-encoded by Uri.Builder.
        builder.scheme(u.getScheme());
        builder.authority(u.getAuthority());
        builder.path(u.getPath());
        builder.fragment(u.getFragment());
        List<NameValuePair> params;
        try {
            URI uri = new URI(url);
            params = URLEncodedUtils.parse(uri, "UTF-8");
        } catch (URISyntaxException e) {
            // A URL that java.net.URI rejects is reported as IllegalArgumentException, the same as
            // blank input.
            throw new IllegalArgumentException("URL is not valid: ", e);
        }
        for (NameValuePair p : params) {
            String name = p.getName();
            String value = p.getValue();
            if (name.equalsIgnoreCase(paramName)) {
                value = newValue;
            }
            builder.appendQueryParameter(name, value);
        }
        Uri u2 = builder.build();

        Log.i(TAG, "QUERY REPLACER BEFORE: " + url);
        String result = u2.toString();
        Log.i(TAG, "QUERY REPLACER AFTER: " + result);
        return result;
    }

    /**
     * Formats the given model as JSON.
     * 
     * @param model the model to write as JSON
     * @return the json of the model, using the default pretty printer
     */
    public static String asPrettyJson(final Object model) {
        String ret;
        try {
            ret = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(model);
        } catch (Throwable t) {
            Log.e(TAG, "Fail in isFrequencyFine() ", t);
            // Serialization failure falls back to the model's own toString().
            ret = model.toString();
        }
        return ret;
    }
}
