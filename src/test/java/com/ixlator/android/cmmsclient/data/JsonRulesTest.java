package com.ixlator.android.cmmsclient.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The reading and writing rules the CMMS data objects share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsonRulesTest {

    @Test
    public void singleObjectCountsAsListOfOne() throws Exception {
        // resources is a single object, not an array, yet it must still be read as a list of one.
        LoginResponse one = new LoginResponse(new JSONObject(
                "{\"resources\":{\"resourceType\":\"r\",\"port\":5,\"attributes\":{\"type\":\"k\",\"value\":\"v\"}},"
                        + "\"prioritizedCodecs\":[\"PCMA\"],\"prioritizedCodecsX\":1}"));
        assertEquals(1, one.getResources().size());
        assertEquals(5, one.getResources().get(0).getPort());
        assertEquals("v", one.getResources().get(0).getAttributes().get("k"));
        // The codec array is kept as its JSON text, not parsed into a list.
        assertEquals("[\"PCMA\"]", one.getPrioritizedCodecs());
        // absent parts: empty lists, "" for codecs, an empty balance
        LoginResponse none = new LoginResponse(new JSONObject("{}"));
        assertEquals(0, none.getServices().size());
        assertEquals("", none.getAudioConfiguration());
        // A missing balance still yields a balance object, with a null currency, so callers need
        // no null check.
        assertNull(none.getCurrentBalance().getCurrency());
    }

    @Test
    public void signupReplyNeedsLoginResponse() throws Exception {
        try {
            // loginResponse is required: leaving it out throws JSONException, unlike the optional
            // identity lists.
            new SignupResponse(new JSONObject("{\"username\":\"u\"}"));
            fail("expected JSONException");
        } catch (JSONException expected) {
        }
        SignupResponse sr = new SignupResponse(new JSONObject("{\"username\":\"u\",\"loginResponse\":{},"
                + "\"knownAdditionalIdentities\":{\"id\":4,\"phoneNumber\":\"+1\"},"
                + "\"knownSocialIdentities\":[{\"id\":5,\"type\":\"t\",\"socialId\":\"s\"}]}"));
        // knownAdditionalIdentities is a single object here and reads as a list of one, while
        // knownSocialIdentities is an array.
        assertEquals(4, sr.getKnownAdditionalIdentities().get(0).getId());
        assertEquals("s", sr.getKnownSocialIdentities().get(0).getSocialId());
    }

    @Test
    public void collectionsWriteOneElementBareUnlessAskedForArray() throws Exception {
        ServiceDefinition sd = new ServiceDefinition("call", Collections.singletonMap("a", "b/c"));
        List<ServiceDefinition> one = Collections.singletonList(sd);
        // One element is written bare, with no brackets. Passing true forces an array. An empty
        // collection writes "{}", not "[]".
        assertEquals(sd.toJsonString(), BaseJsonObject.jsonCollectionStr(one));
        assertEquals("[" + sd.toJsonString() + "]", BaseJsonObject.jsonCollectionStr(one, true));
        assertEquals("{}", BaseJsonObject.jsonCollectionStr(Collections.<ServiceDefinition>emptyList()));
        // slashes are escaped once, so the text reads back unchanged
        assertEquals("b/c", new ServiceDefinition(new JSONObject(sd.toJsonString())).getAttributes().get("a"));
    }

    @Test
    public void domainsSortByPriorityText() throws Exception {
        // Priority is compared as text: "10" comes before "2" because '1' < '2', and a missing
        // priority sorts first, giving c, b, a.
        DomainListResponse res = new DomainListResponse(new JSONObject("{\"domains\":["
                + "{\"domainName\":\"a\",\"priority\":\"2\"},{\"domainName\":\"b\",\"priority\":\"10\"},{\"domainName\":\"c\"}]}"));
        assertEquals("c", res.getDomainListObjects().get(0).getDomainName());
        assertEquals("b", res.getDomainListObjects().get(1).getDomainName());
        assertEquals("a", res.getDomainListObjects().get(2).getDomainName());
    }
}
