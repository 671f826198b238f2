package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.ringleader.RingLeaderAccount;
import com.oblezo.android.pico.ringleader.RingLeaderGroup;
import com.oblezo.android.pico.ringleader.RingLeaderManager;
import com.oblezo.android.pico.ringleader.RingLeaderSequence;
import com.oblezo.android.pico.settings.SettingsAdapter;
import com.oblezo.android.pico.settings.SettingsBaseRow;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Ring leader, switched on by the operator's language file: the signed-in start fetches the user's
 * ring groups from the corporate directory the CMS names, keeps them with their members in order,
 * and the settings show the user's number and extension.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class)
public class RingLeaderFeatureTest {

	/**
	 * There are two groups, and Dana Levi (a1) is in both. In Sales, the JSON lists Dana first,
	 * but accountOrder puts Omer (1) before Dana (2), and Omer is inactive ("N"). This lets the
	 * test show that members are sorted by order and that inactive members are kept. The rows
	 * count: 2 groups + 2 + 1 members = 5.
	 */
	private static final String GROUPS = "[{\"groupName\":\"Sales\",\"groupExtension\":\"200\",\"groupGroupId\":\"g1\",\"groupSequence\":\"Order\","
			+ "\"groupExtensions\":[{\"accountName\":\"Dana Levi\",\"accountExtension\":\"201\",\"accountAccountId\":\"a1\",\"accountOrder\":2,\"accountActive\":\"Y\"},"
			+ "{\"accountName\":\"Omer Levi\",\"accountExtension\":\"202\",\"accountAccountId\":\"a2\",\"accountOrder\":1,\"accountActive\":\"N\"}]},"
			+ "{\"groupName\":\"Support\",\"groupExtension\":\"300\",\"groupGroupId\":\"g2\",\"groupSequence\":\"LeastUsed\","
			+ "\"groupExtensions\":[{\"accountName\":\"Dana Levi\",\"accountExtension\":\"201\",\"accountAccountId\":\"a1\",\"accountOrder\":1,\"accountActive\":\"Y\"}]}]";

	/**
	 * Inflates the first row with the tag and returns its subtitle text. It fails with the tag
	 * when no row has it.
	 */
	private static String subtitle(SettingsAdapter rows, String tag) {
		for (int i = 0; i < rows.getCount(); i++) {
			if (tag.equals(((SettingsBaseRow) rows.getItem(i)).getTAG()))
				return ((TextView) rows.getView(i, null, new FrameLayout(RuntimeEnvironment.getApplication()))
						.findViewById(R.id.settings_popup_subtitle)).getText().toString();
		}
		throw new AssertionError(tag);
	}

	@Test
	public void signedInStartFetchesTheRingGroups() throws Exception {
		// the corporate directory's list of the user's groups
		final String[] asked = new String[1];
		// Port 0 lets the system pick a free port, and the directory URL below is built from the
		// port it got. This keeps parallel runs from colliding.
		HttpServer directory = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		directory.createContext("/directory", exchange -> {
			// The array holds the request because the handler lambda cannot assign a local
			// variable. Only the last request is kept.
			asked[0] = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
			byte[] body = GROUPS.getBytes(StandardCharsets.UTF_8);
			// The content length is the UTF-8 byte count, not the string length, because the body
			// is written as those bytes.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		directory.start();
		try {
			// the operator's language file switches ring leader on; the login result names the directory
			ResourceManager.getInstance().setStringValue("ring_leader_enable", "1");
			// The login result's "da" entries name the directory URL, the user's number (5551000)
			// and extension (100). The fetch path ends with that number, and the settings rows
			// show both values.
			LoginManager.setClrw(new BCombinedLoginResultWrapper(new JSONObject("{\"fr\":\"NONE\",\"cc\":{},\"da\":["
					+ "{\"t\":\"com.ixlator.corporate.directory.api.url\",\"v\":\"http://127.0.0.1:" + directory.getAddress().getPort()
					+ "/directory\"},{\"t\":\"com.ixlator.user.did\",\"v\":\"5551000\"},{\"t\":\"com.ixlator.user.extension\",\"v\":\"100\"}]}")));
			assertTrue(RingLeaderManager.isEnabled());

			ActivityController<PicoStartTab> tabs = FeatureStart.startTabs(PicoStartTabFragment.TabItem.DIALPAD);
			// The groups arrive after the start returns, so the test waits for both groups before
			// checking the request path.
			FeatureStart.waitFor(() -> RingLeaderManager.getGroups().size() == 2);
			assertEquals("GET /directory/getGroupListByUserId/5551000", asked[0]);

			List<RingLeaderGroup> groups = RingLeaderManager.getGroups();
			// The order of groups in the result is not fixed by this test, so Sales is picked by
			// name.
			RingLeaderGroup sales = groups.get(0).getName().equals("Sales") ? groups.get(0) : groups.get(1);
			assertEquals("200", sales.getExtension());
			assertEquals(RingLeaderSequence.ORDER, sales.getSequence());
			// members in their order; an inactive member stays listed
			List<RingLeaderAccount> members = sales.getAccounts();
			assertEquals(2, members.size());
			assertEquals("Omer Levi", members.get(0).getName());
			assertFalse(members.get(0).isActive());
			assertEquals("Dana Levi", members.get(1).getName());
			assertTrue(members.get(1).isActive());
			// Identity comparison selects whichever group is not Sales.
			RingLeaderGroup support = groups.get(0) == sales ? groups.get(1) : groups.get(0);
			assertEquals(RingLeaderSequence.LEAST_USED, support.getSequence());
			assertEquals(1, support.getAccounts().size());
			// the list of rows: each group followed by its members
			assertEquals(5, RingLeaderManager.getRows().size());

			// Reaches the settings tab by a new intent to the same start activity, not by a new
			// activity.
			tabs.newIntent(PicoStartTab.getIntentForTabItem(PicoStartTabFragment.TabItem.SETTINGS, null));
			FeatureStart.idle();
			SettingsAdapter rows = (SettingsAdapter) ((ListView) tabs.get().findViewById(R.id.settings_list)).getAdapter();
			assertEquals("5551000", subtitle(rows, "SettingsManager-ringLeaderDID"));
			assertEquals("100", subtitle(rows, "SettingsManager-ringLeaderExtension"));
		} finally {
			// Stops the server in finally so its port and thread are released even when an
			// assertion fails.
			directory.stop(0);
		}
	}
}
