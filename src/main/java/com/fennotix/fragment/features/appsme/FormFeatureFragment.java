/*
 * Configures a tab fragment for the "form" feature that shows a template in a WebView. It turns on
 * JavaScript and DOM storage in the WebView, plus universal file-URL access on API 16 and up.
 * Before rendering, it passes a fixed set of snake_case form keys and their camelCase names
 * through Templates.replace on the raw template text.
 */
package com.fennotix.fragment.features.appsme;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebSettings;

import com.fennotix.R;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.util.Templates;

public class FormFeatureFragment extends DynamicFeatureFragment {

	private static final String PRETTY_NAME = "Form";

	@Override
	protected String getAppFeatureName() {
		return "form";
	}

	@Override
	public int getTabsIcon() {
		return R.drawable.tab_form;
	}

	@Override
	public String getTabsTag() {
		return PRETTY_NAME;
	}

	/**
	 * Calls super first so the base class has set up tinyWebView before its settings are changed
	 * here.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void initTinyWebView() {
		super.initTinyWebView();

		final WebSettings settings = tinyWebView.getSettings();
		settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
		
		// "Greater than ICE_CREAM_SANDWICH_MR1 (15)" means API 16 or higher, which matches the
		// level the nested helper is annotated for.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			Level16Apis.enableUniversalAccess(settings);
		}
	}
	
	@Override
	protected String preProcessTemplateRaw(String templateRaw) {
		// Each replacement takes the output of the one before it, and the final string is
		// returned, so the thirteen pairs are applied in order to one piece of text.
		templateRaw = Templates.replace(templateRaw, "form_field_name_label", "formFieldNameLabel");
		templateRaw = Templates.replace(templateRaw, "form_field_contact_label", "formFieldContactLabel");
		templateRaw = Templates.replace(templateRaw, "form_field_phone_label", "formFieldPhoneLabel");
		templateRaw = Templates.replace(templateRaw, "form_field_email_label", "formFieldEmailLabel");
		templateRaw = Templates.replace(templateRaw, "form_field_details_label", "formFieldDetailsLabel");
		templateRaw = Templates.replace(templateRaw, "form_error_contact_missing", "formErrorContactMissing");
		templateRaw = Templates.replace(templateRaw, "form_error_invalid_contact", "formErrorInvalidContact");
		templateRaw = Templates.replace(templateRaw, "form_error_name_missing", "formErrorNameMissing");
		templateRaw = Templates.replace(templateRaw, "form_send_button", "formSendButton");
		templateRaw = Templates.replace(templateRaw, "form_submit_success", "formSubmitSuccess");
		templateRaw = Templates.replace(templateRaw, "form_done_button", "formDoneButton");
		templateRaw = Templates.replace(templateRaw, "form_error_server", "formErrorServer");
		templateRaw = Templates.replace(templateRaw, "form_error_no_internet", "formErrorNoInternet");
		return templateRaw;
	}

	/**
	 * Keeps the API 16 method reference in a separate class, so the class is only loaded when the
	 * version check above passes.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static class Level16Apis {
		static void enableUniversalAccess(WebSettings settings) {
			settings.setAllowUniversalAccessFromFileURLs(true);
		}
	}

}
