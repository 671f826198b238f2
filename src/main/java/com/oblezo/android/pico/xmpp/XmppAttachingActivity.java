/*
 * Lets the user attach one image, audio clip or video to a chat with an XMPP contact, preview it,
 * add a caption and send it. onCreate either launches a camera or picker activity, whose result
 * comes back through onActivityResult, or takes a URI shared by another app. Both paths end in
 * initGui, which shows the matching preview and starts a background task that prepares the
 * content: a resized or cropped image, a copied audio file, or a transcoded video with a
 * thumbnail. The fields originalUri, newUri, attachmentType and codecVideoUtils carry state
 * between these steps. The send button records a pending outgoing message and hands the file to
 * CSHandler for upload. onDestroy removes prepared files that were never sent.
 */
package com.oblezo.android.pico.xmpp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseLangFileActivity;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.CSAudioPlayer;
import com.oblezo.android.pico.contentsharing.CSHandler;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.CodecVideoUtils;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.mvutil.ui.GUIUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class XmppAttachingActivity extends BaseLangFileActivity {
	private CSAudioPlayer audioPlayer;

	/**
	 * Boolean extra; when true, images come from the camera rather than the gallery.
	 * onActivityResult also reads it to decide whether originalUri was preset for the camera.
	 */
	public static final String CAPTURE = "CAPTURE";
	/**
	 * String extra parsed by ContentType.StringToContentType; when it is missing or OTHER, the
	 * activity expects a shared "uri" and "share_type" instead.
	 */
	public static final String ATTACHMENT_TYPE = "ATTACHMENT_TYPE";

	/**
	 * Set when several images arrive together, from a multi-select ClipData or the "uris" extra;
	 * ImageHandler then sends each image as its own message instead of showing a preview.
	 */
	private List<Uri> uris;

	/**
	 * Request codes that tell onActivityResult which launched activity is returning.
	 */
	public static final int PIC_CROP = 116;
	public static final int PIC_RESULT = 117;
	public static final int VIDEO_RESULT = 118;
	public static final int AUDIO_RESULT = 119;

	private Timer timer;
	/**
	 * When true, afterTextChanged sends no typing notification for one change and then clears the
	 * flag.
	 */
	private boolean endTypingFlag = false;

	/**
	 * The media as the user picked or captured it; previews and the video encoder read from it.
	 */
	private Uri originalUri;
	/**
	 * The prepared file that is actually sent (resized or cropped image, copied audio); onDestroy
	 * removes it if nothing was sent. It stays null for video, whose output is held in
	 * codecVideoUtils.videoUri.
	 */
	private Uri newUri;
	private ContentType attachmentType;
	private CodecVideoUtils codecVideoUtils;
	private VideoView videoView;
	/**
	 * Debounce for video taps: set on the first touch event and cleared 100 ms later, so the
	 * several events of one tap toggle playback only once.
	 */
	private boolean bVideoIsBeingTouched;
	private XMPPContact contact;
	/**
	 * Set once the content has been handed over for sending; stops onDestroy from deleting the
	 * prepared files.
	 */
	private boolean sent;
	private boolean capture;
	/**
	 * Set after a crop result so ImageHandler keeps the cropped newUri instead of resizing
	 * originalUri again.
	 */
	private boolean crop;
	private ProgressDialog progressDialog;
	/**
	 * File name of the encoded video output; VideoHandler sets it on its worker thread and the
	 * send handler stores it with the message.
	 */
	private String videoFileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("aaa", "onCreate");
		super.onCreate(savedInstanceState);
		String jid = getIntent().getStringExtra(BaseToolbarActivity.JID);
		capture = getIntent().getBooleanExtra(CAPTURE, false);

		// Falls back to a contact built from the JID alone when the roster does not know it, so
		// contact is non-null from here on.
		contact = XMPPAdapter.getInstance().getContactRoster().getContact(jid);
		if (contact == null) {
			contact = new XMPPContact(jid, jid);
		}

		attachmentType = ContentType.StringToContentType(getIntent()
				.getStringExtra(ATTACHMENT_TYPE));
		// Typed launches ask another activity for the media, and the flow continues in
		// onActivityResult. Note that VIDEO records with the camera through getVideo(true), while
		// VIDEO_RECORDING picks from the gallery.
		if (attachmentType != null && attachmentType != ContentType.OTHER) {
			switch (attachmentType) {
			case IMAGE:
				getImage(capture, true);
				break;
			case AUDIO:
				getAudio();
				break;
			case VIDEO_RECORDING:
				// Rewritten to VIDEO so that the VIDEO checks in the send handler and the menu
				// apply to it as well.
				attachmentType=ContentType.VIDEO;
				getVideo(false);
				break;
			case VIDEO:
				getVideo(true);
				break;
			default:
				finish();
			}
		} else {
			// Shared-content path: a single "uri" extra is previewed directly. A "uris" list with
			// no single uri calls finish(), but finish() does not return, so the share_type lookup
			// below still runs.
			originalUri = getIntent().getParcelableExtra("uri");
			if (originalUri == null) {
				uris = getIntent().getParcelableArrayListExtra("uris");
				if (uris != null) {
					finish();
				}
			}
			String type = getIntent().getStringExtra("share_type");
			// The share type string picks the content type; when it cannot be mapped, the activity
			// closes without showing anything.
			attachmentType = ContentType.getContentTypeByShareType(type);
			if (attachmentType != null) {
				initGui();
			} else {
				finish();
			}
		}

	}

	/**
	 * Called again after every activity result, so setContentView replaces the earlier views and
	 * all listeners are attached afresh. All three media panels are hidden first and only the one
	 * for attachmentType is shown, then the matching background task starts.
	 */
	private void initGui() {
		setContentView(R.layout.xmpp_attahcing_screen);

		LinearLayout layout = (LinearLayout) findViewById(R.id.image_layout);
		layout.setVisibility(View.GONE);
		layout = (LinearLayout) findViewById(R.id.audio_layout);
		layout.setVisibility(View.GONE);
		layout = (LinearLayout) findViewById(R.id.video_layout);
		layout.setVisibility(View.GONE);

		switch (attachmentType) {
		case IMAGE:
			layout = (LinearLayout) findViewById(R.id.image_layout);
			layout.setVisibility(View.VISIBLE);

			new ImageHandler().execute();
			break;
		case VIDEO:
		case VIDEO_RECORDING:
			// May already exist from getVideo; it is created here for shared videos, which arrive
			// without a picker.
			if (codecVideoUtils == null) {
				codecVideoUtils = new CodecVideoUtils();
			}
			layout = (LinearLayout) findViewById(R.id.video_layout);
			layout.setVisibility(View.VISIBLE);
			// Starts previewing originalUri while VideoHandler transcodes the same file in the
			// background.
			setVideoLayout();
			new VideoHandler().execute();
			break;
		case AUDIO:
			layout = (LinearLayout) findViewById(R.id.audio_layout);
			layout.setVisibility(View.VISIBLE);
			new AudioHandler().execute();
			break;
		default:
			break;
		}

		EditText messageEt = (EditText) findViewById(R.id.conversation_message_et);
		messageEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The first change after an idle period (timer null) sends "typing". Every change
				// restarts a 2-second timer that sends "not typing" when it fires.
				if (!endTypingFlag) {
					if (timer == null) {
						sendTypingMessage(true);
					}
					startTimer();
				} else
					endTypingFlag = false;
			}

		});
		Button send = (Button) findViewById(R.id.conversation_send_btn);
		send.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Releases the preview player before the activity finishes.
				if (audioPlayer != null) {
					Log.d("aaa", "stopPlaying");
					finishAudioPlayer();
				}

				closeTimer();
				byte[] videoThumbnail = null;
				// A video cannot be sent until the encoder has produced a thumbnail; without one
				// the activity just closes and nothing is recorded.
				if (attachmentType == ContentType.VIDEO) {
					if (codecVideoUtils.videoThumbnail == null) {
						finish();
						return;
					} else {
						videoThumbnail = CSUtils.fixVideoThumbnail(
								XmppAttachingActivity.this,
								codecVideoUtils.videoThumbnail);
					}
				}
				// Video goes ahead even with newUri null, because its content comes from
				// codecVideoUtils.
				if (newUri != null || attachmentType == ContentType.VIDEO) {

					String msg = messageEt.getText().toString().trim();
					// Records a pending outgoing message first. Its id, which is -1 on failure,
					// ties the extra info and the upload below to that message.
					long recordedId = XMPPAdapter
							.getInstance()
							.getMessageList()
							.addOutgoingCSTmpMessage(contact.getJID(), msg,
									contact.isGroup, newUri, attachmentType,
									videoThumbnail, videoFileName);
					if (recordedId != -1) {
						// Image and audio: the prepared file is uploaded at once. The two branches
						// below handle video that has already finished encoding, and video that is
						// still encoding.
						if (newUri != null) {
							CSUtils.setExtraInfo(XmppAttachingActivity.this,
									attachmentType, recordedId, newUri);
							String path = CSUtils.getRealPathFromURI(
									XmppAttachingActivity.this, newUri,
									attachmentType);
							CSHandler.getInstanec().uploadContent(path,
									contact.getJID(), contact.isGroup, msg,
									recordedId, attachmentType);
						} else if (codecVideoUtils.videoUri != null) {
							// Encoding has finished: the encoded file's URI replaces the message
							// content, and the thumbnail is saved as extra info before its file is
							// deleted.
							newUri = codecVideoUtils.videoUri;
							XMPPAttachedMessageTable.getInstance().setContent(
									recordedId, newUri);

							CSUtils.setExtraInfo(XmppAttachingActivity.this,
									ContentType.IMAGE, recordedId,
									codecVideoUtils.videoThumbnail);
							new File(CSUtils.getRealPathFromURI(
									XmppAttachingActivity.this,
									codecVideoUtils.videoThumbnail,
									ContentType.IMAGE)).delete();

							CSUtils.setExtraInfo(XmppAttachingActivity.this,
									attachmentType, recordedId, newUri);
							String path = CSUtils.getRealPathFromURI(
									XmppAttachingActivity.this, newUri,
									attachmentType);
							CSHandler.getInstanec().uploadContent(path,
									contact.getJID(), contact.isGroup, msg,
									recordedId, attachmentType);
						} else {
							CSUtils.setExtraInfo(XmppAttachingActivity.this,
									ContentType.IMAGE, recordedId,
									codecVideoUtils.videoThumbnail);
							new File(CSUtils.getRealPathFromURI(
									XmppAttachingActivity.this,
									codecVideoUtils.videoThumbnail,
									ContentType.IMAGE)).delete();
							// Encoding is still running: no upload starts here. The message id,
							// caption, JID and group flag are stored on codecVideoUtils.
							codecVideoUtils.messageId = recordedId;
							codecVideoUtils.msg = msg;
							codecVideoUtils.jid = contact.getJID();
							codecVideoUtils.isGroup = contact.isGroup;
						}
					}
				} else {
					Log.d("aaa", "uri null");
				}
				GUIUtils.closeKeyBoard(XmppAttachingActivity.this,
						findViewById(R.id.conversation_send_btn));

				// Tells the message list to refresh so the conversation shows the new pending
				// message.
				XMPPAdapter.getInstance().getMessageList()
						.messageListChanged(contact.getJID(), true);
				// Set before finish() so that onDestroy keeps the prepared files.
				sent = true;
				finish();

			}
		});
		Button cancel = (Button) findViewById(R.id.cancle_button);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Continues after a picker, camera or crop activity. When data comes back, the chosen URI is
	 * stored (in newUri for a crop, otherwise in originalUri) and initGui rebuilds the screen.
	 * When no data comes back, the pre-created camera output file decides the outcome.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (data != null) {
			if (requestCode == PIC_RESULT) {
				// For camera capture, getImage has already set originalUri to the output file. The
				// intent's data is ignored, and only whether that file exists decides the outcome.
				if (capture && originalUri != null) {
					if (new File(CSUtils.getRealPathFromURI(
							XmppAttachingActivity.this, originalUri,
							attachmentType)).exists()) {
						initGui();
					} else {
						finish();
					}
				} else {
					Uri selectedImageUri = data.getData();

					if (selectedImageUri != null) {
						originalUri = selectedImageUri;
						initGui();

					} else if (data.getClipData() != null && data.getClipData().getItemCount() > 0) {
						uris = new ArrayList<>();
						for(int i=0;i<data.getClipData().getItemCount();i++){
							uris.add(data.getClipData().getItemAt(i).getUri());
						}
						sent = true;
						finish();
						initGui();

					} else {
						// Some pickers return only a bitmap in the "data" extra; it is saved to a
						// file to get a URI.
						Bitmap thePic = data.getParcelableExtra("data");
						if (thePic != null) {
							originalUri = CSUtils.saveBitmap(
									XmppAttachingActivity.this, thePic);
							initGui();
						} else {
							finish();
						}
					}

				}
			} else if (requestCode == VIDEO_RESULT) {
				Uri selectedImageUri = data.getData();
				if (selectedImageUri != null) {
					com.oblezo.mvutil.Log.d("VVV", "uri.getPath() " + selectedImageUri.getPath());
					originalUri = selectedImageUri;
					initGui();
				} else {
					finish();
				}
			} else if (requestCode == AUDIO_RESULT) {
				Uri selectedImageUri = data.getData();
				if (selectedImageUri != null) {
					originalUri = selectedImageUri;
					initGui();
				} else {
					finish();
				}
			} else if (requestCode == PIC_CROP) {
				// A cropped result goes straight into newUri, and the crop flag makes ImageHandler
				// skip resizing.
				Uri selectedImageUri = data.getData();
				if (selectedImageUri != null) {
					newUri = selectedImageUri;
				} else {
					Bitmap thePic = data.getParcelableExtra("data");
					if (thePic != null) {
						newUri = CSUtils.saveBitmap(XmppAttachingActivity.this,
								thePic, newUri);
					}
				}
				crop = true;
				initGui();
			}

		} else {
			// No data usually means the user cancelled, and the activity closes unless originalUri
			// was preset for the camera. In that case the file's existence decides for PIC_RESULT
			// and VIDEO_RESULT, while other request codes leave the screen as it is.
			if (originalUri == null) {
				finish();
			} else {
				if (requestCode == PIC_RESULT) {
					if (new File(CSUtils.getRealPathFromURI(
							XmppAttachingActivity.this, originalUri,
							attachmentType)).exists()) {
						initGui();
					} else {
						finish();
					}
				}
				if (requestCode == VIDEO_RESULT) {
					if (new File(CSUtils.getRealPathFromURI(
							XmppAttachingActivity.this, originalUri,
							attachmentType)).exists()) {
						initGui();
					} else {
						finish();
					}
				}
			}
		}

	}

	/**
	 * For the camera, a file is created at the sent-image path, its URI is taken, and the file is
	 * deleted again so the camera writes the photo there. The file's existence later shows whether
	 * a photo was taken. If that setup throws, the camera still launches, just without
	 * EXTRA_OUTPUT.
	 */
	private void getImage(boolean capture, boolean requestOnly) {

		if (capture) {
			Intent captureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			if (requestOnly) {
				try {

					File file = new File(CSUtils.getPathSent(
							XmppAttachingActivity.this, ContentType.IMAGE));
					if (file.exists()) {
						file.delete();
					}
					file.createNewFile();
					originalUri = CSUtils.getUriByFile(
							XmppAttachingActivity.this, file, attachmentType);
					file.delete();
					captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							originalUri);
				} catch (Throwable ignored) {
				}
			}
			startActivityForResult(captureIntent, PIC_RESULT);

		} else {
			// Gallery chooser that allows several images to be selected; they come back as
			// ClipData.
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(
					Intent.createChooser(intent, "Select Picture"), PIC_RESULT);

		}
	}

	private void getVideo(boolean capture) {
		Log.d("aaa", "getVideo");
		// A fresh encoder for each pick, replacing any earlier one.
		codecVideoUtils = new CodecVideoUtils();

		if (capture) {
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			// Android's EXTRA_VIDEO_QUALITY value 0 asks the camera for low quality.
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			startActivityForResult(intent, VIDEO_RESULT);

		} else {
			Intent intent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("video/*");
			startActivityForResult(intent, VIDEO_RESULT);

		}
	}

	private void getAudio() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setData(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, AUDIO_RESULT);
	}

	/**
	 * Cancels and drops the timer; a null timer makes the next text change count as the start of
	 * typing.
	 */
	private void closeTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	/**
	 * Any pending timer is closed first, so at most one "not typing" task is ever scheduled. The
	 * task runs on the timer's own thread and sets timer to null there.
	 */
	private void startTimer() {
		closeTimer();

		if (timer == null) {
			timer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					sendTypingMessage(false);
					timer = null;
				}
			};

			timer.schedule(task, 2000);
		}
	}

	/**
	 * Group chats get no typing notifications. Each call starts its own thread so that the network
	 * send stays off the UI thread.
	 */
	private void sendTypingMessage(final boolean isTyping) {
		if (!contact.isGroup) {
			Thread thh = new Thread(new Runnable() {
				@Override
				public void run() {
					XMPPAdapter.getInstance().sendTypingMessage(
							contact.getJID(), isTyping);
				}
			});
			thh.start();
		}
	}

	@Override
	protected void onDestroy() {
		Log.d("aaa", "onDestroy");
		closeTimer();
		finishAudioPlayer();
		// When nothing was sent, the prepared file is removed on a background thread.
		if (!sent && newUri != null) {
			Thread thh = new Thread(new Runnable() {
				@Override
				public void run() {
					String filePath = CSUtils.getRealPathFromURI(
							AndroidAdapter.getContext(), newUri, attachmentType);
					if (filePath != null) {
						CSUtils.removePhotoFromGallery(
								XmppAttachingActivity.this, filePath);
					}
				}
			});
			thh.start();
		}

		// An unsent video has its encoder output removed, and the callback that refers to this
		// activity is cleared.
		if (!sent && codecVideoUtils != null) {
			codecVideoUtils.remove();
			codecVideoUtils.thumbnailCallBack = null;

		}
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Releases the audio or video player whenever the screen leaves the foreground; onResume
		// rebuilds it.
		finishAudioPlayer();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rebuilds the preview player that onPause released, but only once a media URI is known.
		if (attachmentType == ContentType.AUDIO && originalUri != null) {
			setAudioLayout();
		}

		if ((attachmentType == ContentType.VIDEO || attachmentType==ContentType.VIDEO_RECORDING)
				&& originalUri != null) {
			setVideoLayout();
		}

	}

	/**
	 * Prepares the image off the UI thread and then shows it, or sends a whole batch of images
	 * when uris is set.
	 */
	private class ImageHandler extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (uris != null) {

				// In batch mode the messages were already recorded in the background; this only
				// refreshes the conversation list.
				XMPPAdapter.getInstance().getMessageList()
						.messageListChanged(contact.getJID(), true);

			} else if (newUri == null) {
				finish();
			} else {

				ImageView yourImageView = (ImageView) findViewById(R.id.attached_image);

				try {
					InputStream a = getContentResolver().openInputStream(
							newUri);
					Drawable yourDrawable = Drawable.createFromStream(a,
							newUri.toString());

					// The drawable is set as the background with sizes from setImageSize, so the
					// view's size controls the scaling. If the stream cannot be opened,
					// setImageURI is used instead.
					setImageSize(yourImageView, newUri);
					yourImageView.setBackground(yourDrawable);
					yourImageView.setImageDrawable(null);
				} catch (FileNotFoundException e) {

					yourImageView.setImageURI(newUri);
				}

			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A cropped newUri is kept as it is. Otherwise each batch image, or the single
			// originalUri, is resized first.
			if (!crop) {
				if (uris != null) {
					for (Uri uri : uris) {
						Uri mycrop = CSUtils.resizeImageUri(
								XmppAttachingActivity.this, uri, true);
						// Images that fail to resize are skipped. Each one that succeeds becomes
						// its own captionless message, uploaded at once.
						if (mycrop != null) {
							String msg = "";
							long recordedId = XMPPAdapter.getInstance()
									.getMessageList()
									.addOutgoingCSTmpMessage(contact.getJID(), msg,
											contact.isGroup, mycrop, attachmentType);
							CSUtils.setExtraInfo(AndroidAdapter.getContext(), attachmentType, recordedId, mycrop);
							String path = CSUtils.getRealPathFromURI(AndroidAdapter.getContext(), mycrop, attachmentType);
							CSHandler.getInstanec().uploadContent(path, contact.getJID(), contact.isGroup, msg, recordedId, attachmentType);

						}
					}

				} else {
					newUri = CSUtils.resizeImageUri(XmppAttachingActivity.this,
							originalUri, true);
				}
			}

			return null;
		}

	}

	/**
	 * The player plays originalUri, not the copied newUri. A null URI closes the activity.
	 */
	private void setAudioLayout() {
		if (originalUri == null) {
			finish();
		} else {
			final ImageView btn = (ImageView) findViewById(R.id.audio_btn);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The icon is switched before toggling, so it shows the state after the
					// toggle: a playing player gets the play icon.
					if (audioPlayer != null) {
						if (audioPlayer.isPlaying()) {
							btn.setImageResource(R.drawable.attach_audio_play);
						} else {
							btn.setImageResource(R.drawable.attach_audio_pause);
						}
						audioPlayer.startPlaying();
					}
				}
			});

			final TextView timeTv = (TextView) findViewById(R.id.audio_duration);
			timeTv.setText(CSUtils.getRecordingTimerStr(0));
			final SeekBar seekBar = (SeekBar) findViewById(R.id.audio_seekbar);
			CSAudioPlayer.AudioPlayerCallBack callBack = new CSAudioPlayer.AudioPlayerCallBack() {
				public void onUpdate(final MediaPlayer mp) {

					// Views are updated through handler.post. Positions are in milliseconds, and
					// 65400 ms, for example, is shown as 65 seconds.
					handler.post(new Runnable() {
						public void run() {
							try {
								int currentPos = mp.getCurrentPosition();
								seekBar.setProgress(currentPos);
								String timeStr = CSUtils
										.getRecordingTimerStr(currentPos / 1000);
								timeTv.setText(timeStr);
							} catch (Throwable ignored) {

							}
						}
					});

				}

				@Override
				public void onSeekUpdate(int seek) {
					String timeStr = CSUtils
							.getRecordingTimerStr(seek / 1000);
					timeTv.setText(timeStr);

				}

				@Override
				public void onCompletion() {

				}
			};

			// attach_audio_play is shown first because the player starts idle.
			audioPlayer = new CSAudioPlayer(this, originalUri,
					1L, callBack);
			audioPlayer.setSeekBar(seekBar);
			btn.setImageResource(R.drawable.attach_audio_play);
		}
	}

	/**
	 * inJustDecodeBounds reads only the image size, without decoding pixels. The size is then
	 * divided by 1.25 with truncation until it fits the screen: 4000x3000 on 1080x1920 passes
	 * through 3200x2400, 2560x1920, 2048x1536, 1638x1228 and 1310x982, and stops at 1048x785.
	 */
	private void setImageSize(ImageView yourImageView, Uri uri) {
		int imageWidth = CSUtils.IMAGE_VIEW_SIZE;
		int imageHeight = CSUtils.IMAGE_VIEW_SIZE;

		if (uri != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(CSUtils.getRealPathFromURI(this, uri,
					ContentType.IMAGE), options);
			// If the bounds cannot be decoded, outWidth and outHeight are -1, which as layout
			// sizes equals MATCH_PARENT.
			imageWidth = options.outWidth;
			imageHeight = options.outHeight;

			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth(); // deprecated
			int height = display.getHeight(); // deprecated

			while (imageHeight > height || imageWidth > width) {
				imageHeight /= 1.25f;
				imageWidth /= 1.25f;

			}
		}

		yourImageView.getLayoutParams().width = imageWidth;
		yourImageView.getLayoutParams().height = imageHeight;

	}

	private void setVideoLayout() {
		videoView = (VideoView) findViewById(R.id.VideoView);
		final Button b = (Button) findViewById(R.id.play_button);

		videoView.setVideoPath(CSUtils.getRealPathFromURI(this, originalUri,
				attachmentType));
		// An empty CSAudioPlayer that wraps the VideoView's MediaPlayer once it is prepared, so
		// the same play and seek controls serve video.
		audioPlayer = new CSAudioPlayer();
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// If onPause released the player before preparation finished, the activity closes.
				if (audioPlayer == null) {
					Log.d("aaa", "audioPlayer null");
					finish();

				} else {
					audioPlayer.setPlayer(mp);

					final SeekBar seekBar = (SeekBar) findViewById(R.id.video_seekbar);
					final TextView timeTv = (TextView) findViewById(R.id.video_duration);
					timeTv.setText(CSUtils.getRecordingTimerStr(0));

					b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (audioPlayer.isPlaying()) {
								audioPlayer.startPlaying();
								b.setBackgroundResource(R.drawable.btn_play);
							} else {
								b.setBackgroundResource(R.drawable.btn_pause);
								audioPlayer.startPlaying();
							}

						}
					});

					CSAudioPlayer.AudioPlayerCallBack callBack = new CSAudioPlayer.AudioPlayerCallBack() {
						public void onUpdate(final MediaPlayer mp) {

							handler.post(new Runnable() {
								public void run() {
									try {
										int currentPos = mp.getCurrentPosition();
										seekBar.setProgress(currentPos);
										String timeStr = CSUtils
												.getRecordingTimerStr(currentPos / 1000);
										timeTv.setText(timeStr);
									} catch (Throwable ignored) {

									}
								}
							});

						}

						@Override
						public void onSeekUpdate(int seek) {
							String timeStr = CSUtils
									.getRecordingTimerStr(seek / 1000);
							timeTv.setText(timeStr);
							// Within 100 ms of the end the video rewinds and shows the play icon:
							// with a 10000 ms duration, a seek to 9950 rewinds.
							if (seek >= audioPlayer.getDuration() - 100) {
								audioPlayer.goToStart();
								b.setBackgroundResource(R.drawable.btn_play);
							}
						}

						@Override
						public void onCompletion() {
							b.setBackgroundResource(R.drawable.btn_play);
						}
					};
					audioPlayer.setCallBack(callBack);
					audioPlayer.setSeekBar(seekBar);
				}

			}
		});

		videoView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returning false leaves touches unconsumed until the player is ready.
				if (!audioPlayer.isReady()) {
					return false;
				} else if (!bVideoIsBeingTouched) {
					bVideoIsBeingTouched = true;
					// Playing audio
					if (audioPlayer.isPlaying()) {
						b.setBackgroundResource(R.drawable.btn_play);
					} else {
						b.setBackgroundResource(R.drawable.btn_pause);
					}
					audioPlayer.startPlaying();

					handler.postDelayed(new Runnable() {
						public void run() {
							bVideoIsBeingTouched = false;
						}
					}, 100);

				}
				return true;
			}

		});
	}

	/**
	 * Both references are nulled, so repeated calls from send, onPause and onDestroy do nothing
	 * after the first.
	 */
	private void finishAudioPlayer() {
		if (videoView != null) {
			videoView.stopPlayback();
			videoView = null;
		}
		if (audioPlayer != null) {
			audioPlayer.stopPlaying();
			audioPlayer = null;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		clearMenu();
		inflateMenu(R.menu.xmpp_action_bar_attach_activity);
		MenuItem cropMi = getMenuItem(R.id.action_crop);
		// The menu is rebuilt each time, and the crop item appears only for images.
		cropMi.setVisible(attachmentType == ContentType.IMAGE);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// The Up button reopens the picker for the current type instead of navigating back. VIDEO
		// reopens the gallery picker.
		if (item.getItemId() == android.R.id.home) {
			switch (attachmentType) {
			case IMAGE:
				getImage(capture, true);
				break;

			case AUDIO:
				getAudio();
				break;
			case VIDEO:
				getVideo(false);
				break;

			default:

				break;
			}

		} else {
			if (item.getItemId() == R.id.action_crop) {
				crop();
			}
			handled = super.onOptionsItemSelected(item);
		}

		return handled;

	}

	/**
	 * Width and height in pixels requested from the crop activity, with a 1:1 aspect ratio.
	 */
	private final int PICTURE_CROP_SIZE = 300;

	private void crop() {
		try {
			Intent cropIntent = new Intent("com.android.camera.action.CROP");
			cropIntent.setDataAndType(newUri, "image/*");
			cropIntent.putExtra("crop", "true");
			cropIntent.putExtra("aspectX", 1);
			cropIntent.putExtra("aspectY", 1);
			cropIntent.putExtra("outputX", PICTURE_CROP_SIZE);
			cropIntent.putExtra("outputY", PICTURE_CROP_SIZE);
			cropIntent.putExtra("return-data", true);

			PicoUtils.getLuncherType(this);
			// Without the crop bug, the crop activity writes into newUri through EXTRA_OUTPUT.
			// With it, only the returned bitmap is used, and onActivityResult saves it.
			if (!PicoUtils.hasCropBug(this)) {
				// need to check if with crop who take care of image size
				com.oblezo.mvutil.Log.d("aaa", "no crop bug");
				cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, newUri);
			} else {
				com.oblezo.mvutil.Log.d("aaa", "with crop bug");
				cropIntent.putExtra("return-data", true);
			}
			// Exceptions, such as no activity handling the crop intent, are ignored, and the menu
			// item then does nothing.
			startActivityForResult(cropIntent, PIC_CROP);
		} catch (Exception anfe) {
		}
	}

	public void showProgressDialog() {
		// Created only when absent, so repeated calls show a single dialog. It cannot be cancelled
		// by the user.
		if(progressDialog==null) {
			progressDialog = new ProgressDialog(XmppAttachingActivity.this);
			progressDialog.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			progressDialog.setTitle(getResources().getString(R.string.preparing_thumbnail));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	}

	public void hideProgressDialog(){
		if(progressDialog!=null) {
			// Nulled so that a later showProgressDialog creates a new dialog.
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	private class VideoHandler extends AsyncTask<Void, Void, Void> {

		/**
		 * Cleared by any failure in doInBackground; onPostExecute then closes the activity.
		 */
		boolean ok=true;
		protected void onPreExecute() {
			super.onPreExecute();

			// Runs on the UI thread before the work starts. The callback hides the progress
			// dialog; a null thumbnail path closes the activity.
			codecVideoUtils.thumbnailCallBack = new CodecVideoUtils.ThumbnailCallBack() {
				@Override
				public void onCreate(Uri path) {
					hideProgressDialog();
					if (path != null) {
						// reset audio player
						audioPlayer.startPlaying();
						audioPlayer.startPlaying();
						audioPlayer.seekTo(50);
					} else {
						finish();
					}
				}
			};
			showProgressDialog();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(!ok){
				finish();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// Output paths for the encoded video and its thumbnail; the thumbnail is made
				// first, and the encoder then gets the same rotation.
				String outputVideo = CSUtils.getPathSent(
						XmppAttachingActivity.this, ContentType.VIDEO);
				String outputThumbnail = CSUtils.getPathSent(
						XmppAttachingActivity.this, ContentType.IMAGE);

				videoFileName = new File(outputVideo).getName();
				com.oblezo.mvutil.Log.d("VVV", "originalUri.getPath() "+originalUri.getPath());
				String inputVideo = CSUtils.getRealPathFromURI(XmppAttachingActivity.this,originalUri,attachmentType);
				
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				Log.d("VVV", "realPath: "+inputVideo);
				// A missing rotation key gives null, taken as no rotation.
				retriever.setDataSource(inputVideo);	
				String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
				Log.e("Rotation", "" + rotation);
				int rotationInt= rotation == null ? 0 : Integer.parseInt(rotation);
				codecVideoUtils.makeThumbnail(inputVideo, outputThumbnail,rotationInt);
				codecVideoUtils.encode( CSUtils.getRealPathFromURI(XmppAttachingActivity.this,originalUri,attachmentType),
						outputVideo,rotationInt);
			} catch (Throwable e) {
				ok=false;
			}

			return null;
		}

	}
	
	/**
	 * Copies originalUri to newUri off the UI thread, then builds the audio player on the UI
	 * thread.
	 */
	private class AudioHandler extends AsyncTask<Void, Void, Void> {


		@Override
		protected void onPostExecute(Void result) {
			setAudioLayout();
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			newUri = CSUtils.copyUri(XmppAttachingActivity.this, originalUri, ContentType.AUDIO);
			return null;
		}

	}
	

}
