package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.pico.NumberManipulation.NumberManipulationManager;
import com.oblezo.android.pico.NumberManipulation.XmlNumberManipulationParser;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.policy.CallPolicy;
import com.oblezo.android.pico.policy.CallPolicyAnswer;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * What happens to a dialled number once signed in: the number manipulation rules the CMS sends
 * (its rules file) rewrite it by call area, and the call policy of the login result (short numbers,
 * prefix manipulators, the mobile and VoIP lists, call completion) decides how it is called.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class)
public class CallPolicyFeatureTest {

	/** A login result whose SIP account is the local number +972 50 123 4567. */
	private static final String CLRW = "{\"fr\":\"NONE\",\"or\":true,"
			+ "\"acc\":{\"sc\":{\"un\":\"972501234567\",\"an\":\"972501234567\",\"ap\":\"pw\",\"dn\":\"127.0.0.1\","
			+ "\"ssa\":\"127.0.0.1\",\"ssp\":5060,\"sst\":\"UDP\",\"re\":300},"
			+ "\"fv\":{\"uv\":\"READ_ONLY\",\"anv\":\"READ_ONLY\",\"apv\":\"READ_ONLY\",\"dnv\":\"READ_ONLY\","
			+ "\"ssav\":\"READ_ONLY\",\"sspv\":\"READ_ONLY\",\"sstv\":\"READ_ONLY\"}},"
			+ "\"cc\":{\"sn\":[{\"sn\":\"100\",\"fn\":\"039876543\"}],"
			+ "\"pm\":[{\"noctr\":1,\"op\":\"^05?\",\"ap\":\"+972\"},{\"noctr\":4,\"op\":\"$31#\",\"ap\":\"#31#\"}],"
			+ "\"oml\":[\"!!!112\",\"1800\"],\"ovl\":[\"5000\"],"
			+ "\"ccp\":[\"^1900\"],\"ccpwl\":false,\"aigc\":false}}";

	/** Rules file: the local number from the SIP user; cnl 50 is the home area. */
	private static final String RULES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<number_manipulations version=\"2\" setting_visible=\"true\" enabled_by_default=\"true\">\n"
			+ " <cnls country_code=\"972\" cnl_position=\"0,2\">\n"
			+ "  <cnl prefix=\"50\"><dz name=\"all\" regex=\"\\d+\"/></cnl>\n"
			+ " </cnls>\n"
			+ " <exceptions><rule regex=\"1\\d{2}\"/></exceptions>\n"
			+ " <manipulation_rules>\n"
			+ "  <stage_0><rule order=\"1\" source_pattern=\"$sipusername\" pattern=\"\\d+\" source_action=\"$sipusername\" action=\"$add[0,+]\"/></stage_0>\n"
			+ "  <preparsing/>\n"
			+ "  <on-parsing-failure><rule order=\"1\" source_pattern=\"$orig\" pattern=\"972\\d+\" source_action=\"$orig\" action=\"$add[0,+]\"/></on-parsing-failure>\n"
			+ "  <domestic><dialer><rule order=\"1\" source_pattern=\"$short\" pattern=\"\\d+\" source_action=\"$short\" action=\"\"/></dialer></domestic>\n"
			+ "  <non_domestic><dialer><rule order=\"1\" source_pattern=\"$national\" pattern=\"\\d+\" source_action=\"$international\" action=\"$add[0,+]\"/></dialer></non_domestic>\n"
			+ "  <international><dialer><rule order=\"1\" source_pattern=\"$international\" pattern=\"\\d+\" source_action=\"$international\" action=\"$add[0,00]\"/></dialer></international>\n"
			+ " </manipulation_rules>\n"
			+ "</number_manipulations>\n";

	@Before
	public void signIn() throws Exception {
		FeatureStart.startTabs(PicoStartTabFragment.TabItem.DIALPAD);
		LoginManager.setClrw(new BCombinedLoginResultWrapper(new JSONObject(CLRW)));
		assertTrue(LoginManager.initClrwSettings());
		LoginManager.callPolicy = new CallPolicy(LoginManager.getClrw());
	}

	@Test
	public void numberManipulationRewritesByCallArea() throws Exception {
		// the rules file as the CMS download leaves it in the app's files
		OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(XmlNumberManipulationParser.xmlfileName,
				Context.MODE_PRIVATE);
		out.write(RULES.getBytes(StandardCharsets.UTF_8));
		out.close();
		NumberManipulationManager.numberManipulationObject = null;
		new XmlNumberManipulationParser().parse();
		assertEquals(2, NumberManipulationManager.numberManipulationObject.version);

		NumberManipulationManager.OutgoingCallType dialer = NumberManipulationManager.OutgoingCallType.DIALER;
		// home area: only the short part is dialled
		assertEquals("2345678", NumberManipulationManager.claculateOutgoingCallNumber("050 2345678", dialer));
		// another area of the country, mobile or not: international form
		assertEquals("+972522345678", NumberManipulationManager.claculateOutgoingCallNumber("0522345678", dialer));
		assertEquals("+97239876543", NumberManipulationManager.claculateOutgoingCallNumber("039876543", dialer));
		// the country code without a plus is no valid number: the failure rule adds it
		assertEquals("+972522345678", NumberManipulationManager.claculateOutgoingCallNumber("972522345678", dialer));
		// abroad
		assertEquals("00442079460018", NumberManipulationManager.claculateOutgoingCallNumber("+44 20 7946 0018", dialer));
		// an exception is dialled as it is
		assertEquals("101", NumberManipulationManager.claculateOutgoingCallNumber("101", dialer));
	}

	@Test
	public void onlyTheHomeCnlIsDomesticWhenTheRulesListSeveral() throws Exception {
		OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(XmlNumberManipulationParser.xmlfileName,
				Context.MODE_PRIVATE);
		out.write(RULES.replace("</cnl>\n", "</cnl>\n  <cnl prefix=\"52\"><dz name=\"all\" regex=\"\\d+\"/></cnl>\n")
				.getBytes(StandardCharsets.UTF_8));
		out.close();
		NumberManipulationManager.numberManipulationObject = null;
		new XmlNumberManipulationParser().parse();

		NumberManipulationManager.OutgoingCallType dialer = NumberManipulationManager.OutgoingCallType.DIALER;
		// cnl 52 is configured too, but the local number's area is 50
		assertEquals("2345678", NumberManipulationManager.claculateOutgoingCallNumber("0502345678", dialer));
		assertEquals("+972522345678", NumberManipulationManager.claculateOutgoingCallNumber("0522345678", dialer));
	}

	private static CallPolicyAnswer check(String number) {
		CallPolicyAnswer answer = new CallPolicyAnswer();
		LoginManager.callPolicy.checkCallPolicy(number, answer);
		return answer;
	}

	@Test
	public void callPolicyManipulatesAndRoutes() {
		// short number, then the prefix manipulator on its result
		CallPolicyAnswer shortNumber = check("100");
		assertTrue(shortNumber.isNumberChanged);
		assertEquals("039876543", shortNumber.userNumber);

		CallPolicyAnswer prefixed = check("0521234567");
		assertTrue(prefixed.isNumberChanged);
		assertEquals("+972521234567", prefixed.userNumber);

		// the mobile list (an emergency entry too) goes out over GSM, the VoIP list over VoIP
		assertEquals(1, check("112").type);
		assertTrue(LoginManager.callPolicy.getMobileWhiteList().isisNumberInEmergency("112"));
		assertFalse(LoginManager.callPolicy.getMobileWhiteList().isisNumberInEmergency("1800"));
		CallPolicyAnswer voip = check("5000");
		assertEquals(0, voip.type);
		assertFalse(voip.isNumberChanged);

		// on the call completion black list, without implied GSM calls: refused
		assertEquals(4, check("19001234").type);
	}

	@Test
	public void starSurvivesThePrefixManipulator() {
		// the prefix manipulator rewrites a number with a star, which then goes by the transport rules
		CallPolicyAnswer answer = check("0521*234");
		assertTrue(answer.isNumberChanged);
		assertEquals("+972521*234", answer.dialNumber);
	}

	@Test
	public void starCodeMatchesItsPrefixEntry() {
		// "$" in a prefix entry stands for the star of a service code
		CallPolicyAnswer answer = check("*31#0521234567");
		assertTrue(answer.isNumberChanged);
		assertEquals("#31#0521234567", answer.userNumber);
	}

	@Test
	public void callCompletionRulesAreNumberPrefixes() throws Exception {
		// calls at home go out as VoIP over every transport
		LoginManager.callPolicy = new CallPolicy(new BCombinedLoginResultWrapper(new JSONObject(
				CLRW.replace("\"^1900\"]", "\"1900\"],\"ehncc\":true,\"hnp\":[\"0\",\"1\",\"2\"]"))));
		assertEquals(4, check("19001234").type);
		// the rule's digits further on in the number do not put it on the list
		assertEquals(0, check("2219001234").type);
		// a configuration without a call completion list puts no number on it
		LoginManager.callPolicy = new CallPolicy(new BCombinedLoginResultWrapper(new JSONObject(
				CLRW.replace("\"ccp\":[\"^1900\"],", "\"ehncc\":true,\"hnp\":[\"0\",\"1\",\"2\"],"))));
		assertEquals(0, check("19001234").type);
	}
}
