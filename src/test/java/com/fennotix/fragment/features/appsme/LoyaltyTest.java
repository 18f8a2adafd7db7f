/*
 * Drives the loyalty stamp card end to end through a test host, then checks single methods of
 * LoyaltyFeatureFragment directly. Each step taps a marker link in the card's web view, types a
 * staff code into the prompt dialog, or taps a marker link in the modal activity's web view. The
 * test then reads back the rendered HTML and the analytics requests that the backend stub
 * recorded. The helpers stack: openModal is tapCard followed by enterCode with the correct code,
 * and confirm taps the modal's confirm link and then lets the host settle. The direct checks build
 * AppFeature values with loyalty() and set the fragment's static scheme state, dialog type and
 * existing or new loyalty before calling it.
 */
package com.fennotix.fragment.features.appsme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.webkit.WebView;
import android.widget.EditText;

import com.fennotix.AppTestCase;
import com.fennotix.Host;
import com.fennotix.backend.BackendStub;
import com.fennotix.fragment.DynamicFeatureFragment;
import com.fennotix.fragment.features.appsme.LoyaltyFeatureFragment.LoyaltyDialogActivity;
import com.fennotix.model.AppFeature;
import com.fennotix.model.FeatureData;
import com.fennotix.model.LoyaltyDialogType;
import com.fennotix.model.LoyaltySchemeState;
import com.fennotix.model.Model;
import com.fennotix.model.Stamp;
import com.fennotix.util.Utils;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The loyalty stamp card, its staff code, modal, redeem, scheme change and analytics. */
public class LoyaltyTest extends AppTestCase {
	/**
	 * Every anchor href in the loyalty templates gets this prefix, so taps and assertions address
	 * an action as MARKER + "#" + action.
	 */
	private static final String MARKER = ":LOYALTY_ACTION_MARKER:";
	/** The sample card's loyalty_security_code: SHA-512 of the staff code 2468, Base64. */
	private static final String CODE_2468 = "7M8ihOQAy/CrfVioBHbCOGtHvsZvmilvcWKFkEy+Abi5IW1n4baRa75BmZMyEL/QqOeV2QHJ8AdllgpsFiHsgA==";

	@Test
	public void staffCodeOpensTheModalAndConfirmedStampsStayAcrossRestarts() throws Exception {
		firstLaunch();
		// A fresh card from the sample content has no stamps, and its main button links to the
		// additive action.
		assertCard("0 of 6 stamps", 0, "additive");

		tapCard("additive");
		assertEquals("Add Stamp: Hand your phone to an employee.", Host.describe(host.dialog()));
		// A wrong code puts an error on the field and opens no modal, so the prompt stays up for
		// the next try.
		enterCode("1111");
		assertEquals("Incorrect code!", String.valueOf(codeField().getError()));
		assertNull(modal());
		enterCode("2468");
		// Stamps tapped and then cancelled leave the card as it was, so taps only count once they
		// are confirmed.
		tapModal("#0");
		tapModal("#cancel");
		assertCard("0 of 6 stamps", 0, "additive");

		// A stamp index as the card action (here 3) also leads through the code prompt to the
		// modal.
		openModal("3");
		tapModal("#0");
		tapModal("#1");
		assertEquals(2, count(Host.html(modal()), "stamp stamped"));
		confirm();
		assertNull(modal());
		assertCard("2 of 6 stamps", 2, "additive");
		// Two taps and one confirm send a single event whose value is the number of stamps added,
		// not one event per tap.
		assertEquals("[event=loyalty_stamp_added&value=2]", loyaltyEvents(host.backend).toString());

		// The confirmed stamps must survive a restart of the app.
		restart();
		assertCard("2 of 6 stamps", 2, "additive");
	}

	@Test
	public void aFullCardBecomesRedeemableAndRedeemingResetsIt() {
		firstLaunch();
		openModal("additive");
		tapModal("#0");
		tapModal("#1");
		tapModal("#2");
		tapModal("#3");
		tapModal("#4");
		confirm();
		assertCard("5 of 6 stamps", 5, "additive");
		openModal("additive");
		tapModal("#5");
		confirm();
		// The sixth stamp fills the card, and the main button's action switches from additive to
		// redeem.
		assertCard("6 of 6 stamps", 6, "redeem");

		tapCard("redeem");
		assertEquals("Redeem: Hand your phone to an employee.", Host.describe(host.dialog()));
		enterCode("2468");
		// Confirming the redeem modal empties the card and brings back the additive button.
		confirm();
		assertCard("0 of 6 stamps", 0, "additive");
		// The order is the two additions (5, then 1), then the completion that the filling stamp
		// triggers, then the redemption.
		assertEquals("[event=loyalty_stamp_added&value=5, event=loyalty_stamp_added&value=1, event=loyalty_card_completed, "
				+ "event=loyalty_card_redeemed]", loyaltyEvents(host.backend).toString());
	}

	@Test
	public void aNewerSchemeFromTheBackendIsAcceptedKeepingTheStampsCollected() throws Exception {
		firstLaunch();
		openModal("additive");
		tapModal("#0");
		tapModal("#1");
		confirm();

		// The regex stops at the first closing brace, so only the loyalty feature's timestamp
		// moves to a later month. The scheme also changes to 8 stamps with a new reward text.
		editText("content/1001.json", json -> json
				.replaceFirst("(\"feature\": \"loyalty\",[^}]*\"time_last_updated\": \")2026-02-01", "$12026-03-01")
				.replace("\"loyalty_stamp_amount\": 6", "\"loyalty_stamp_amount\": 8")
				.replace("Buy 6 coffees, the 7th is free", "Buy 8 coffees, get a cake"));
		Model.updateAsynchronously();
		host.settle(60);
		// After the update the card still shows the old scheme and the 2 stamps, but its button
		// now offers the update action until staff confirm it.
		assertCard("2 of 6 stamps", 2, "update");

		tapCard("update");
		assertEquals("Update scheme: Hand your phone to an employee.", Host.describe(host.dialog()));
		enterCode("2468");
		String modal = Host.html(modal());
		assertTrue(modal.contains("Buy 8 coffees, get a cake"));
		// The modal previews the new scheme with 8 stamp places, and the 2 stamps collected before
		// are kept in it.
		assertEquals(8, count(modal, "<a class=\"stamp"));
		assertEquals(2, count(modal, "stamp stamped"));
		confirm();
		// Only after the confirm does the card adopt the 8-stamp scheme.
		assertCard("2 of 8 stamps", 2, "additive");
		assertTrue(card().contains("Buy 8 coffees, get a cake"));
	}

	@Test
	public void loyaltyEventsStayPendingWhileTheBackendIsUnreachableUntilDelivered() throws Exception {
		firstLaunch();
		host.stop();
		openModal("additive");
		tapModal("#0");
		confirm();
		assertCard("1 of 6 stamps", 1, "additive");

		// The new stub listens on the port of the stopped one, so the app reaches it at the
		// address it already uses.
		BackendStub backend = BackendStub.start(data, host.backend.port());
		try {
			restart();
			openModal("additive");
			tapModal("#1");
			tapModal("#2");
			confirm();
			// The event confirmed while the backend was unreachable is delivered once the backend
			// is back, ahead of the new one, and neither is lost or duplicated.
			assertEquals("[event=loyalty_stamp_added&value=1, event=loyalty_stamp_added&value=2]",
					loyaltyEvents(backend).toString());
		} finally {
			// Stopping frees the stub's port and shuts its thread pool even when an assertion
			// fails.
			backend.stop();
		}
	}

	@Test
	public void schemeChangesOnlyForANewerOrUndatedScheme() {
		LoyaltyFeatureFragment fragment = new LoyaltyFeatureFragment();
		AppFeature existing = loyalty(6, 0, "2026-02-01 09:00:00");
		// Identical schemes and a null on either side never count as a change.
		assertFalse(fragment.loyaltySchemeChanged(existing, existing));
		assertFalse(fragment.loyaltySchemeChanged(null, existing));
		assertFalse(fragment.loyaltySchemeChanged(existing, null));
		// A different stamp amount with the same timestamp is no change, so only the timestamp
		// decides.
		assertFalse(fragment.loyaltySchemeChanged(existing, loyalty(8, 0, "2026-02-01 09:00:00")));
		assertFalse(fragment.loyaltySchemeChanged(existing, loyalty(8, 0, "2026-01-01 09:00:00")));
		// One second newer is enough, and a new scheme without a timestamp always counts as
		// changed.
		assertTrue(fragment.loyaltySchemeChanged(existing, loyalty(8, 0, "2026-02-01 09:00:01")));
		assertTrue(fragment.loyaltySchemeChanged(existing, loyalty(8, 0, null)));
	}

	@Test
	public void aCardIsRedeemableOnceItsStampedCountReachesTheStampAmount() throws Exception {
		// The method is reached by reflection, and setAccessible lets the test call it despite its
		// access modifier.
		Method redeemable = LoyaltyFeatureFragment.class.getDeclaredMethod("loyaltyCardIsRedeemable", AppFeature.class);
		redeemable.setAccessible(true);
		LoyaltyFeatureFragment fragment = new LoyaltyFeatureFragment();
		assertEquals(false, redeemable.invoke(fragment, loyalty(6, 5, null)));
		assertEquals(true, redeemable.invoke(fragment, loyalty(6, 6, null)));
		// The check is stamped >= amount, so 7 of 6 is still redeemable.
		assertEquals(true, redeemable.invoke(fragment, loyalty(6, 7, null)));
		// The (Object) cast passes null as the one argument; without it, invoke would read null as
		// an empty argument array.
		assertEquals(false, redeemable.invoke(fragment, (Object) null));
	}

	@Test
	public void renderDataGetsOneStampPerPlaceStampedUpToTheCountAndTheStoredStates() {
		// The static scheme state and dialog type are set first because preprocessing copies them
		// into the render data.
		LoyaltyFeatureFragment.setSchemeState(LoyaltySchemeState.redeem);
		LoyaltyFeatureFragment.setDialogType(LoyaltyDialogType.redeem);
		FeatureData data = loyalty(4, 3, null).getFeatureData();
		LoyaltyFeatureFragment.exposedPreProcessRenderData(data);
		List<String> stamps = new ArrayList<>();
		for (Stamp stamp : data.getStamps()) {
			stamps.add(stamp.getIndex() + (stamp.isStamped() ? "x" : "o"));
		}
		// With an amount of 4 and 3 stamped, places 0 to 3 are made and only the first 3 are
		// stamped.
		assertEquals("[0x, 1x, 2x, 3o]", stamps.toString());
		assertEquals(LoyaltySchemeState.redeem, data.getSchemeState());
		assertEquals(LoyaltyDialogType.redeem, data.getDialogType());
	}

	@Test
	public void everyLinkOfATemplateGetsTheActionMarkerAndTheActionIsReadBack() {
		// Anchor hrefs in either case get the marker, while the link element's href is left alone.
		// The snake_case placeholder is renamed to camelCase, and the reward image placeholder
		// points to its local URL.
		assertEquals("<a class=\"stamp\" href=\"" + MARKER + "#{{index}}\"> <A HREF=\"" + MARKER + "#redeem\"> "
				+ "<link href=\"a.css\"> {{loyaltyStampAmount}} {{loyaltyRewardImgLocalUrl}}",
				LoyaltyFeatureFragment.exposedPreProcessTemplateRaw("<a class=\"stamp\" href=\"#{{index}}\"> "
						+ "<A HREF=\"#redeem\"> <link href=\"a.css\"> {{loyalty_stamp_amount}} {{loyaltyRewardImg}}"));
		assertEquals("additive", LoyaltyFeatureFragment.extractActionOfUrl(MARKER + "#additive"));
		// The action is whatever follows MARKER + "#", whatever comes before the marker, such as a
		// file URL.
		assertEquals("12", LoyaltyFeatureFragment.extractActionOfUrl("file:///data/web/" + MARKER + "#12"));
	}

	@Test
	public void staffCodeIsCheckedAsSha512Base64AgainstTheNewestScheme() {
		LoyaltyFeatureFragment fragment = new LoyaltyFeatureFragment();
		// Utils.sha512 of the staff code must equal the stored security code, since that is how
		// the entered code is compared.
		assertEquals(CODE_2468, Utils.sha512("2468"));
		AppFeature existing = loyalty(6, 0, null);
		existing.getFeatureData().setLoyaltySecurityCode(CODE_2468);
		LoyaltyFeatureFragment.setExistingLoyalty(existing);
		assertTrue(fragment.codeEnteredIsCorrect(new SpannableStringBuilder("2468")));
		assertFalse(fragment.codeEnteredIsCorrect(new SpannableStringBuilder("1111")));
		// Empty and null input are both rejected rather than throwing.
		assertFalse(fragment.codeEnteredIsCorrect(new SpannableStringBuilder("")));
		assertFalse(fragment.codeEnteredIsCorrect(null));

		AppFeature newer = loyalty(8, 0, null);
		newer.getFeatureData().setLoyaltySecurityCode(Utils.sha512("1357"));
		// Once a newer scheme is set, the code is checked against its security code only, so the
		// old staff code stops working.
		LoyaltyFeatureFragment.setNewLoyalty(newer);
		assertTrue(fragment.codeEnteredIsCorrect(new SpannableStringBuilder("1357")));
		assertFalse(fragment.codeEnteredIsCorrect(new SpannableStringBuilder("2468")));
	}

	/**
	 * Builds a loyalty feature with the stamp amount, the stamped count and an optional timestamp
	 * in the JDBC form "yyyy-mm-dd hh:mm:ss".
	 */
	private static AppFeature loyalty(int stampAmount, int stamped, String timeLastUpdated) {
		AppFeature feature = new AppFeature("loyalty");
		FeatureData data = new FeatureData();
		data.setLoyaltyStampAmount(stampAmount);
		data.setStamped(stamped);
		feature.setFeatureData(data);
		// Timestamp.valueOf throws on null, so a missing time is kept as null instead.
		feature.setTimeLastUpdated(timeLastUpdated == null ? null : Timestamp.valueOf(timeLastUpdated));
		return feature;
	}

	/**
	 * Returns the HTML of the first loyalty page's web view, or null when no loyalty page is
	 * shown.
	 */
	private String card() {
		for (DynamicFeatureFragment page : host.pages()) {
			if (page instanceof LoyaltyFeatureFragment) {
				return Host.html(Host.webView(page));
			}
		}
		return null;
	}

	/**
	 * Checks the card's count paragraph, its number of stamped places and the action of its main
	 * button.
	 */
	private void assertCard(String count, int stamped, String action) {
		String card = card();
		// The card HTML is the failure message, so a failed check prints what was rendered.
		assertTrue(card, card.contains("<p>" + count + "</p>"));
		assertEquals(stamped, count(card, "stamp stamped"));
		assertTrue(card, card.contains("<a class=\"button\" href=\"" + MARKER + "#" + action + "\">"));
	}

	/**
	 * The limit -1 keeps trailing empty pieces, so a match at the very end still counts: "xAxA"
	 * split on "A" gives 3 pieces, which means 2 matches. The part is a regex, and the literals
	 * passed here contain no special characters.
	 */
	private static int count(String html, String part) {
		return html.split(part, -1).length - 1;
	}

	/**
	 * Unlike card(), this clicks on every loyalty page that is shown, not only the first.
	 */
	private void tapCard(String action) {
		for (DynamicFeatureFragment page : host.pages()) {
			if (page instanceof LoyaltyFeatureFragment) {
				host.clickLink(Host.webView(page), MARKER + "#" + action);
			}
		}
	}

	/**
	 * Takes the first EditText in the shown dialog's view tree.
	 */
	private EditText codeField() {
		return Host.find(host.dialog().getWindow().getDecorView(), EditText.class);
	}

	/** Types the code into the prompt and presses OK; a wrong code's mark shows for 1.5 s. */
	private void enterCode(String code) {
		// The prompt is cast to AlertDialog so that its OK button can be reached.
		AlertDialog prompt = (AlertDialog) host.dialog();
		codeField().setText(code);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump(1);
	}

	/**
	 * Always uses the correct code, and fails at once if no modal opens.
	 */
	private void openModal(String action) {
		tapCard(action);
		enterCode("2468");
		assertNotNull(modal());
	}

	/**
	 * Gives null when no modal activity is on top, which the tests use to assert that the modal
	 * has closed.
	 */
	private WebView modal() {
		LoyaltyDialogActivity modal = host.top(LoyaltyDialogActivity.class);
		return modal == null ? null : Host.findWebView(modal.getWindow().getDecorView());
	}

	private void tapModal(String href) {
		host.clickLink(modal(), MARKER + href);
	}

	/**
	 * The host settles after the confirm so that the card and the backend requests are up to date
	 * when the next step reads them.
	 */
	private void confirm() {
		tapModal("#confirm");
		host.settle(30);
	}

	/**
	 * Keeps only the loyalty events of app 1001 from the smartphone, trimmed to the part from
	 * "event=", for example "event=loyalty_stamp_added&value=2".
	 */
	private static List<String> loyaltyEvents(BackendStub backend) {
		List<String> events = new ArrayList<>();
		for (String request : backend.requests()) {
			if (request.startsWith("/AppAnalytics?id=1001&platform=android_smartphone&event=loyalty_")) {
				events.add(request.substring(request.indexOf("event=")));
			}
		}
		return events;
	}
}
