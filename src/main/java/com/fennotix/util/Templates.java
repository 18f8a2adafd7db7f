/*
 * Rewrites Mustache tag names with one regular expression per raw name. replaceVariables folds
 * replace over a map, so each entry works on the previous entry's output. Entry order matters only
 * when one entry's camel name is another entry's raw name.
 */
package com.fennotix.util;

import android.util.Log;

import com.fennotix.TinyApplication;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renames the variables of Mustache templates, so templates written with the backend's raw names
 * (form_send_button) bind to the model's camel case properties (formSendButton).
 */
public class Templates {
	private static final String TAG = Templates.class.getName();

	/**
	 * Renames rawName to camelName in every tag form: {{x}}, {{{x}}}, {{&x}}, {{#x}}, {{/x}} and
	 * {{^x}}, with optional spaces inside the braces. Other text and names that merely contain
	 * rawName ({{x_y}}, {{y.x}}) stay as they are.
	 */
	public static String replace(String template, String rawName, String camelName) {
		// Invalid input returns the template unchanged instead of throwing.
		if (template == null || rawName == null || rawName.length() < 1 || camelName == null) {
			Log.e(TAG, "Can't replace '" + rawName + "' with '" + camelName + "'.");
			return template;
		}
		// Group 1 keeps the opening braces, the optional third brace and the sigil; group 2 keeps
		// the closing braces. The name is quoted, so dots or other regex characters in it match
		// literally. E.g. {{# form_send_button }} becomes {{# formSendButton }}.
		Pattern tag = Pattern.compile("(\\{\\{\\{?\\s*[&#/^]?\\s*)" + Pattern.quote(rawName) + "(\\s*\\}?\\}\\})");
		// quoteReplacement stops a dollar sign or backslash in the camel name from being read as a
		// group reference.
		String replaced = tag.matcher(template).replaceAll("$1" + Matcher.quoteReplacement(camelName) + "$2");
		if (TinyApplication.VERBOSE) Log.v(TAG, "Replaced '" + rawName + "' with '" + camelName + "'");
		return replaced;
	}

	/** Applies {@link #replace(String, String, String)} for each raw name to camel name entry. */
	public static String replaceVariables(String template, Map<String, String> rawToCamel) {
		if (rawToCamel == null) {
			Log.e(TAG, "The map of variable names is null.");
			return template;
		}
		// A null template passes through, since replace returns it untouched.
		String replaced = template;
		for (Map.Entry<String, String> entry : rawToCamel.entrySet()) {
			replaced = replace(replaced, entry.getKey(), entry.getValue());
		}
		return replaced;
	}
}
