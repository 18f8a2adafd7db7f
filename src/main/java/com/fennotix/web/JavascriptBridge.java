/*
 * Lets page navigation in a WebView run Java code and return its string result to the page. The
 * key for a handler is the URL prefix plus a path. An incoming URL is split at its last "$": the
 * part before it is looked up among the registered keys, and the part after it names the JS
 * function to call. handleBridgedCall runs the matching Callable and loads a "javascript:" URL
 * that calls that function with the result as its argument text. That call is wrapped in a
 * try/catch that logs failures to the console.
 */
package com.fennotix.web;

import android.util.Log;
import android.webkit.WebView;

import com.google.common.base.Strings;
import com.fennotix.TinyApplication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The idea behind it is that it enables calling Java code from JS code. Important limitation is that this only allows passing Strings as arguments.
 */
public class JavascriptBridge {
    public static final String DEFAULT_URL_PREFIX = "file://";
    public static final String TAG = "JavascriptBridge";
    /**
     * Keys are full prefixed URLs without the "$method" part. The map given to a constructor is
     * used as it is, and a null map is replaced on first use by getHandlers.
     */
    private Map<String, Callable<String>> handlers;
    private String urlPrefix = DEFAULT_URL_PREFIX;

    public JavascriptBridge(Map<String, Callable<String>> handlers) {
        this.handlers = handlers;
    }

    public JavascriptBridge(Map<String, Callable<String>> handlers, String urlPrefix) {
        this.handlers = handlers;
        setUrlPrefix(urlPrefix);
    }

    /**
     * Starts with no handler map, so the first getHandlers call creates an empty
     * ConcurrentHashMap.
     */
    public static final JavascriptBridge newInstance() {
        return new JavascriptBridge(null);
    }

    /**
     * Register handler.
     * @param url Example: /something/i-want-countries
     * @param handler Callable that returns something like [{'name':'Albania', 'code':'AL'}, {'name':'Sweden', 'code':'SE'}] (without single quotes of course)
     */
    public void registerHandler( String url, Callable<String> handler ) {
        if( handler == null ) {
            Log.e(TAG, "Invalid argument, handler is null.");
            return;
        }
        if( ! Strings.isNullOrEmpty(url) ) {
            final String prefixedUrl = getPrefixedUrl(url);
            getHandlers().put(prefixedUrl, handler);
            if( TinyApplication.DEBUG ) {
                Log.d(TAG, "Registered handler for " + prefixedUrl);
            }
        } else {
            Log.e(TAG, "Invalid url, handler is blank." );
            return;
        }
    }

    /**
     * Performs the check if the URL is a "bridged call"
     */
    public boolean urlIsBridgedCall( String url ) {
        boolean result = false;
        if( Strings.isNullOrEmpty(url) ) {
            Log.e(TAG, "Blank URL provided, not bridgable for sure." );
            result = false;
        } else {
            //Might be, let's do lookup to figure out if we have handler registered for it
            String urlWithoutMethodName = getUrlWithoutMethodName(url);
            // Matching is exact on the string before the last "$". A URL without "$" is compared
            // whole.
            result = getHandlers().keySet().contains(urlWithoutMethodName);
            if( TinyApplication.DEBUG ) {
                Log.d(TAG, "Possible handlers: " + getHandlers().keySet());
                Log.d(TAG, "Looking up handler for: " + urlWithoutMethodName + " => " + result);
            }
        }
        return result;
    }

    /**
     * Handle bridged call: Call Java method assigned for provided url.
     */
    public void handleBridgedCall( WebView webView, String url ) {
        String urlWithoutMethodName = getUrlWithoutMethodName(url);

         //Call mapped handler
        Callable<String> handler = getHandlers().get(urlWithoutMethodName);
        if( handler == null ) {
            Log.e(TAG, "Cant find handler for " + urlWithoutMethodName );
            return;
        }
        String callbackArguments;
        try {
            // The handler runs on the calling thread. Any exception it throws ends the call here,
            // so nothing is sent to the page.
            callbackArguments = handler.call();
        } catch (Exception e) {
            Log.e(TAG, "Fail in handleBridgedCall()", e);
            return;
        }

        final String methodName = getMethodName(url);

        //Execute inside webView
        String jsSnippet = getJsSnippet(methodName, callbackArguments);
        if( TinyApplication.DEBUG ) {
            Log.d(TAG, "DOM EXEC: " + methodName + " < " + callbackArguments);
            Log.d(TAG, jsSnippet);
        }
        // The handler result becomes JS source text, so it must be a valid JS expression, such as
        // a JSON literal or a quoted string.
        webView.loadUrl("javascript:" + jsSnippet);
    }

    /**
     * Returns method name as requested by JS code, for example for input of "java://getCitiesOfCountry$addCountryCities" returns "addCountryCities". The $ separator is the signal that
     * it is a bridged call, else here we want to return "".
     */
    protected String getMethodName( String url ) {
        String result;
        if( Strings.isNullOrEmpty(url) ) {
            result = url;
        } else {
            int lastIndexOfDollarSign = url.lastIndexOf("$");
            // The check needs index > 0, so a "$" as the very first character counts as missing. A
            // trailing "$" gives an empty method name.
            if( !(lastIndexOfDollarSign > 0) ) {
                Log.e(TAG, "Fail in getMethodName, url is missing $: " + url);
                return "";
            }
            //Skip past the $ character
            int startIndexOfMethodName = lastIndexOfDollarSign + 1;
            try {
                result = url.substring( startIndexOfMethodName, url.length() );
            } catch (Throwable t) {
                Log.e(TAG, "Fail in getMethodName(" + url + ")", t);
                result = "console.error";
            }
        }
        return result;
    }

    protected String getUrlWithoutMethodName( String url ) {
        String result = null;
        if( Strings.isNullOrEmpty(url) ) {
            result = url;
        } else {
            int lastIndexOfDollarSign = url.lastIndexOf("$");
            if( !(lastIndexOfDollarSign > 0) ) {
                result = url; //Fair game
            } else {
                //We need to be before the $ char
                result = url.substring( 0, lastIndexOfDollarSign );
            }
        }
        return result;
    }

    protected Map<String, Callable<String>> getHandlers() {
        // Registration and lookups all go through here, so the constructors that take no map still
        // work.
        if( handlers == null ) {
            handlers = new ConcurrentHashMap<>();
        }
        return handlers;
    }

    protected String getUrlPrefix() {
        // Only null falls back to the default. An empty prefix leaves registered urls unprefixed.
        return (urlPrefix == null) ? DEFAULT_URL_PREFIX : urlPrefix;
    }

    protected void setUrlPrefix( String urlPrefix ) {
        this.urlPrefix = urlPrefix;
    }

    protected String getPrefixedUrl( String url ) {
        String prefix = getUrlPrefix();
        return prefix + url;
    }

    /**
     * Returns say: addCountryCities(['Sweden', 'Norway']); wrapped in a JS try/catch block.
     */
    protected String getJsSnippet( final String methodName, final String arguments ) {
        String jsRetval = null;
        try {
            // The arguments are joined in as they are, without escaping, between the method name
            // and the closing parenthesis.
            jsRetval = methodName + "(" + arguments + ");\t";

            //AND FINALLY WRAP IT
            jsRetval = wrapJsInTryCatch(jsRetval, methodName);
        } catch (Throwable t) {
            //Format some meaningful Java-side stacktrace.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            String stackTrace = sw.toString();
            // If building the snippet throws, the page gets a console.error carrying the Java
            // stack trace instead of the callback call.
            jsRetval = "console.error('Java stacktrace: \\n" + stackTrace + "');";
        }
        return jsRetval;
    }

    private String wrapJsInTryCatch( String jsSnippet, String methodName ) {
        //Log the callback name and the executed JS if the snippet fails
        final String nativeCallbackLog = "console.error('Native callback: " + methodName + "');";
        // The snippet goes into a single-quoted JS string, so its quotes and line breaks are escaped.
        final String wasExecutingLog = "console.error('Was executing JS: " + jsSnippet.replace("\\", "\\\\")
                .replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "');";
        // The catch logs the callback name, the error message and the escaped snippet. Because of
        // the catch, an exception in the callback is not thrown out of the javascript: URL.
        return
                "try {"
                        + jsSnippet
                        + "}catch(e) {" + nativeCallbackLog
                        + "console.error('Failed with message: ' + e.message, e);"
                        + wasExecutingLog
                        + "}";
    }
}
