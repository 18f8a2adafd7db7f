/*
 * Prepares the data for the "share" feature tab before it goes to the base fragment's rendering.
 * It finds the first item named "shareEmail" and gives it a mailto URL from string resources,
 * picking a simplified one for HTC devices on API 11 or lower. It then cuts every item's image
 * path down to its file name. All of these changes are made to the FeatureItem objects in place.
 */
package com.fennotix.fragment.features.appsme;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.common.base.Strings;
import com.fennotix.R;
import com.fennotix.TinyApplication;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.model.FeatureData;
import com.fennotix.model.FeatureItem;
import com.fennotix.util.Utils;

import java.util.List;
import java.util.Locale;

public class ShareFeatureFragment extends DynamicFeatureFragment {

	private static final String PRETTY_NAME = "Share";

	@Override
	protected String getAppFeatureName() {
		return "share";
	}

	@Override
	public int getTabsIcon() {
		return R.drawable.tab_share;
	}

	@Override
	public String getTabsTag() {
		return PRETTY_NAME;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected Object preProcessRenderData(Object renderData) {
		// Returns null input as null, and passes non-FeatureData input through unchanged without
		// calling super.
		if (renderData == null) {
			return null;
		} else if (!(renderData instanceof FeatureData)) {
			Log.w(TAG, "Expected renderData to be instanceof FeatureData");
			return renderData;
		}

		FeatureData featureData = (FeatureData)renderData;
		List<FeatureItem> featureItems = featureData.getFeatureItems();
		// When there are no items, the data is returned early and super.preProcessRenderData is
		// never called for it.
		if (featureItems == null || featureItems.isEmpty()) {
			Log.w(TAG, "No FeatureItems found, can't preprocess renderData");
			return renderData;
		}

		FeatureItem shareEmail = getFeatureItemShareEmail(featureItems);
		preProcessShareEmail(shareEmail);
		preProcessImgs(featureItems);

		return super.preProcessRenderData(featureData);
	}

	protected List<FeatureItem> preProcessImgs(List<FeatureItem> featureItems) {
		try {
			for (FeatureItem featureItem : featureItems) {
				if (featureItem == null) {
					continue;
				}

				String img = featureItem.getImg();

				// Keep only the file name, dropping any leading path
				if (!Strings.isNullOrEmpty(img)) {
					// lastIndexOf gives -1 when there is no slash, so +1 turns it into 0 and the
					// whole string is kept. For "images/icons/mail.png" the last slash is at 12,
					// so substring(13) gives "mail.png". A trailing slash leaves an empty string.
					int lastForwardSlash = img.lastIndexOf("/") + 1;
					img = img.substring(lastForwardSlash);
					featureItem.setImg(img);
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, "Error in preProcessImgs()", t);
		}

		return featureItems;
	}

	private FeatureItem preProcessShareEmail(FeatureItem shareEmail) {
		if (shareEmail == null) {
			return null;
		}

		//
		// HTC devices on API level 11 or lower get the simplified mailto URL
		//
		String deviceName = Utils.getDeviceName();
		// Locale.UK makes the lowercasing the same whatever the device locale is. HONEYCOMB is API
		// 11.
		boolean needsSimpleMailToUrl = deviceName.toLowerCase(Locale.UK).contains("htc") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB;

		int mailToUrlAddress = needsSimpleMailToUrl ?
			R.string.share_via_email_simplified_mailto_url :
			R.string.share_via_email_rich_mailto_url;

		Context context = TinyApplication.getInstance().getApplicationContext();
		String mailToUrl = context.getString(mailToUrlAddress);
		shareEmail.setUrl(mailToUrl);

		return shareEmail;
	}

	private FeatureItem getFeatureItemShareEmail(List<FeatureItem> featureItems) {
		for (FeatureItem featureItem : featureItems) {
			// Skips null entries and returns the first match. If nothing matches it returns null,
			// which preProcessShareEmail treats as nothing to do.
			if (featureItem != null && "shareEmail".equals(featureItem.getName())) {
				return featureItem;
			}
		}

		return null;
	}	
}
