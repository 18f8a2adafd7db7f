package com.fennotix.fragment.features.appsme;

import android.util.Log;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.fennotix.R;
import com.fennotix.TinyApplication;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.model.AppFeature;
import com.fennotix.model.FeatureData;
import com.fennotix.model.FeatureItem;
import com.fennotix.model.ModelUtils;
import com.fennotix.service.FileDownloadAsyncTask;
import com.fennotix.util.Storage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DealsFeatureFragment extends DynamicFeatureFragment {

	private static final String PRETTY_NAME = "Deals";

	@Override
	protected boolean usesDynamicContent() {
		return true;
	}

	@Override
	protected void refreshFeatureContent() {
		AppFeature renderData = getAppFeature();
		// The URLs are taken from the preprocessed feature, not from the raw one.
		renderData = (AppFeature) preProcessRenderData(renderData);

		final String[] dealsRemoteFileUrls = getDealsCroppedImageUrls(renderData);
		if (TinyApplication.DEBUG)
			Log.d(TAG, "Downloading " + dealsRemoteFileUrls.length + " images.");

		FileDownloadAsyncTask fileDownloadAsyncTask = new FileDownloadAsyncTask(
				getActivity(), Storage.getSaveImageDir()) {
			@Override
			protected void onPostExecute(Map<String, File> result) {
				super.onPostExecute(result);
				try {
					// Duplicate URLs are removed before counting. For example, 5 URLs with two
					// identical give 4 distinct URLs, so a result with 4 entries counts as
					// complete.
					String[] webClientUrls = new HashSet<String>(
							Arrays.asList(dealsRemoteFileUrls))
							.toArray(new String[0]);
					if (result.size() < webClientUrls.length) {
						showErrorPage();
					} else {
						// A qualified super is needed because this runs inside the anonymous task,
						// and it calls the inherited refresh, not this override.
						DealsFeatureFragment.super.refreshFeatureContent();
					}
				} catch (Throwable t) {
					// A failure here is only logged, so neither the page nor the error page is
					// shown.
					Log.e(DealsFeatureFragment.this.TAG, "Error in refreshFeatureContent()", t);
				}
			}
		};
		fileDownloadAsyncTask.execute(dealsRemoteFileUrls);
	}

	/**
	 * Returns an empty array when the feature or its feature data is null. Items whose cropped
	 * image yields no URL are skipped, so the array can be shorter than the item list.
	 */
	private String[] getDealsCroppedImageUrls(AppFeature renderData) {
		final String[] imageUrls;
		List<String> imageUrlsList = new ArrayList<String>();
		if (renderData == null) {
			imageUrls = new String[0];
		} else {
			FeatureData featureData = renderData.getFeatureData();
			if (featureData != null) {
				List<FeatureItem> featureItems = featureData.getFeatureItems();
				for (FeatureItem featureItem : featureItems) {
					int maxWidth = 160;
					String url = ModelUtils.getRemoteResourceUrl(
							featureItem.getDealImageCropped(), maxWidth);
					// url might be null due to missing image.
					if (url != null)
						imageUrlsList.add(url);
				}
				imageUrls = imageUrlsList.toArray(new String[0]);
			} else {
				imageUrls = new String[0];
			}
		}
		return imageUrls;
	}

	@Override
	protected String preProcessTemplateRaw(String templateRaw) {
		String preProcessedTemplateRaw = super
				.preProcessTemplateRaw(templateRaw);
		Map<String, String> fieldnamemappings = FeatureItem.fieldNameMapping;
		for (String rawFieldName : fieldnamemappings.keySet()) {
			String camelCaseFieldName = fieldnamemappings.get(rawFieldName);
			// The replacement is plain text and changes every occurrence of the raw name.
			preProcessedTemplateRaw = preProcessedTemplateRaw.replace(
					rawFieldName, camelCaseFieldName);
			if (TinyApplication.VERBOSE)
				Log.v(TAG, "Replacing '" + rawFieldName + "' with '"
						+ camelCaseFieldName + "'");
		}
		String deal_replaced_raw = preProcessedTemplateRaw
				.replaceAll("href=\"#dealDetail_",
						"href=\"deal://dealDetail_");
		return deal_replaced_raw;
	}

	@Override
	protected String renderTemplate() {
		String rendered = super.renderTemplate();

		// The parts are joined with no separator, so the web dir value must carry its own
		// separators.
		String deals_rendered_path = Storage.getSDCardRoot()
				+ Storage.getSaveWebDir() + "deals_rendered.tpl.html";
		new Storage().storeHTMLFile(deals_rendered_path, rendered);

		return rendered;
	}

	@Override
	public PullToRefreshBase.Mode getPullToRefreshMode() {
		return PullToRefreshBase.Mode.PULL_FROM_START;
	}

	@Override
	public int getTabsIcon() {
		return (R.drawable.tab_deals);
	}

	@Override
	public String getTabsTag() {
		return (PRETTY_NAME);
	}

	@Override
	protected String getAppFeatureName() {
		return "deals";
	}
}
