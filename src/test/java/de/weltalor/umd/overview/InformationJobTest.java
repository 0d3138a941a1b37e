/*
 * Opens the information screen from the overview drawer and taps each of its rows under
 * Robolectric. Every row must start its expected activity, and five of the sub-screens must load
 * their bundled raw HTML into a WebView unchanged. The two link rows must show their label texts
 * and start ACTION_VIEW intents whose data are the URLs from string resources. The helper that
 * opens a screen consumes the intent each tap queued, so taps and checks must alternate.
 */
package de.weltalor.umd.overview;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import de.weltalor.umd.R;
import de.weltalor.umd.layer.app.ui.information.AppHelpActivity;
import de.weltalor.umd.layer.app.ui.information.BehaviorDuringEmergencyActivity;
import de.weltalor.umd.layer.app.ui.information.ImpressumActivity;
import de.weltalor.umd.layer.app.ui.information.InformationActivity;
import de.weltalor.umd.layer.app.ui.information.OpenSourceLicensesActivity;
import de.weltalor.umd.layer.app.ui.information.ViewSecurityTermActivity;
import de.weltalor.umd.layer.app.ui.information.ViewUseTermActivity;
import de.weltalor.umd.testing.AppState;
import de.weltalor.umd.testing.Backend;
import de.weltalor.umd.testing.Fixtures;

import static de.weltalor.umd.overview.Screens.openFromDrawer;
import static de.weltalor.umd.overview.Screens.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 42: information screen, its six sub-screens with their bundled HTML, and the two web links. */
@RunWith(RobolectricTestRunner.class)
public class InformationJobTest {

	@Rule
	public Backend backend = new Backend("100200:123456");

	@Before
	public void setUp() throws Exception {
		// Reset comes before seeding so the drawer opens for a freshly activated main account.
		AppState.reset();
		Fixtures.activatedAccount(backend.standIn, "100200", "B-AB 123");
	}

	/** Taps the row, opens the screen it starts and checks that it is the expected one. */
	private static Activity open(Activity from, int rowId, Class<? extends Activity> expected) throws Exception {
		from.findViewById(rowId).performClick();
		// Each call consumes the one intent this tap queued, so calls must follow the taps in
		// order.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		// setup runs the screen through creation and resume so it loads its content, and idle then
		// lets posted work finish before the checks.
		Activity screen = Robolectric.buildActivity(expected, next).setup().get();
		idle();
		return screen;
	}

	private static void assertShowsRawHtml(Activity screen, int webViewId, int rawId) throws Exception {
		String html;
		// The raw file is read as UTF-8 so it can be compared exactly with what the screen passed
		// to its WebView.
		try (InputStream in = screen.getResources().openRawResource(rawId)) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((WebView) screen.findViewById(webViewId)).getLastLoadDataWithBaseURL();
		assertNotNull(loaded);
		// The base URL points at the raw resources, so relative references inside the HTML resolve
		// there.
		assertEquals("file:///android_res/raw/", loaded.baseUrl);
		assertEquals("text/html", loaded.mimeType);
		// Requiring markup keeps an empty or plain-text resource from making the equality below
		// meaningless.
		assertTrue(html.contains("<"));
		assertEquals(html, loaded.data);
	}

	@Test
	public void informationOpensEachTextAndTheWebLinks() throws Exception {
		Activity info = openFromDrawer(R.string.information_name, InformationActivity.class);

		// Each row is paired with its own screen, WebView id and raw file.
		assertShowsRawHtml(open(info, R.id.help, AppHelpActivity.class), R.id.webViewHelp, R.raw.funktionsweise);
		assertShowsRawHtml(open(info, R.id.impressum, ImpressumActivity.class), R.id.webViewImpressum, R.raw.impressum);
		assertShowsRawHtml(open(info, R.id.open_source_licenses, OpenSourceLicensesActivity.class), R.id.webViewOpenSourceLicenses, R.raw.lizenzen);
		assertShowsRawHtml(open(info, R.id.use_terms, ViewUseTermActivity.class), R.id.webViewUseTerms, R.raw.nutzungsbedingungen);
		assertShowsRawHtml(open(info, R.id.security_terms, ViewSecurityTermActivity.class), R.id.webViewSecurityUseTerms, R.raw.datenschutzerklaerung);
		// This screen only has to open; its content is not checked.
		open(info, R.id.emergency_help, BehaviorDuringEmergencyActivity.class);

		assertEquals(info.getString(R.string.website_url_01_text), ((TextView) info.findViewById(R.id.website_url)).getText().toString());
		assertEquals(info.getString(R.string.website_url_02_text), ((TextView) info.findViewById(R.id.support_url)).getText().toString());
		// The link label and the URL are separate strings; the tap opens a view intent whose data
		// is the URL, not the label.
		info.findViewById(R.id.website_url).performClick();
		Intent web = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(info.getString(R.string.website_url_01), web.getDataString());
		info.findViewById(R.id.support_url).performClick();
		assertEquals(info.getString(R.string.website_url_02), shadowOf(info).getNextStartedActivity().getDataString());
	}
}
