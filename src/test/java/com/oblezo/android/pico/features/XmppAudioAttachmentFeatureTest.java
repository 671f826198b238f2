package com.oblezo.android.pico.features;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.ShadowDrawableInflaterLoader;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * An audio attachment received in the open conversation: the peer uploads a short MP3 clip to the
 * content-sharing service of the CMS replacement and sends its access token; the app fetches the
 * content (no thumbnail for audio), shows the row with its duration, and its play control plays
 * the downloaded file through the conversation's audio player, which pauses and closes.
 * Robolectric's MediaPlayer decodes nothing: its media info stands in for the device's decoder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, shadows = ShadowDrawableInflaterLoader.class)
public class XmppAudioAttachmentFeatureTest {

	/** Silent MPEG-1 Layer III frames, 32 kbit/s, 44.1 kHz mono: 104 bytes and 1152 samples each. */
	private static final int FRAMES = 100;
	/**
	 * Integer division: 100 * 1152 * 1000 / 44100 = 2612 ms, the clip's playing time at 1152
	 * samples per frame and 44.1 kHz. The product overflows int once FRAMES exceeds 1864.
	 */
	private static final int DURATION_MS = FRAMES * 1152 * 1000 / 44100;

	@BeforeClass
	public static void startServer() throws Exception {
		XmppChatFeatureTest.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		XmppChatFeatureTest.stopServer();
	}

	/**
	 * Only the first four bytes of each 104-byte frame are set; the rest stay zero. The result is
	 * the same on every call, so it serves both as the upload and as the expected download.
	 */
	private static byte[] silentMp3() {
		byte[] clip = new byte[FRAMES * 104];
		for (int i = 0; i < FRAMES; i++) {
			clip[i * 104] = (byte) 0xFF;
			clip[i * 104 + 1] = (byte) 0xFB;
			clip[i * 104 + 2] = (byte) 0x10;
			clip[i * 104 + 3] = (byte) 0xC0;
		}
		return clip;
	}

	@Test
	public void receivedAudioIsFetchedAndPlayedFromItsRow() throws Exception {
		// MediaStore's authority resolves to MiscDrawingFeatureTest.NoMediaStore for the rest of
		// this test.
		Robolectric.setupContentProvider(MiscDrawingFeatureTest.NoMediaStore.class, MediaStore.AUTHORITY);
		// Every data source gets the same info: DURATION_MS, and 0 as the preparation delay. The
		// downloaded file's path need not be known before playing it.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0);
			}
		});
		// Collects the shadow of every MediaPlayer created from here on. The last one is taken as
		// the one the play control created.
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		FeatureStart.Server cms = new FeatureStart.Server("stubs/cms-server/CmsServer.java");
		PicoStartTab tabs = XmppChatFeatureTest.startConnected(PicoStartTabFragment.TabItem.XMPP_RECENTS);
		// The eight-character UUID suffix gives each run an account of its own on the shared
		// server.
		String bob = "bob" + UUID.randomUUID().toString().substring(0, 8);
		XMPPTCPConnection peer = XmppChatFeatureTest.peer(bob);
		try {
			// Content sharing is configured before the conversation opens and before the
			// attachment arrives.
			XmppConversationFeatureTest.shareContentAt(cms.url);
			XMPPConversationActivity conversation = XmppConversationFeatureTest.openFromRecentChats(tabs, peer);

			// the peer uploads the clip as the app does and sends its access token as an audio attachment
			File clip = File.createTempFile("clip", ".mp3");
			clip.deleteOnExit();
			Files.write(clip.toPath(), silentMp3());
			XmppConversationFeatureTest.peerShares(peer, cms.url, bob, clip, "a song", ContentType.AUDIO);

			// The same lowercased bare JID is used to look up the engine's conversation below.
			final String jid = (bob + "@" + XmppChatFeatureTest.DOMAIN).toLowerCase();
			final XMPPMessage[] received = new XMPPMessage[1];
			final ListView list = (ListView) conversation.findViewById(R.id.conversation_listview);
			// One-element arrays let the anonymous Callable hand results back out.
			final int[] position = { -1 };
			// Waits for both the stored attachment with its info filled in and a row that shows
			// the audio layout. If several match, the last one wins.
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					for (XMPPMessage m : XMPPAdapter.getInstance().getMessageList().getConversation(jid)) {
						// A non-null info marks the attachment as fetched; it is later expected to
						// equal DURATION_MS.
						if (m.isAttached && XMPPAttachedMessageTable.getInstance().getMessages(m.recordId).info != null) {
							received[0] = m;
						}
					}
					// Rows are searched only once an attachment message exists.
					for (int i = 0; received[0] != null && i < list.getAdapter().getCount(); i++) {
						// With a null convertView each call inflates a fresh row, so it shows the
						// adapter's current state.
						View audio = list.getAdapter().getView(i, null, list).findViewById(R.id.layout_audio);
						if (audio != null && audio.getVisibility() == View.VISIBLE) {
							position[0] = i;
						}
					}
					return position[0] >= 0;
				}
			});
			assertNotNull(received[0]);
			CSObject stored = XMPPAttachedMessageTable.getInstance().getMessages(received[0].recordId);
			// no thumbnail for audio: the content itself was fetched into the app's audio folder
			assertNull(stored.getThumbnail());
			File downloaded = new File(stored.getContentURI().getPath());
			assertTrue(downloaded.getPath(), downloaded.getPath().matches(".*/audio/[^/]*\\.mp3"));
			assertArrayEquals(silentMp3(), Files.readAllBytes(downloaded.toPath()));
			// The duration is stored as its decimal string, "2612".
			assertEquals(String.valueOf(DURATION_MS), stored.info);
			View row = list.getAdapter().getView(position[0], null, list);
			// 2612 ms shows as minutes and whole seconds, "00:02".
			assertEquals("00:02", ((TextView) row.findViewById(R.id.audio_duration)).getText().toString());
			assertEquals(R.drawable.btn_play, drawableOf(row, R.id.audio_play));

			// tapping the row's play control plays the downloaded file in the conversation's player
			row.findViewById(R.id.audio_play).performClick();
			FeatureStart.idle();
			// The newest shadow belongs to the player the click created.
			ShadowMediaPlayer player = players.get(players.size() - 1);
			assertEquals(stored.getContentURI(), player.getSourceUri());
			assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
			assertEquals(View.VISIBLE, conversation.findViewById(R.id.conversation_audio_layout).getVisibility());
			assertEquals(R.drawable.btn_pause, drawableOf(conversation.getWindow().getDecorView(), R.id.audio_btn));
			// A freshly inflated row shows whether the list follows the player's state.
			assertEquals(R.drawable.btn_pause, drawableOf(list.getAdapter().getView(position[0], null, list), R.id.audio_play));

			// the bar's button pauses it, its close button stops and releases it
			conversation.findViewById(R.id.audio_btn).performClick();
			FeatureStart.idle();
			assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
			assertEquals(R.drawable.btn_play, drawableOf(list.getAdapter().getView(position[0], null, list), R.id.audio_play));
			conversation.findViewById(R.id.audio_cancle).performClick();
			FeatureStart.idle();
			// END is the state after release.
			assertEquals(ShadowMediaPlayer.State.END, player.getState());
			assertEquals(View.GONE, conversation.findViewById(R.id.conversation_audio_layout).getVisibility());
		} finally {
			peer.disconnect();
			XMPPAdapter.stopXMPP();
			cms.stop();
		}
	}

	/**
	 * The resource id the ImageView's drawable was inflated from, as Robolectric's drawable shadow
	 * records it.
	 */
	private static int drawableOf(View parent, int id) {
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
