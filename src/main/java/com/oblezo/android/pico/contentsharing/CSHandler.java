/*
 * Runs content-sharing uploads, downloads, thumbnail fetches and deletes as AsyncTasks on a lazily
 * created singleton that calls CSManager. Results are written to the XMPP message tables, and the
 * conversation's message list is refreshed. currentTasks holds the ids of work in flight: each
 * task adds its id in its constructor and removes it in onPostExecute, so a second request for the
 * same id is skipped. For images and videos the thumbnail is fetched first and then chains into
 * the content download; other types download directly. Audio and video transfers report
 * percentages into the static progresses map, which is pushed to registered listeners at a
 * throttled rate.
 */
package com.oblezo.android.pico.contentsharing;

import android.net.Uri;
import android.os.AsyncTask;

import com.oblezo.android.engine.xmpp.ContentSharingMessage.ContentSharingMessageDetails;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.pico.contentsharing.MultipartUtility.ProgressListener;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;
import com.oblezo.mvutil.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CSHandler {
	private static CSHandler instance = null;

	public static final String TAG = "CSHandler";

	/**
	 * Maps a record or message id, narrowed to int, to its transfer percentage from 0 to 100.
	 */
	private static Map<Integer, Integer> progresses = new HashMap<Integer, Integer>();

	/**
	 * Creates the instance on first call without synchronization.
	 */
	public static CSHandler getInstanec() {
		if (instance == null) {
			instance = new CSHandler();
		}
		return instance;
	}
	
	/**
	 * Set when a transfer reports 0%, passed to listeners, then reset at the end of every
	 * progressesChanged call.
	 */
	static boolean newProgress;

	private CSHandler() {
		
	}

	public interface CSProgressesChangedListener {
		void onChange(Map<Integer, Integer> progresses, boolean newProgress);
	}

	private final static List<CSProgressesChangedListener> progressesChangedListeners = new ArrayList<CSProgressesChangedListener>();

	public static void registerProgressesChangedListener(
			CSProgressesChangedListener listener) {
		progressesChangedListeners.add(listener);

	}

	public static void unregisterProgressesChangedListener(
			CSProgressesChangedListener listener) {
		progressesChangedListeners.remove(listener);
	}

	private static long lastProgressUpdateTime = 0;
	private static final int PROGRESS_UPDATE_INTERVAL = 500;

	// Notifies listeners at most once per interval, but always on completion
	private static void progressesChanged(boolean finish) {
		long currentTime = System.currentTimeMillis();

		boolean update = false;
		// A zero timestamp lets the first call through. Example: last update at 1000, call at 1300
		// gives 300 < 500 so no notice unless finishing; a call at 1500 notifies and moves the
		// stamp to 1500.
		if (lastProgressUpdateTime == 0
				|| (currentTime - lastProgressUpdateTime >= PROGRESS_UPDATE_INTERVAL)) {
			update = true;
			lastProgressUpdateTime = currentTime;
		}

		if (finish || update) {
			final Set<Integer> keys = progresses.keySet();
			// Listeners receive a snapshot, so later puts into progresses do not alter the map
			// they hold.
			Map<Integer, Integer> copyProgresses = new HashMap<Integer, Integer>();
			for (int key : keys) {
				copyProgresses.put(key, progresses.get(key));
			}
			for (CSProgressesChangedListener listener : progressesChangedListeners) {
				listener.onChange(copyProgresses, newProgress);
			}
		}
		
		// Cleared whether or not listeners were notified on this call.
		newProgress = false;
		
	}

	/**
	 * Ids of uploads, thumbnail fetches and downloads currently running; used to refuse
	 * duplicates.
	 */
	private List<Long> currentTasks = new ArrayList<Long>();

	private boolean canDownloadContent() {
		return true;
	}

	private class UploadTask extends AsyncTask<Void, Void, Void> {

		private String filePath;
		private String description;
		private ContentType type;
		private String format;
		/**
		 * Stays -1 if the upload threw before a status came back.
		 */
		private int status = -1;
		private ContentSharingMessageDetails details;
		private String jid;
		private boolean isGroup;
		private String msg;
		private long recordId;

		public UploadTask(String file, String description, ContentType type,
				String format, String jid, boolean isGroup, String msg,
				long recordId) {
			filePath = file;
			this.description = description;
			this.type = type;
			this.format = format;
			this.jid = jid;
			this.isGroup = isGroup;
			this.msg = msg;
			this.recordId = recordId;

			// Registered when the task is built, so a repeat uploadContent for the same id is
			// refused even before the task runs.
			if (!currentTasks.contains(recordId))
				currentTasks.add(recordId);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			(new Thread(new Runnable() {

				@Override
				public void run() {
					// The message is sent only on HTTP 200 with an access token, on a separate
					// thread.
					if (status == HttpURLConnection.HTTP_OK) {
						if (details.getAccessToken() != null) {
							details.recordId = recordId;
							XMPPAttachedMessageTable.getInstance()
									.setAccessToken(recordId,
											details.getAccessToken());
							XMPPAdapter.getInstance().sendMessage(jid, msg,
									isGroup, details);
						}
					}
				}
			})).start();

			// The id is released right away, while the sending thread may still be running.
			currentTasks.remove(recordId);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				details = new ContentSharingMessageDetails();
				status = CSManager.getInstanec().uploadContent(filePath, null,
						type.getCSType(), null, details,
						getProgressListener(type, recordId));

				// Location uploads come from a temporary file that is deleted afterwards, and they
				// keep the caller's text as the description; all other types store their type
				// instead.
				if (type == ContentType.LOCATION) {
					new File(filePath).delete();
					details.setDescription(this.description);
				} else {
					details.setDescription(type);
				}
			} catch (Throwable e) {
				Log.e(TAG, "CSHandler error", e);
			}
			return null;
		}
	}

	public void getTunmnail(final ContentSharingMessageDetails cs,
			long messageId, String conversationId) {
		// Skipped entirely if a task for this message id is already running.
		if (!currentTasks.contains(messageId)) {
			ContentType type = cs.getDescription();
			if (type == ContentType.IMAGE || type == ContentType.VIDEO
					|| type == ContentType.VIDEO_RECORDING) {
				(new GetThumbnail(cs, messageId, conversationId)).execute();
			} else {
				if (canDownloadContent()) {
					CSHandler.getInstanec().getContent(cs, messageId,
							conversationId);
				}
			}
		}
	}

	private class GetThumbnail extends AsyncTask<Void, Void, Void> {

		private ContentSharingMessageDetails cs;
		private int status = -1;
		private CSThumbnailHolder th;
		private long messageId;
		private String conversationId;

		public GetThumbnail(ContentSharingMessageDetails cs, long messageId,
				String conversationId) {
			this.messageId = messageId;
			this.cs = cs;
			this.th = new CSThumbnailHolder();
			this.conversationId = conversationId;
			if (!currentTasks.contains(messageId))
				currentTasks.add(messageId);
		}

		@Override
		protected void onPostExecute(Void result) {
			currentTasks.remove(messageId);
			super.onPostExecute(result);

			// Without thumbnail bytes the message is deleted instead of shown.
			if (th.thumbnail != null) {
				// Only VIDEO goes through this path, not VIDEO_RECORDING. The bytes are written to
				// a temporary image file and registered as a URI. They are then replaced by
				// fixVideoThumbnail's result, and the file is deleted.
				if (cs.getDescription() == ContentType.VIDEO) {
					String des = CSUtils.getPath(
							com.oblezo.android.infra.AndroidAdapter
									.getContext(), ContentType.IMAGE, false);
					File tmp = new File(des);
					try {
						FileOutputStream fos = new FileOutputStream(des);
						fos.write(th.thumbnail);
						fos.close();
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}

					Uri videoThumbnail = CSUtils
							.getUriByFile(
									com.oblezo.android.infra.AndroidAdapter
											.getContext(), tmp,
									ContentType.IMAGE);
					CSUtils.setExtraInfo(
							com.oblezo.android.infra.AndroidAdapter
									.getContext(), ContentType.IMAGE,
							messageId, videoThumbnail);
					th.thumbnail = CSUtils.fixVideoThumbnail(
							com.oblezo.android.infra.AndroidAdapter
									.getContext(), videoThumbnail);
					tmp.delete();
				}

				XMPPAttachedMessageTable.getInstance().setThumbnail(messageId,
						th.thumbnail);
				XMPPAdapter.getInstance().getMessageList()
						.messageListChanged(conversationId);

				// A successful thumbnail leads straight into downloading the full content.
				if (canDownloadContent()) {
					CSHandler.getInstanec().getContent(cs, messageId,
							conversationId);
				}
			} else {
				Log.d("aaa", "no thumbnail. removing message");
				XMPPMessagesTable.getInstance().deleteMessage(messageId);
				XMPPAdapter.getInstance().getMessageList()
						.messageListChanged(conversationId);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// A thumbnail already stored in the table avoids a network request.
				th.thumbnail = XMPPAttachedMessageTable.getInstance()
						.getThumbnail(messageId);
				if (th.thumbnail != null) {
					status = HttpURLConnection.HTTP_OK;
				} else {
					status = CSManager.getInstanec().getThumbnail(
							cs.getAccessToken(), cs.getContentId(), th);
				}
			} catch (Throwable e) {
				Log.e(TAG, "CSHandler error", e);
			}

			return null;
		}

	}

	private ProgressListener getProgressListener(final ContentType type,
			final long recordId) {
		ProgressListener progressListener = null;
		// Only audio and video transfers get a listener; other types pass null.
		if (type == ContentType.AUDIO || type == ContentType.VIDEO
				|| type == ContentType.VIDEO_RECORDING) {
			progressListener = new ProgressListener() {

				@Override
				public void transferred(long uploadedBytes, long totalSize) {
					// Example: 512 of 2048 bytes gives 0.25 × 100 = 25. Only a full transfer
					// reaches 100, which forces a notification. 0 of 0 gives NaN, which the int
					// cast turns into 0.
					int progress = (int) ((uploadedBytes / (float) totalSize) * 100);
					if (progress == 0){
						newProgress = true;
					}
					progresses.put((int) recordId, progress);
					progressesChanged(progress == 100);
				}
			};
		}
		return progressListener;
	}

	public void getContent(ContentSharingMessageDetails cs, long messageId,
			String conversationId) {
		if (!currentTasks.contains(messageId)) {

			// The destination file path is chosen by content type.
			String des = CSUtils.getPath(
					com.oblezo.android.infra.AndroidAdapter.getContext(),
					cs.getDescription(), false);
			(new GetContent(cs, des, messageId, conversationId)).execute();
		}
	}

	private class GetContent extends AsyncTask<Void, Void, Void> {

		private ContentSharingMessageDetails cs;
		private int status = -1;
		private long messageId;
		private String des;
		private String conversationId;
		private CSThumbnailHolder th;

		public GetContent(ContentSharingMessageDetails cs, String des,
				long messageId, String conversationId) {
			this.cs = cs;
			this.messageId = messageId;
			this.des = des;
			this.conversationId = conversationId;
			if (!currentTasks.contains(messageId))
				currentTasks.add(messageId);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			currentTasks.remove(messageId);

			if (status == HttpURLConnection.HTTP_OK) {

				Uri uri;
				// A location download fills the thumbnail holder, which is stored as the
				// thumbnail. The coordinates come from index 0 and 1 of getLocation.
				if (cs.getDescription() == ContentType.LOCATION) {

					XMPPAttachedMessageTable.getInstance().setThumbnail(
							messageId, th.thumbnail);
					double[] location = cs.getLocation();
					CSUtils.setLocationInfo(messageId, location[0],
							location[1]);
				} else {
					uri = CSUtils.getUriByFile(
							com.oblezo.android.infra.AndroidAdapter
									.getContext(), des, cs.getDescription());
					XMPPAttachedMessageTable.getInstance().setContent(
							messageId, uri);
					CSUtils.setExtraInfo(
							com.oblezo.android.infra.AndroidAdapter
									.getContext(), cs.getDescription(),
							messageId, uri);

					byte[] thumbnail = XMPPAttachedMessageTable.getInstance()
							.getThumbnail(messageId);
					if (thumbnail == null || thumbnail.length == 0)
						CSUtils.getImageThumbnail(uri, 64);
				}

				// Signals the conversation screen to reload its photos.
				XMPPConversationActivity.refreshPhotos = true;

				XMPPAdapter.getInstance().getMessageList()
						.messageListChanged(conversationId);
			} else if (cs.getDescription() == ContentType.LOCATION) {
				XMPPMessagesTable.getInstance().deleteMessage(messageId);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Only location downloads get a holder to receive thumbnail bytes.
				if (cs.getDescription() == ContentType.LOCATION)
					th = new CSThumbnailHolder();
				else
					th = null;

				status = CSManager.getInstanec().getContent(
						cs.getAccessToken(),
						cs.getContentId(),
						des,
						getProgressListener(cs.getDescription(), messageId),
						th);
			} catch (Throwable e) {
				Log.e(TAG, "CSHandler error", e);
			}
			return null;
		}

	}

	public void uploadContent(String filePath, String jid, boolean isGroup,
			String msg, long recordId, ContentType type) {
		// Same as the full overload with no description.
		uploadContent(filePath, jid, isGroup, msg, recordId, type, null);

	}

	public void uploadContent(String filePath, String jid, boolean isGroup,
			String msg, long recordId, ContentType type, String description) {
		if (!currentTasks.contains(recordId)) {
			(new UploadTask(filePath, description, type, null, jid, isGroup,
					msg, recordId)).execute();
		}
	}

	private class DeleteContent extends AsyncTask<Void, Void, Void> {

		private String contentId;
		private String accessToken;
		private int status = -1;

		public DeleteContent(String contentId, String accessToken) {
			this.contentId = contentId;
			this.accessToken = accessToken;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				status = CSManager.getInstanec().deleteContent(accessToken,
						contentId);

			} catch (Throwable e) {
				Log.e(TAG, "CSHandler error", e);
			}
			return null;
		}

	}

	public void deleteContent(String contentId, String accessToken) {
		(new DeleteContent(contentId, accessToken)).execute();
	}

	public static void clearProgressMap() {
		// The map is cleared only when every entry has reached 100; an empty map also clears.
		// Example: {5:100, 7:40} is kept.
		boolean clearMap = true;
		Collection<Integer> values = progresses.values();
		for (int i : values) {
			if (i < 100)
				clearMap = false;
		}

		if (clearMap)
			progresses.clear();
	}
}
