package com.oblezo.android.pico.codecs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The local codec list (assets/Codecs.json) as CodecUtils.compareAndSet reads it: every entry
 * parses into a complete CodecEntry, and a server entry with blanks is filled from the local entry
 * that equals it.
 */
public class CodecsAssetTest {

	private static List<CodecEntry> readLocal() throws Exception {
		try (Reader r = new InputStreamReader(Files.newInputStream(Paths.get("src/main/assets/Codecs.json")), StandardCharsets.UTF_8)) {
			PrioritizedCodecs[] pcs = new Gson().fromJson(r, PrioritizedCodecs[].class);
			List<CodecEntry> list = new ArrayList<CodecEntry>();
			for (PrioritizedCodecs pc : pcs) {
				assertNotNull(pc.getPriority());
				list.add(pc.getCodecEntry());
			}
			return list;
		}
	}

	@Test
	public void localEntriesAreComplete() throws Exception {
		List<CodecEntry> local = readLocal();
		assertTrue(local.size() > 0);
		for (CodecEntry e : local) {
			// setFromLocal reads these from the local entry; a missing one would throw there.
			assertNotNull(e.getCodecID());
			assertNotNull(e.getProfile());
			assertNotNull(e.getType());
			assertNotNull(e.getNetwork());
			assertNotNull(e.getPayloadType());
			assertNotNull(e.getPtime());
		}
	}

	@Test
	public void serverEntryIsFilledFromEqualLocalEntry() throws Exception {
		List<CodecEntry> local = readLocal();
		Gson gson = new Gson();
		CodecEntry remote = gson.fromJson("{\"mime\":\"PCMA\",\"clockrate\":\"8000\",\"network\":\"_WIFI\","
				+ "\"codecname\":\"PCMA\",\"payload\":-1,\"ptime\":30}", CodecEntry.class);
		int index = local.indexOf(remote);
		assertTrue(index >= 0);

		remote.setFromLocal(local.get(index));

		assertEquals(CodecEntry.PROFILE.AVP, remote.getProfile());
		assertEquals(CodecEntry.CODEC_TYPE.AUDIO, remote.getType());
		// -1 counts as unset, a server ptime is kept.
		assertEquals(Integer.valueOf(8), remote.getPayloadType());
		assertEquals(Integer.valueOf(30), remote.getPtime());
	}

	@Test
	public void customPropertiesAreMatchedByKey() {
		Gson gson = new Gson();
		String common = "\"mime\":\"G722\",\"clockrate\":\"8000\",\"network\":\"_3G\",\"profile\":\"AVP\",\"type\":\"AUDIO\"";
		CodecEntry remote = gson.fromJson("{" + common
				+ ",\"codecCustomProperties\":[{\"key\":\"k\",\"value\":\"\"},{\"key\":\"x\",\"value\":\"keep\"}]}", CodecEntry.class);
		CodecEntry local = gson.fromJson("{" + common
				+ ",\"codecCustomProperties\":[{\"key\":\"x\",\"value\":\"other\"},{\"key\":\"k\",\"value\":\"v\"}]}", CodecEntry.class);

		remote.setFromLocal(local);

		// A blank value is filled from the local property with the same key, a set one is kept.
		assertEquals("v", remote.getCodecCustomProperties().get(0).getValue());
		assertEquals("keep", remote.getCodecCustomProperties().get(1).getValue());
	}

	@Test
	public void configuredRtpFeedbackIsUsed() {
		CodecEntry codec = new Gson().fromJson("{\"profile\":\"AVPF\",\"codecConfiguration\":[{\"key\":\"rtpFeedback\",\"value\":\"1\"}]}",
				CodecEntry.class);
		assertEquals(CodecEntry.RTP_FEEDBACK.RTCP, codec.getRTPFeedback());
	}
}
