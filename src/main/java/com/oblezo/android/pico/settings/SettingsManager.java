/*
 * Builds the rows of a settings list screen, attaches them to a ListView and keeps them current.
 * The constructor builds rows through getList, wraps them in a SettingsAdapter set on the given
 * ListView, and registers three CallBackHandler listeners that post refresh to the handler.
 * refresh rebuilds every row from current preferences, CMS attributes and connectivity instead of
 * patching single rows. Each row factory reads its state when it is built and attaches a listener
 * that opens an activity, writes a preference, or runs login or logout work on a background
 * thread. Which rows appear is decided in getList through addRow, from string-resource flags and
 * runtime checks. destory undoes the constructor's registrations and clears the static NLP
 * callback, so it should be called when the screen goes away.
 */
package com.oblezo.android.pico.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.AboutContentActivity;
import com.oblezo.android.pico.AccountActivity;
import com.oblezo.android.pico.AudioEngineSettingsActivity;
import com.oblezo.android.pico.AuthenticateUserActivity;
import com.oblezo.android.pico.BalanceActivity;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.ChooseLanguageActivity;
import com.oblezo.android.pico.CodecActivity;
import com.oblezo.android.pico.ExitActivity;
import com.oblezo.android.pico.FacebookActivity;
import com.oblezo.android.pico.InviteActivity;
import com.oblezo.android.pico.NetworkSettingsActivity;
import com.oblezo.android.pico.PelephoneTCActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.RingtoneActivity;
import com.oblezo.android.pico.SupportActivity;
import com.oblezo.android.pico.TopUpAccountActivity;
import com.oblezo.android.pico.UPCAboutContentActivity;
import com.oblezo.android.pico.VideoSettingsActivity;
import com.oblezo.android.pico.ViralDistributionActivity;
import com.oblezo.android.pico.WebPageActivity;
import com.oblezo.android.pico.cmms.CmmsKeepAliveManager;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UPCDialogActivity;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.net.NetUtils;
import com.oblezo.android.pico.net.WifiManagementPopupActivity;
import com.oblezo.android.pico.net.WifiManagmentManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.policy.CmsParamsManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.PrefsEnum;
import com.oblezo.android.pico.receivers.OutCallReceiver;
import com.oblezo.android.pico.resource.LanguageManager;
import com.oblezo.android.pico.ringleader.RingLeaderManager;
import com.oblezo.android.pico.settings.SettingsSimpleRow.SettingsButtonListener;
import com.oblezo.android.pico.settings.SettingsSimpleRow.SettingsSwitchListener;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Every row factory reads strings, colors or launches activities through the Activity kept in
 * context, so no row can be built before the constructor has stored it.
 */
public class SettingsManager {

	/**
	 * Implemented inside nlp() and stored in NotificationUtils.nlpCallback; onchange posts a
	 * refresh of the whole list to the handler.
	 */
	public interface NlpCallback {
		public void onchange();
	}

	/**
	 * When true, addRow adds every row whatever its visibility flag says; it starts false and
	 * nothing in this class sets it.
	 */
	private boolean test = false;
	/**
	 * Used both as the log tag and as the prefix of each row tag, for example the balance row gets
	 * "SettingsManager-balance".
	 */
	public static final String TAG = "SettingsManager";

	/**
	 * handler and context must be assigned before getList runs, because the row factories read
	 * context resources and some capture handler in their listeners. The adapter is created once
	 * here and reused by refresh. The three registrations stay active until destory is called.
	 */
	public SettingsManager(Activity context, Handler handler, ListView listView) {
		this.handler = handler;

		this.context = context;
		List<SettingsBaseRow> rows = getList();
		adapter = new SettingsAdapter(context, rows);
		listView.setAdapter(adapter);
		// Registration comes after the adapter exists, so a callback that fires right away can
		// already call refresh safely.
		CallBackHandler.registerLoginStateChangeGUICallBack(loginStateChangeGUI);
		CallBackHandler.registerLoginStateChangeResponse(loginStateChangeResponse);
		CallBackHandler.registerPelephoneInCallback(pelephoneInCallback);
	}

	/**
	 * Replaces the adapter's rows with a freshly built list, so switches and subtitles pick up
	 * values written since the last build. The listeners in this class reach it through
	 * handler.post, so it runs on the handler's thread; callInterception calls it directly from
	 * its switch listener.
	 */
	public void refresh() {
		adapter.updateList(getList());
		adapter.notifyDataSetChanged();
	}

	/**
	 * Can be null; every refresh listener except the NLP one checks for null and then drops the
	 * event.
	 */
	private Handler handler;
	private Activity context;
	/**
	 * Built once in the constructor; refresh only swaps its rows.
	 */
	private SettingsAdapter adapter;

	/**
	 * Gives the Activity to code that holds a SettingsManager, such as SettingsUpdate,
	 * SettingsExit and SettingsReset, which receive this instance.
	 */
	public Activity getContext() {
		return context;
	}

	/**
	 * The order of addRow calls is the order shown on screen, and exitApp appends the exit rows
	 * last. Each factory runs even when its row is hidden, so build-time side effects happen on
	 * every build: wifiManagment clears notifications and nlp replaces the static NLP callback.
	 * Int flags are resource ids resolved through getBoolean; boolean flags are evaluated here.
	 * Rows whose flag is a resource string checked against "" show only when that string is not
	 * empty.
	 */
	private List<SettingsBaseRow> getList() {
		List<SettingsBaseRow> list = new ArrayList<SettingsBaseRow>();
		// BALANCE
		addRow(list, balance(), getBoolean(R.string.enable_balance_settings)
				&& context.getString(R.string.nettv_domain).equals(Prefs2.getString(Prefs2.PF.UPC_DOMAIN)), "balance");
		// PHONE_MODE
		addRow(list, phoneMode(), R.string.enable_settings_option_phone_mode, "phoneMode");
		// CHAT_SETTINGS
		addRow(list, chatNotifications(), getBoolean(R.string.xmpp_mute_enabled), "chatNotifications");
		// STATUS
		addRow(list, status(), getBoolean(R.string.upc_settings_status_enabled)
				&& getBoolean(R.string.enable_settings_option_phone_status), "status");
		// TOP_UP_ACCOUNT
		addRow(list, topUpAccount(), getBoolean(R.string.enable_top_up_account), "topUpAccount");
		// Voice Settings
		addRow(list, voiceSettings(), CmsAttributeWrapper.getInstance().isVocanomEnabled(), "voiceSettings");
		// RING_LEADER_DID
		addRow(list, ringLeaderDID(), RingLeaderManager.isEnabled(), "ringLeaderDID");
		// RING_LEADER_EXTENSION
		addRow(list, ringLeaderExtension(), RingLeaderManager.isEnabled(), "ringLeaderExtension");
		// NLP
		addRow(list, nlp(), Prefs2.getBoolean(Prefs2.PF.PEERLESS_NLP), "nlp");
		// THREE_G_MODE
		addRow(list, threeGMode(), R.string.enable_settings_option_3g_mode, "threeGMode");
		// PHONE_NUMBER
		addRow(list, phoneNumber(), true, "phoneNumber");
		// PELEPHONE
		addRow(list, new SettingsPelephoneRow(getContext()),
				LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PELEPHONE_CLIENT, "pelephone");
		// CALL_RINGTONE
		addRow(list, callRingtone(), getBoolean(R.string.enable_call_ringtone_settings)
				|| CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.CUSTOM_RINGTONE_ENABLED), "callRingtone");
		// CHAT_RINGTONE
		addRow(list, chatRingtone(), XMPPAdapter.isUIEnabled()
				&& (getBoolean(R.string.enable_chat_ringtone_settings) || CmsAttributeWrapper.getInstance().getBoolean(
						CmsCmmsAttribute.CUSTOM_CHAT_ENABLED)), "chatRingtone");
		// FACEBOOK
		addRow(list, facebook(), !context.getString(R.string.facebook_app_id).equals("")
				&& getBoolean(R.string.enable_facebook_settings), "facebook");
		// BILLING
		addRow(list, billing(), !context.getString(R.string.billing_sip_register_header).equals(""), "billing");
		// PAYMENT_LINK
		addRow(list, paymentLink(), !context.getString(R.string.payment_link_settings).equals(""), "paymentLink");
		// NUMBER_MANIPULATION
		addRow(list, numberManipulation(), Prefs2.getBoolean(Prefs2.PF.NUMBER_MANIPULATION_VISIBLE)
				&& getBoolean(R.string.enable_settings_option_number_manipulation), "numberManipulation");
		// CALL_INTERCEPTION
		addRow(list, callInterception(), Prefs.getCallInterceptionEnabledChange(), "callInterception");
		// AutoStartupMode
		addRow(list, startupAutomatically(),
				Prefs.getEnableAutoStartupModeChange() && getBoolean(R.string.enable_settings_option_auto_startup),
				"startupAutomatically");
		// LANGUAGE
		addRow(list, language(), R.string.enable_choose_language_settings, "language");
		// HOME_AND_GO
		addRow(list, homeAndGo(), R.string.enable_home_and_go, "homeAndGo");
		// STUN
		addRow(list, stun(), Prefs2.getEnum(Prefs2.PEF.STUN_SETTING) == Enums.UserControlled.USER_CONTROLLED, "stun");
		// INVITE_BY_EMAIL
		addRow(list, inviteByEmail(), R.string.enable_invite_settings, "inviteByEmail");
		// INVITE_BY_SMS
		addRow(list, inviteBySMS(), R.string.enable_invite_settings, "inviteBySMS");
		// ACCOUNT_SETTINGS
		addRow(list,
				accountSettings(),
				!PicoUtils.checkAllSettingsVisibilitiesAre(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN) || PicoUtils.isStandAlone(),
				"accountSettings");
		// VIDEO_SETTING
		addRow(list, videoSettings(), Prefs2.getEnum(Prefs2.PEF.VIDEO_SETTING) == Enums.UserControlled.USER_CONTROLLED
				&& getBoolean(R.string.enable_settings_option_video_settings), "videoSettings");
		// NETWORK_SETTINGS
		addRow(list, networkSettings(), CmsParamsManager.isCplUserControlled()
				&& getBoolean(R.string.enable_settings_option_network_settings), "networkSettings");
		// SETTING CODEC
		addRow(list, codecSettings(), R.string.enable_codec_settings, "codecSettings");
		// HELP
		addRow(list, help(), R.string.enable_settings_option_help, "help");
		// RESET
		addRow(list, reset(), R.string.enable_settings_option_reset, "reset");
		// MANAGEMENT_SETTINGS
		addRow(list, managementSettings(), R.string.enable_settings_option_service_management, "managementSettings");
		// SUPPORT
		addRow(list, support(), !context.getString(R.string.support_email).equals(""), "support");
		// FULL_TC
		addRow(list, fullTC(), getBoolean(R.string.upc_settings_fulltc_enabled)
				&& getBoolean(R.string.enable_settings_option_terms_and_conditions), "fullTC");
		// FULL_TC_PELEPHONE
		addRow(list, fullTCPelephone(), R.string.enable_settings_option_terms_and_conditions_pelephone, "fullTCPelephone");
		// WEB
		addRow(list, webPage(), !context.getString(R.string.web_page_address).equals(""), "webPage");
		// AUDIO_ENGINE_SETTERINGS
		addRow(list, audioEngineSettings(), R.string.enable_audio_engine_settings_screen, "audioEngineSettings");
		// VIRAL DISTRIBUTION
		addRow(list, viralDistribution(), R.string.enable_settings_option_viral_distribution, "viralDistribution");
		// UPDATE
		addRow(list, update(), R.string.use_update_button, "update");
		// WIFI_MANAGMENT
		addRow(list, wifiManagment(), WifiManagmentManager.getInstance().isEnable(), "wifiManagment");
		// ABOUT
		addRow(list, about(), R.string.enable_settings_option_about, "about");
		// EXIT
		exitApp(list);
		// If every flag is false and test is false, the list can be empty; the adapter then simply
		// shows nothing.
		return list;
	}

	/**
	 * Display-only row with no click listener; the stored DID goes straight into the subtitle in
	 * the subtext color, even when it is null.
	 */
	private SettingsBaseRow ringLeaderDID() {
		String did = Prefs2.getString(Prefs2.PF.RING_LEADER_DID);
		return new SettingsSimpleRow(R.string.ring_leader_did_title).subtitle(did,
				ContextCompat.getColor(getContext(), R.color.setting_subtext_color));
	}

	/**
	 * Same as ringLeaderDID but shows the stored extension; both rows share the
	 * RingLeaderManager.isEnabled visibility check.
	 */
	private SettingsBaseRow ringLeaderExtension() {
		String extension = Prefs2.getString(Prefs2.PF.RING_LEADER_EXTENSION);
		return new SettingsSimpleRow(R.string.ring_leader_extension_title).subtitle(extension,
				ContextCompat.getColor(getContext(), R.color.setting_subtext_color));
	}

	/**
	 * removeNotifications runs when the row is built, not when it is clicked, so each constructor
	 * call and each refresh clears those notifications even while the row is hidden. A click opens
	 * the hotspot reset popup.
	 */
	private SettingsBaseRow wifiManagment() {
		WifiManagmentManager.getInstance().removeNotifications();
		return new SettingsSimpleRow(R.string.clear_hotspots_popup_title, new SettingsButtonListener() {

			@Override
			public void onClick(SettingsSimpleRow row) {
				WifiManagementPopupActivity.settingsResetPopup(context);
			}
		});
	}

	/**
	 * The subtitle is chosen at build time: any non-null stored token, even an empty one, shows
	 * the logout label, and null shows the login label.
	 */
	private SettingsBaseRow facebook() {

		String token = Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN);
		int status;
		if (token != null) {
			status = R.string.facebook_logout;
		} else {
			status = R.string.facebook_login;
		}

		return new SettingsSimpleRow(R.string.social_networks, new SettingsButtonListener() {

			@Override
			public void onClick(SettingsSimpleRow row) {
				// The static callback is set before the activity starts, so a login change made
				// there triggers a refresh of this list; each click replaces any callback set
				// earlier.
				FacebookActivity.callback = new FacebookActivity.MVFacebookCallback() {

					@Override
					public void onChange(boolean loggedIn) {
						if (handler != null) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									refresh();
								}
							});
						}
					}
				};
				context.startActivity(new Intent(context, FacebookActivity.class));
			}
		}).subtitle(status);
	}

	/**
	 * Makes the last billing SIP message readable by turning hyphens into spaces, dropping "
	 * currency:", then adding a space after each remaining colon. Example:
	 * "balance:5-currency:EUR" becomes "balance:5 currency:EUR", then "balance:5EUR", then
	 * "balance: 5EUR". A null or empty message is left as it is.
	 */
	private SettingsBaseRow billing() {
		String billingMessage = Prefs2.getString(Prefs2.PF.BILLING_LAST_SIP_MESSAGE);
		if (billingMessage != null && !billingMessage.equals("")) {
			billingMessage = billingMessage.replace("-", " ").replace(" currency:", "").replace(":", ": ");
		}
		return new SettingsSimpleRow(R.string.settings_billing_header).subtitle(billingMessage);
	}

	/**
	 * Opens the embedded browser activity, with PAYMENT_SETTINGS sent through getActivityButton as
	 * the "Embedded-Type" extra.
	 */
	private SettingsBaseRow paymentLink() {
		return new SettingsSimpleRow(R.string.settings_payment, getActivityButton(UPCEmbeddedBrowserActivity.class,
				UPCEmbeddedBrowserActivity.EmbeddedType.PAYMENT_SETTINGS));
	}

	/**
	 * The invite method goes to InviteActivity as the enum's string form under "INVITE_METHOD";
	 * inviteBySMS differs only in sending SMS.
	 */
	private SettingsBaseRow inviteByEmail() {
		return new SettingsSimpleRow(R.string.invite_friend_email_settings, new SettingsButtonListener() {

			@Override
			public void onClick(SettingsSimpleRow row) {
				context.startActivity(new Intent(context, InviteActivity.class).putExtra("INVITE_METHOD",
						InviteActivity.InviteMethod.EMAIL.toString()));
			}
		});
	}

	private SettingsBaseRow inviteBySMS() {
		return new SettingsSimpleRow(R.string.invite_friend_sms_settings, new SettingsButtonListener() {

			@Override
			public void onClick(SettingsSimpleRow row) {
				context.startActivity(new Intent(context, InviteActivity.class).putExtra("INVITE_METHOD",
						InviteActivity.InviteMethod.SMS.toString()));
			}
		});
	}

	/**
	 * Refreshes the list when CallBackHandler reports a change from this callback; like the two
	 * login listeners below, it posts refresh through handler instead of calling it directly, and
	 * drops the event when handler is null.
	 */
	private CallBackHandler.PelephoneInCallback pelephoneInCallback = new CallBackHandler.PelephoneInCallback() {

		@Override
		public void onChange(boolean enabled) {
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						refresh();
					}
				});
			}

		}

	};
	/**
	 * Registered in the constructor and unregistered in destory; each login-state GUI notification
	 * leads to a full rebuild.
	 */
	private CallBackHandler.LoginStateChangeGUI loginStateChangeGUI = new CallBackHandler.LoginStateChangeGUI() {

		@Override
		public void loginStateChangeGUI() {
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						refresh();
					}
				});
			}
		}
	};
	/**
	 * Same posting pattern as loginStateChangeGUI, for login state responses.
	 */
	private CallBackHandler.LoginStateChangeResponse loginStateChangeResponse = new CallBackHandler.LoginStateChangeResponse() {

		@Override
		public void LoginStateChangeResponse() {
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						refresh();
					}
				});
			}
		}
	};

	/**
	 * Building this row installs the NLP callback in a static field, so the last built
	 * SettingsManager receives NLP changes until destory sets the field back to null. A click asks
	 * for confirmation before reloading the keep-alive configuration.
	 */
	private SettingsBaseRow nlp() {
		NotificationUtils.nlpCallback = new NlpCallback() {
			@Override
			public void onchange() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						refresh();

					}
				});
			}

		};
		return new SettingsSimpleRow(R.string.nlp_title, new SettingsButtonListener() {

			@Override
			public void onClick(SettingsSimpleRow row) {
				GUIUtils.areYouSurePopup(context, context.getString(R.string.nlp_reset_title),
						context.getString(R.string.nlp_reset_text), new GUIUtils.ExecuteAreYouSure() {

							@Override
							public void executeOnYes() {
								// Only the Yes answer reloads; No closes the popup with no other
								// effect.
								CmmsKeepAliveManager.reloadConfiguration();

							}

							@Override
							public void executeOnNo() {

							}
						}, context.getString(R.string.yes), context.getString(R.string.no));
			}
		});

	}

	/**
	 * The title is HTML: the choose-language label followed by the current language's display name
	 * in a font tag whose color is the raw int from getResources().getColor. SPANNABLE buffer type
	 * keeps the spans made by Html.fromHtml.
	 */
	private SettingsBaseRow language() {
		CharSequence language = LanguageManager.getInstance().getCurrentLanguageDisplayname();
		String text = context.getString(R.string.settings_choose_language) + " <font color='"
				+ context.getResources().getColor(R.color.chosen_language) + "'>" + language + "</font>";
		CharSequence title = Html.fromHtml(text);
		return new SettingsSimpleRow(title, TextView.BufferType.SPANNABLE, getActivityButton(ChooseLanguageActivity.class));
	}

	private SettingsBaseRow balance() {
		return new SettingsSimpleRow(R.string.settings_balance, getActivityButton(BalanceActivity.class));
	}

	/**
	 * "XMPP_RING" false tells RingtoneActivity this is the call ringtone; chatRingtone sends true
	 * for the same screen.
	 */
	private SettingsBaseRow callRingtone() {
		return new SettingsSimpleRow(R.string.ringtone_call_tittle, new SettingsButtonListener() {

			@Override
			public void onClick(SettingsSimpleRow row) {
				context.startActivity(new Intent(context, RingtoneActivity.class).putExtra("XMPP_RING", false));
			}
		});
	}

	private SettingsBaseRow chatRingtone() {
		return new SettingsSimpleRow(R.string.ringtone_chat_tittle, new SettingsButtonListener() {

			@Override
			public void onClick(SettingsSimpleRow row) {
				context.startActivity(new Intent(context, RingtoneActivity.class).putExtra("XMPP_RING", true));

			}
		});
	}

	/**
	 * Maps the stored connection policy onto the switch: AUTOMATIC and THIRD_GENARATION_ONLY show
	 * checked but disabled, NONE unchecked and disabled, BOTH_NETWORKS checked and enabled,
	 * WIFI_ONLY unchecked and enabled. So the user can only toggle while the policy is one of the
	 * two values this switch writes.
	 */
	private SettingsBaseRow threeGMode() {
		ConnectionManager.LocalConnectionPolicy localPolicy = Prefs.getLocalConnectionPolicy();
		boolean checked = false;
		boolean enable = false;
		switch (localPolicy) {
		case AUTOMATIC:
			checked = true;
			enable = false;
			break;
		case BOTH_NETWORKS:
			checked = true;
			enable = true;
			break;
		case NONE:
			checked = false;
			enable = false;
			break;
		case THIRD_GENARATION_ONLY:
			checked = true;
			enable = false;
			break;
		case WIFI_ONLY:
			checked = false;
			enable = true;
			break;
		}

		return new SettingsSimpleRow(R.string.settings_3g_on_off).acSwitch(enable, checked, new SettingsSwitchListener() {

			@Override
			public void onChange(SettingsSimpleRow row, boolean isChecked) {
				// Checked stores BOTH_NETWORKS and unchecked stores WIFI_ONLY; the other policies
				// are never written here.
				if (isChecked) {
					Prefs.setLocalConnectionPolicy(ConnectionManager.LocalConnectionPolicy.BOTH_NETWORKS);
				} else {
					Prefs.setLocalConnectionPolicy(ConnectionManager.LocalConnectionPolicy.WIFI_ONLY);
				}
				// For an offline login the app is marked as closed and restarted so it starts
				// again with the new policy; otherwise login runs on a new thread, off the thread
				// that delivered the switch event.
				if (LoginManager.loginMethod == LoginClassification.LoginMethod.OFFLINE_LOGIN) {
					Prefs.setAppOpen(false);
					PicoUtils.restartApplication();
				} else {
					new Thread(new Runnable() {

						@Override
						public void run() {
							MVPhoneCommands.login();
						}
					}).start();
				}
			}

		});
	}

	/**
	 * The switch shows the stored application-on flag. On change, all work runs on a new thread in
	 * a fixed order: store the flag, clear isSipAlgNetwork (which status() checks first), log in
	 * or out to match, then notify GUI listeners through CallBackHandler.loginStateChangedGUI.
	 */
	private SettingsBaseRow phoneMode() {
		return new SettingsSimpleRow(R.string.upc_settings_application_on_off).acSwitch(Prefs.getEnableApllicationOnModeChange(),
				new SettingsSwitchListener() {

					@Override
					public void onChange(SettingsSimpleRow row, final boolean isChecked) {
						new Thread(new Runnable() {

							@Override
							public void run() {
								Prefs.setEnableApllicationOnModeChange(isChecked);
								MVPhoneCommands.isSipAlgNetwork = false;
								if (isChecked) {
									MVPhoneCommands.login();
								} else {
									MVPhoneCommands.logout();
								}
								CallBackHandler.loginStateChangedGUI();
							}
						}).start();

					}
				});
	}

	/**
	 * Writes the chat notification preference directly; no refresh, since nothing else in the list
	 * depends on it.
	 */
	private SettingsBaseRow chatNotifications() {
		return new SettingsSimpleRow(R.string.mute_chat_settings).acSwitch(Prefs.getChatNotifications(),
				new SettingsSwitchListener() {

					@Override
					public void onChange(SettingsSimpleRow row, boolean isChecked) {
						Prefs.setChatNotifications(isChecked);
					}
				});
	}

	/**
	 * The subtitle reflects whether OutCallReceiver is active now, while the switch reflects the
	 * stored preference, checked only for ENABLED_BY_USER. On change it marks the setting as
	 * user-modified, stores ENABLED_BY_USER or DISABLED_BY_USER, reinitializes interception, then
	 * refreshes at once so the subtitle shows the receiver's new state.
	 */
	private SettingsBaseRow callInterception() {
		int callInterceptionStatus;
		if (OutCallReceiver.isEnabled()) {
			callInterceptionStatus = R.string.settings_call_interception_state_enabled;
		} else {
			callInterceptionStatus = R.string.settings_call_interception_state_disabled;
		}
		return new SettingsSimpleRow(R.string.settings_call_interception).acSwitch(
				Prefs.isCallInterceptionEnabled() == PrefsEnum.CallInterceptionState.ENABLED_BY_USER, new SettingsSwitchListener() {

					@Override
					public void onChange(SettingsSimpleRow row, boolean isChecked) {
						PrefsEnum.CallInterceptionState callInterceptionState = PrefsEnum.CallInterceptionState.DISABLED_BY_USER;
						if (isChecked) {
							callInterceptionState = PrefsEnum.CallInterceptionState.ENABLED_BY_USER;
						}
						Prefs2.setBoolean(Prefs2.PF.CALL_INTERCEPTION_USER_DIRTY, true);
						Prefs.setCallInterceptionEnabled(callInterceptionState);
						OutCallReceiver.initCallInterception();
						refresh();
					}

				}).subtitle(callInterceptionStatus);
	}

	/**
	 * On change the flag is stored first, then a background thread resets the login state to (0,
	 * 0), marks registration false and logs in again. If ConnectivityService.checkConnectionPolicy
	 * rejects the current network, that new login is followed by a logout.
	 */
	private SettingsBaseRow homeAndGo() {
		return new SettingsSimpleRow(R.string.upc_settings_home_and_go).acSwitch(
				Prefs2.getBoolean(Prefs2.PF.HOME_AND_GO_ENABLED), new SettingsSwitchListener() {

					@Override
					public void onChange(SettingsSimpleRow row, boolean isChecked) {
						Prefs2.setBoolean(Prefs2.PF.HOME_AND_GO_ENABLED, isChecked);
						new Thread(new Runnable() {

							@Override
							public void run() {
								MVPhoneCommands.loginStateChanged(0, 0);
								MVPhoneCommands.setRegisteredState(false);
								MVPhoneCommands.login();
								ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(
										Context.CONNECTIVITY_SERVICE);
								if (!ConnectivityService.checkConnectionPolicy(cm)) {
									MVPhoneCommands.logout();
								}
							}
						}).start();
					}

				});
	}

	/**
	 * Besides the selection, NUMBER_MANIPULATION_INIT is set to true on every change, recording
	 * that a choice has been stored.
	 */
	private SettingsBaseRow numberManipulation() {
		return new SettingsSimpleRow(R.string.upc_number_manipulation).acSwitch(
				Prefs2.getBoolean(Prefs2.PF.NUMBER_MANIPULATION_SELECTED), new SettingsSwitchListener() {

					@Override
					public void onChange(SettingsSimpleRow row, boolean isChecked) {
						Prefs2.setBoolean(Prefs2.PF.NUMBER_MANIPULATION_SELECTED, isChecked);
						Prefs2.setBoolean(Prefs2.PF.NUMBER_MANIPULATION_INIT, true);
					}

				});
	}

	/**
	 * The preference is written before updateStunServer runs, and the update runs on the thread
	 * that delivered the switch event.
	 */
	private SettingsBaseRow stun() {
		return new SettingsSimpleRow(R.string.upc_settings_stun).acSwitch(Prefs2.getBoolean(Prefs2.PF.STUN_ENABLED),
				new SettingsSwitchListener() {

					@Override
					public void onChange(SettingsSimpleRow row, boolean isChecked) {
						Prefs2.setBoolean(Prefs2.PF.STUN_ENABLED, isChecked);
						MVPhoneCommands.updateStunServer();
					}

				});
	}

	/**
	 * Writes the auto-startup preference directly; the row appears only when both the
	 * preference-side flag and the resource flag allow it.
	 */
	private SettingsBaseRow startupAutomatically() {
		return new SettingsSimpleRow(R.string.upc_settings_startup).acSwitch(Prefs.isAutoStartupMode(),
				new SettingsSwitchListener() {

					@Override
					public void onChange(SettingsSimpleRow row, boolean isChecked) {
						Prefs.setAutoStartupMode(isChecked);
					}

				});
	}

	/**
	 * The number comes from a fallback chain: the CMS SIP phone number; if that is null or empty,
	 * the SIP user name from LoginManager's params; if there are no params, the unknown label.
	 * Example: CMS gives "" and the params hold user name "1001", so the subtitle is "1001". A
	 * null user name in the params passes through as null.
	 */
	private SettingsBaseRow phoneNumber() {
		String username = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.CMS_SIP_PHONE_NUMBER);

		if (username == null || username.equals("")) {
			SipParams sipParams = LoginManager.getSipParams();
			if (sipParams != null) {
				username = sipParams.getSipUserName();
			} else {
				username = context.getString(R.string.upc_unknown);
			}

		}
		return new SettingsSimpleRow(R.string.upc_settings_my_number).subtitle(username,
				ContextCompat.getColor(getContext(), R.color.setting_subtext_color));
	}

	/**
	 * isSipAlgNetwork wins over everything else and gives the amber label with its fixed color.
	 * Otherwise the client activation state decides: ENABLED gives the connected label, except on
	 * Wi-Fi that is not found to be secured, which gives the blinking-status label. DISABLED and
	 * ENABLED_AND_OFFLINE have their own label and color. Any other state leaves msg "" and color
	 * 0.
	 */
	private SettingsBaseRow status() {

		String msg = "";
		int color = 0;

		if (MVPhoneCommands.isSipAlgNetwork) {
			msg = context.getString(R.string.upc_amber);
			color = Color.argb(255, 253, 182, 15);
		} else {
			ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(
					Context.CONNECTIVITY_SERVICE);
			boolean isWifi;
			if (NetworkUtils.getNetworkType(cm) == NetworkUtils.ConnectionState.WIFI_NETWORK) {
				isWifi = true;
			} else {
				isWifi = false;
			}
			switch (ConnectionManager.getClientActivateState()) {
			case ENABLED:
				if (isWifi) {
					boolean isWifiNetworkSecured = false;
					WifiConfiguration wifiConfiguration = NetUtils.getCurrentWifiConfiguration();
					// A null current configuration leaves isWifiNetworkSecured false, so that
					// Wi-Fi counts as unsecured; a security value other than 0 counts as secured.
					if (null != wifiConfiguration)
						isWifiNetworkSecured = (NetUtils.getSecurity(wifiConfiguration) != 0);
					if (isWifiNetworkSecured) {
						msg = context.getString(R.string.upc_connected);
						color = ContextCompat.getColor(getContext(), R.color.settings_status_enabled);
					} else {
						msg = context.getString(R.string.settings_app_blinking_status);
						color = ContextCompat.getColor(getContext(), R.color.settings_status_enabled);
					}
				} else {
					msg = context.getString(R.string.upc_connected);
					color = ContextCompat.getColor(getContext(), R.color.settings_status_enabled);
				}
				break;
			case DISABLED:
				msg = context.getString(R.string.upc_disconnected);
				color = ContextCompat.getColor(getContext(), R.color.settings_status_disable);
				break;
			case ENABLED_AND_OFFLINE:
				msg = context.getString(R.string.upc_unregistered);
				color = ContextCompat.getColor(getContext(), R.color.settings_status_enable_and_offline);
				break;
			}
		}

		// Key phrases in the chosen message are replaced with app info before display.
		return new SettingsSimpleRow(R.string.upc_settings_status).subtitle(PicoUtils.replaceKeyPhrasesWithAppInfo(msg), color);
	}

	private SettingsBaseRow topUpAccount() {
		return new SettingsSimpleRow(R.string.top_up_account_title, getActivityButton(TopUpAccountActivity.class));
	}

	/**
	 * The title is a literal string rather than a string resource.
	 */
	private SettingsBaseRow voiceSettings() {
		return new SettingsSimpleRow("Voice Settings", getActivityButton(VoiceDialingSettings.class));
	}

	private SettingsBaseRow fullTC() {
		return new SettingsSimpleRow(R.string.upc_login_fulltc, getActivityButton(UPCEmbeddedBrowserActivity.class,
				UPCEmbeddedBrowserActivity.EmbeddedType.FULLTC));
	}

	private SettingsBaseRow fullTCPelephone() {
		return new SettingsSimpleRow(R.string.upc_login_fulltc, getActivityButton(PelephoneTCActivity.class));
	}

	/**
	 * Key phrases in the web page label are replaced with app info before it becomes the row
	 * title.
	 */
	private SettingsBaseRow webPage() {
		String header = PicoUtils.replaceKeyPhrasesWithAppInfo(context.getString(R.string.label_webpage));
		return new SettingsSimpleRow(header, getActivityButton(WebPageActivity.class));

	}

	private SettingsBaseRow accountSettings() {
		return new SettingsSimpleRow(R.string.menu_settings_account, getActivityButton(AccountActivity.class));
	}

	private SettingsBaseRow videoSettings() {
		return new SettingsSimpleRow(R.string.video_settings, getActivityButton(VideoSettingsActivity.class));
	}

	private SettingsBaseRow networkSettings() {
		return new SettingsSimpleRow(R.string.network_settings, getActivityButton(NetworkSettingsActivity.class));
	}

	private SettingsBaseRow codecSettings() {
		return new SettingsSimpleRow(R.string.codec_settings, getActivityButton(CodecActivity.class));

	}

	private SettingsBaseRow managementSettings() {
		return new SettingsSimpleRow(R.string.settings_app_management, getActivityButton(AuthenticateUserActivity.class));

	}

	private SettingsBaseRow support() {
		return new SettingsSimpleRow(R.string.settings_support, getActivityButton(SupportActivity.class));

	}

	private SettingsBaseRow audioEngineSettings() {
		return new SettingsSimpleRow(R.string.label_audio_engine_settings, getActivityButton(AudioEngineSettingsActivity.class));
	}

	private SettingsBaseRow viralDistribution() {
		return new SettingsSimpleRow(R.string.settings_viral_distribution,
				getActivityButton(ViralDistributionActivity.class));
	}

	private SettingsBaseRow update() {
		return new SettingsSimpleRow(R.string.settings_check_for_updates, new SettingsButtonListener() {

			@Override
			public void onClick(SettingsSimpleRow row) {
				new SettingsUpdate(SettingsManager.this).execute();
			}
		});
	}

	/**
	 * The help flag chooses between the embedded browser activity and the dialog activity; both
	 * receive HELP_SETTINGS as the "Embedded-Type" extra.
	 */
	private SettingsBaseRow help() {
		return getBoolean(R.string.upc_settings_use_help) ? new SettingsSimpleRow(R.string.settings_help,
				getActivityButton(UPCEmbeddedBrowserActivity.class, UPCEmbeddedBrowserActivity.EmbeddedType.HELP_SETTINGS))
				: new SettingsSimpleRow(R.string.settings_help, getActivityButton(UPCDialogActivity.class,
						UPCEmbeddedBrowserActivity.EmbeddedType.HELP_SETTINGS));
	}

	/**
	 * Adds up to two rows sharing one SettingsExit. The shutdown row appears when
	 * useExitScreenOnClose is true and runs exitLogout if useSecondLogout is set, otherwise it
	 * opens ExitActivity. The close row appears when the exit screen is off and exitMethod is not
	 * -1, or when useSecondLogout is set. Example: exit screen off, method 2, no second logout
	 * gives only the close row.
	 */
	private void exitApp(List<SettingsBaseRow> list) {

		final SettingsExit settingsExit = new SettingsExit(SettingsManager.this);

		// The resource string is parsed as an int with Integer.valueOf, which throws
		// NumberFormatException if the string is not a number.
		final int exitMethod = Integer.valueOf(context.getString(R.string.method_exit_screen_on_close_button));
		boolean useExitScreenOnClose = getBoolean(R.string.use_exit_screen_on_close_button);
		boolean useSecondLogout = getBoolean(R.string.use_second_logout_button_on_settings);
		SettingsButtonListener exitButton;
		if (useSecondLogout) {
			exitButton = new SettingsButtonListener() {
				@Override
				public void onClick(SettingsSimpleRow row) {
					settingsExit.exitLogout();
				}

			};
		} else {
			exitButton = getActivityButton(ExitActivity.class);
		}
		addRow(list, new SettingsSimpleRow(R.string.settings_shutdown, exitButton), useExitScreenOnClose, "shutdown");

		addRow(list, new SettingsSimpleRow(R.string.upc_log_out, new SettingsButtonListener() {

			@Override
			public void onClick(SettingsSimpleRow row) {
				// The exit method read at build time is handed to SettingsExit when the row is
				// clicked.
				settingsExit.setExitbutton(exitMethod);
			}
		}), (useExitScreenOnClose == false && exitMethod != -1) || useSecondLogout, "close");

	}

	/**
	 * The about flag chooses between the two about activities; the row's title is the same either
	 * way.
	 */
	private SettingsBaseRow about() {
		boolean useAboutContent = getBoolean(R.string.upc_settings_use_about);
		Class<?> aboutClass;
		if (useAboutContent) {
			aboutClass = UPCAboutContentActivity.class;
		} else {
			aboutClass = AboutContentActivity.class;
		}
		return new SettingsSimpleRow(R.string.settings_about, getActivityButton(aboutClass));
	}

	/**
	 * Nothing is reset on click; SettingsReset runs only after the user picks the proceed button
	 * in the confirmation popup.
	 */
	private SettingsBaseRow reset() {
		return new SettingsSimpleRow(R.string.settings_reset, new SettingsButtonListener() {

			@Override
			public void onClick(SettingsSimpleRow row) {
				createValidationPopup(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						new SettingsReset(SettingsManager.this).execute();

					}
				}, R.string.reset_confirm_popup_title, R.string.reset_confirm_popup_msg, R.string.reset_confirm_popup_proceed,
						R.string.reset_confirm_popup_cancel);
			}
		});
	}

	/**
	 * Resolves an int visibility flag, a string resource id, through getBoolean, then delegates to
	 * the boolean version.
	 */
	private void addRow(List<SettingsBaseRow> list, SettingsBaseRow row, int visible, String tag) {
		addRow(list, row, getBoolean(visible), tag);
	}

	/**
	 * Hidden rows are left out of the list rather than added in a hidden state. Each added row is
	 * tagged "SettingsManager-" plus the given tag and logged.
	 */
	private void addRow(List<SettingsBaseRow> list, SettingsBaseRow row, boolean visible, String tag) {
		if (visible || test) {
			String s = TAG + "-" + tag;
			Log.d(TAG, "addRow: " + s);
			row.setTag(s);
			list.add(row);
		}
	}

	/**
	 * Shorthand for an activity launch with no "Embedded-Type" extra.
	 */
	private SettingsButtonListener getActivityButton(final Class<?> cls) {
		return getActivityButton(cls, null);
	}

	/**
	 * The returned listener builds a new explicit intent on each click; the extra is added only
	 * when type is not null, as the enum's string form.
	 */
	private SettingsButtonListener getActivityButton(final Class<?> cls, final UPCEmbeddedBrowserActivity.EmbeddedType type) {
		return new SettingsButtonListener() {

			@Override
			public void onClick(SettingsSimpleRow row) {
				Intent intent = new Intent();
				intent.setClass(context, cls);
				if (type != null) {
					intent.putExtra("Embedded-Type", type.toString());
				}
				context.startActivity(intent);
			}
		};
	}

	/**
	 * Creating a dialog which will be displayed to the user with 2 buttons
	 * 
	 * @param proceedAction
	 *            - Work to be done if user presses on the proceed button.
	 * @param titleRef
	 *            - Resource id for the title of the dialog
	 * @param messageRef
	 *            - Resource id for the text of the dialog
	 * @param proceedRef
	 *            - Resource id for the proceed button
	 * @param cancelRef
	 *            - Resource id of the cancel button
	 */
	public void createValidationPopup(android.content.DialogInterface.OnClickListener proceedAction, int titleRef, int messageRef,
			int proceedRef, int cancelRef) {
		// The cancel action does nothing
		android.content.DialogInterface.OnClickListener cancelAction = new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		// Initializing parameters for the dialog
		String title = context.getString(titleRef);
		String msg = context.getString(messageRef);
		String proceedActionButton = context.getString(proceedRef);
		String cancelActionButton = context.getString(cancelRef);

		GUIUtils.createAlertDialog(context, title, msg, cancelAction, cancelActionButton, proceedAction, proceedActionButton,
				BaseToolbarActivity.getPopUpErrorIcon());
	}

	/**
	 * Both methods go through BaseToolbarActivity's static progress dialog; only show needs the
	 * hosting Activity.
	 */
	public void showProgressDialog() {
		BaseToolbarActivity.showProgressDialog(context);
	}

	public void hideProgressDialog() {
		BaseToolbarActivity.hideProgressDialog();
	}

	/**
	 * Visibility flags are stored as string resources and turned into booleans by
	 * PicoUtils.getStringBoolean.
	 */
	private boolean getBoolean(int bool) {
		return PicoUtils.getStringBoolean(bool);
	}

	/**
	 * Undoes the constructor's three registrations and clears the static NLP callback that nlp()
	 * installed. Until this runs, those listeners keep references to this manager and its Activity
	 * and keep posting refreshes. The NLP field is cleared whichever manager installed it last.
	 */
	public void destory() {
		CallBackHandler.unregisterLoginStateChangeGUICallBack(loginStateChangeGUI);
		CallBackHandler.unregisterLoginStateChangeResponse(loginStateChangeResponse);
		CallBackHandler.unregisterPelephoneInCallback(pelephoneInCallback);
		NotificationUtils.nlpCallback = null;
	}

	/**
	 * Without remember-me the customer id is cleared and closeApplication is told to disconnect
	 * from the server; with remember-me the id is kept and disconnectServer is false.
	 */
	public void exitMenu() {
		if (!Prefs.getRememberMe()) {
			Prefs.setCustomerId(null);
		}
		boolean disconnectServer = !Prefs.getRememberMe();
		LogoutManager.closeApplication(disconnectServer);
	}

}
