package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The packaged resources: every layout inflates with the views the code looks up in it, and the
 * fixed ids of com.ixlator.android.media.R name the resources they stand for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class)
public class ResourcesTest {

    /**
     * Layout, then the ids the code looks up in it grouped by the type the code casts them to. A
     * leading "+" marks a layout of a BaseToolbarActivity screen, which also holds the title bar.
     */
    private static final String[] LAYOUTS = {
        "+account Button:settingsSendSip EditText:settingsUserNameET,settingsAutoNameET,settingsUserPassET,settingsDomainET,settingsProxyAddresET LinearLayout:LinearLayout_userName,LinearLayout_autoName,LinearLayout_userPass,LinearLayout_domain,LinearLayout_proxyAdd",
        "acswitch CompoundButton:myswitch",
        "activity_web_view android.webkit.WebView:webView_intab",
        "+app_management Button:Button_deactivate_service,Button_delete_device",
        "+audio_engine_settings Button:save_button CheckBox:EditText_setTos_enable,EditText_setVADStatus_enable,EditText_setVADStatus_disableDTX,EditText_setNSStatus_enable,EditText_setAGCStatus_enable,EditText_setECStatus_enable LinearLayout:LinearLayout_label_setECStatus_aesmode,LinearLayout_label_setECStatus_aesattn,LinearLayout_setTos,LinearLayout_setVADStatus,LinearLayout_setNSStatus,LinearLayout_setAGCStatus,LinearLayout_setECStatus,LinearLayout_label_setNSStatus_enable SeekBar:EditText_setTos_dscp,EditText_setECStatus_aesattn Spinner:EditText_setVADStatus_vadmode,EditText_setNSStatus_nsmode,EditText_setAGCStatus_agcmode,EditText_setECStatus_ecmode,EditText_setECStatus_aesmode TextView:TextView_setTos_dscp,TextView_setECStatus_aesattn",
        "+authenticate_user Button:auth_confirm_btn EditText:auth_usernameET,auth_passwordET",
        "+balance Button:balance_recharge_button TextView:balance_amount,balance_currency_symbol",
        "+bezeq_enter_uuid Button:bezeq_loginBtn EditText:bezeq_uuid_ET",
        "+bezeq_login Button:bezeq_login_create_user_Button,bezeq_login_existing_user_Button",
        "call_info_row ImageView:callIV TextView:duration_tv,number_tv,date_tv",
        "+call_layout Button:call_buttons_end_call_with_text EditText:dialnumber_number_et ImageButton:call_buttons_hold,call_buttons_mute,call_buttons_speaker,call_buttons_dtmf,call_buttons_end_call,call_buttons_add_call,call_buttons_swap,dialnumber_asterix_number_ib,dialnumber_0_number_ib,dialnumber_hash_number_ib,dialnumber_1_number_ib,dialnumber_2_number_ib,dialnumber_3_number_ib,dialnumber_4_number_ib,dialnumber_5_number_ib,dialnumber_6_number_ib,dialnumber_7_number_ib,dialnumber_8_number_ib,dialnumber_9_number_ib ImageView:round_contact_image_iv,contact_image_iv,start_video_iv,switch_video_Button,stop_send_video_Button LinearLayout:linearlayout_call_list,calling_layout,video_layout,local_video_layout,remote_video_layout ListView:call_top_lv TextView:call_state_tv,contact_name_tv,call_quality_tv View:dial_numbers_layout",
        "call_top_row ImageView:call_quality_iv TextView:call_top_status,call_top_duration,call_top_time,call_top_name",
        "+choose_language ListView:languages_lv",
        "codec_row CheckBox:codec_cb EditText:pt_et",
        "+codecs_layout Button:reset_button,codec_default,codec_wifi,codec_3g ListView:codecs_list TextView:codec_title",
        "contact_list_item Button:contact_list_row_call_btn ImageView:icon,xmpp_contact_iv,line_header_layout LinearLayout:contact_list_row_details_ll,text_header_layout,contact_layout,header_layout,contact_list_divider TextView:text,text_header",
        "+contact_list_stand_alone",
        "custom_notification ImageView:notification_iv TextView:notification_main_text,notification_subtext1,notification_subtext2",
        "custom_tab ImageView:tab_iv TextView:tab_tv",
        "custom_title_bar ImageView:title_bar_client_state_iv,hot_forwarding,title_bar_pele_switch,xmpp_icon,toolbar_title android.support.v7.widget.Toolbar:toolbar",
        "dialnumber Button:dialnumber_call_button_with_text EditText:dialnumber_number_et ImageButton:dialnumber_1_number_ib,dialnumber_2_number_ib,dialnumber_3_number_ib,dialnumber_4_number_ib,dialnumber_5_number_ib,dialnumber_6_number_ib,dialnumber_7_number_ib,dialnumber_8_number_ib,dialnumber_9_number_ib,dialnumber_asterix_number_ib,dialnumber_0_number_ib,dialnumber_hash_number_ib,dialnumber_add_contact_button ImageView:vocaview,add_contact_imageView,dialnumber_call_button,video_call_btn_left,video_call_btn,dialnumber_backbutton_down,dialnumber_backbutton_up,dialnumber_countrycodes_iv,banner_imageView,smart_dialer_iv LinearLayout:add_contact_linearLayout,call_layout,empty_left_btn_layout,contact_btn_layout,video_call_btn_layout_left,call_buttons_layout,video_call_btn_layout,back_btn_layout,empty_right_btn_layout,linearLayout_smartdialer_contact,add_contact_layout TextView:add_contact_tv,dialnumber_countrycodes_tv,smartdialer_contact_count_tv,smartdialer_contact_phone_start_tv,smartdialer_contact_name_tv View:smart_dialer_expend_layout,linearLayout_title,banner_layout,smart_dialer_layout",
        "+exit_screen Button:standby_Button,shutdown_Button,signout_Button",
        "+facebook_layout Button:facebook_refresh_btn,skip_btn com.facebook.login.widget.LoginButton:login_button",
        "facebook_row ImageView:contacts_list_ImageView_picture,xmpp_contact_iv LinearLayout:contact_layout,header_layout,contact_list_divider TextView:text,text_header",
        "+gvt_dialog Button:gvt_dialog_button_1,gvt_dialog_button_2 android.webkit.WebView:gvt_dialog_webView",
        "+gvt_new_user Button:gvt_new_user_create_new_user_button,gvt_phone_number_selection_continue_button",
        "+gvt_phone_number_selection Button:gvt_phone_number_selection_continue_button ListView:gvt_phone_number_selection_listview",
        "gvt_phone_number_selection_row TextView:gvt_phone_number_selection_row_textview",
        "+gvt_portal android.webkit.WebView:gvt_portal_webview",
        "+gvt_user_data_collection Button:gvt_user_data_collection_continue_button EditText:gvt_user_data_email,gvt_user_data_phone",
        "+help android.webkit.WebView:unique_help_tv",
        "+info_screen TextView:info_screen_title_tv,info_screen_message_tv",
        "language_row ImageView:language_checked TextView:language_title",
        "+main_tab FrameLayout:container android.support.v4.widget.DrawerLayout:drawer_layout",
        "mute_popup_selection Button:mute_button_confirm,mute_button_cancel RadioGroup:mute_radiogroup",
        "+network_settings LinearLayout:network_settings_content_sharing com.oblezo.android.pico.ui.ACSwitch:network_settings_automatic_cb,network_settings_selection_wifi_cb,network_settings_selection_3g_cb",
        "+paltel_country_selection EditText:contact_list_search_et ListView:country_selection_lv",
        "+paltel_login Button:login_btn",
        "+paltel_login_signup Button:signup_btn,resend_code EditText:signup_et TextView:signup_title_tv",
        "+paltel_login_user_pass Button:validate_btn CheckBox:uni_password_cb EditText:login_user_pass_user_et,login_user_pass_pass_et",
        "+paltel_login_validate Button:validate_btn EditText:novocom_number_et,paltel_number_et,mobile_number_et,paltel_email_et,mobile_pass_key_et LinearLayout:country_selection_layout,cell_provider_selection_layout,paltel_layout TextView:country_selection_tv,provider_selection_tv",
        "+paltel_welcome Button:continue_btn",
        "+peerless_login_user_password Button:continue_btn EditText:user_name_et,password_et",
        "+peerless_welcom Button:continue_btn TextView:peerless_text_tv,device_id_tv",
        "+pelephone_home_screen Button:pelephone_home_ok_button TextView:home_text1,home_text2",
        "+pelephone_in_screen Button:in_ok_button CheckBox:pelephone_in_cb TextView:info_1_tv,info_2_tv,info_0_tv,in_screen_color_text,pelephone_in_cb_tv,textView1",
        "+pelephone_join_screen Button:join_button",
        "+pelephone_login_signup Button:signup_btn,resend_code EditText:signup_et",
        "+pelephone_login_validate Button:validate_btn EditText:paltel_number_et LinearLayout:paltel_layout,country_selection_layout",
        "+pelephone_no_push_screen Button:no_push_button",
        "+pelephone_tc Button:pelephone_tc_btn TextView:pelephone_tc_text",
        "+pelephone_welcome Button:continue_btn TextView:textView1,textView2,textView3,textView4,textView51",
        "picostart_tab_layout android.support.design.widget.TabLayout:sliding_tabs android.support.v4.view.ViewPager:pager",
        "popup_message Button:popup_ok_button,popup_open_button TextView:commercial_popup_title,commercial_popup_message",
        "recentcalls Button:recents_filter_all,recents_filter_missed,recents_filter_recieved,recents_filter_placed,recentcalls_all_button ImageButton:recentcalls_incoming_sort_button,recentcalls_outgoing_sort_button,recentcalls_missed_sort_button LinearLayout:LinearLayout_recents_filter_background,no_list_layout ListView:recentcalls_listview TextView:no_list_text",
        "recentcalls_row ImageView:callIV,contact_image LinearLayout:call_button_IV TextView:number_tv,name_tv,time_tv,type_tv",
        "remote_incoming_call_layout Button:remote_call_buttons_accept,remote_call_buttons_decline,remote_call_buttons_accept_with_video",
        "ring_leader_contact_row TextView:name,extension,group_description",
        "+ringtone_layout Button:ringtone_add,ringtone_save ListView:ringtones_lv",
        "ringtone_row RadioButton:ringtone_rb",
        "+sbb_country_selection EditText:contact_list_search_et ListView:country_selection_lv",
        "+sbb_domain_selection Button:sbb_domain_selected_confirm_button ListView:sbb_domain_list_view",
        "sbb_domain_selection_row ImageView:sbb_country_selection_row_iv TextView:sbb_selection_row_textview",
        "+sbb_language_selection Button:sbb_language_selected_confirm_button ListView:sbb_language_list_view",
        "+sbb_login_signup Button:sbb_signup_confirm_button,sbb_signup_resend_button EditText:sbb_signup_input_et TextView:sbb_signup_info_value_tv",
        "+sbb_login_validate Button:sbb_login_confirm_button CheckBox:sbb_password_cb EditText:sbb_sbb_login_username_value_et,sbb_login_pass_value_et,sbb_login_phone_number_value_et",
        "+sbb_terms_and_conditions Button:sbb_tc_confirm_button android.webkit.WebView:sbb_tc_webView",
        "settings_layout_new ListView:settings_list",
        "settings_pelephone_row LinearLayout:pelephone_in_layout_color,LinearLayout_pelephone_in TextView:in_screen_color_text,in_screen_color_text_title,button_pelephone_in",
        "settings_popup_row LinearLayout:settings_button_layout2 TextView:settings_popup_title,settings_popup_subtitle",
        "simple_text_row TextView:simple_text_row_tv",
        "sms_compose_item ImageButton:remove_btn2 ImageView:contact_image TextView:name_tv,number_tv",
        "sms_layout Button:sms_compose_btn ImageView:iv_no_list ListView:sms_lv",
        "sms_row ImageView:contact_image TextView:message_name_tv,message_msg_tv,message_date_tv,message_unread_tv",
        "+splash",
        "start_fragment FrameLayout:frame_layout",
        "+support Button:support_send_email CheckBox:support_add_user_info_cb EditText:support_email,support_description LinearLayout:LinearLayout_user_info TextView:TextView_header",
        "+top_up_account Button:btn EditText:et TextView:balance",
        "+upc_about ImageView:gvt_new_user_logo_imageview TextView:upc_about_link,upc_about_app_name,upc_about_copyright",
        "upc_addresses_row_details TextView:phone_type_tv,phone_number_tv",
        "upc_call_details ListView:listView1",
        "upc_contact_details LinearLayout:phone_title_layout,address_title_layout,email_title_layout,phones_layout,emails_layout,addresses_layout",
        "+upc_country_selection Button:upc_country_select_next_button,upc_country_selected_back_button,upc_country_selected_confirm_button ImageView:upc_country_selected_picture_iv ListView:upc_select_your_country_lv TextView:upc_country_selected_name_tv View:linearLayout_stage1,linearLayout_stage2,linearLayout_stage3",
        "upc_country_selection_row",
        "upc_email_row_details ImageView:email_row_btn TextView:phone_type_tv,phone_number_tv",
        "upc_phone_row_details ImageView:phone_row_btn,video_call_btn,chat_btn LinearLayout:phone_row_video_layout,phone_row_chat_layout TextView:phone_type_tv,phone_number_tv",
        "+upclogin Button:upc_loginBtn EditText:upc_usernameET,upc_passwordET LinearLayout:upc_forgotPasswordLL,upc_createUpcAccountLL TextView:upc_create_account_tv,upc_forgot_password_tv com.oblezo.android.pico.ui.ACSwitch:upc_remember_me_switch",
        "+upclogin_embedded_browser android.webkit.WebView:webView1",
        "+upcwebdialog Button:upcdialog_btn1,upcdialog_btn2,upcdialog_btn3 LinearLayout:upcdialog_btn_separator,button_layout TextView:upcdialog_title,upcdialog_message View:linearLayout_title android.webkit.WebView:upcdialog_webView",
        "+vcard_layout Button:save_button LinearLayout:phones_ll,phone_seperator,emails_ll,email_seperator TextView:contact_name_et,phones_title_tv,emails_title_tv",
        "vcard_row TextView:type,value",
        "video_codec_row Button:button_up,button_down CheckBox:codec_enable_cb RadioGroup:resolution_group TextView:codec_name_text,codec_resolution_text",
        "+video_settings Button:save_reorder_button,reset_codecs_button CheckBox:enable_video_cb ListView:codecs_list",
        "viral_contact_list_item CheckBox:viral_checkbox ImageView:viral_contact_image,viral_app_image TextView:viral_mobile_number,viral_displayname",
        "+viral_distribution Button:viral_send_button,viral_cancel_button EditText:viral_contact_list_search_et ListView:viral_contact_list_lv",
        "voca_contact_row ImageView:icon TextView:name,number",
        "+voca_contacts_results ImageView:btn_end_result ListView:listView",
        "+voca_direct_your_call FrameLayout:contact_screen_v2_counter_framelayout ImageView:contact_screen_v2_counter_iv,btn_end,contact_image LinearLayout:skip_layout ListView:listView TextView:contact_screen_v2_counter_tv,switch_to_text,contact_name,phone_type,phone_number",
        "voca_direct_your_call_row TextView:type,number",
        "voca_start_fragment ImageView:dialview,main_button TextView:voca_upper_text,voca_lower_text",
        "+voice_dialing_settings_activity ListView:settings_voice_list",
        "xmpp_attahcing_screen Button:conversation_send_btn,cancle_button,play_button EditText:conversation_message_et ImageView:attached_image,audio_btn LinearLayout:image_layout,audio_layout,video_layout SeekBar:audio_seekbar,video_seekbar TextView:audio_duration,video_duration VideoView:VideoView",
        "xmpp_contacts_list EditText:contact_list_search_et LinearLayout:iv_no_list_layout,new_phone_chat_layout ListView:listView1 TextView:new_phone_chat_tv",
        "xmpp_conversation Button:conversation_send_btn EditText:conversation_message_et ImageView:conversation_send_btn_iv,conversation_send_camera_image_btn,attach_btn,recording_cancle,conversation_record_btn,audio_btn,audio_cancle LinearLayout:conversation_audio_layout ListView:conversation_listview SeekBar:audio_seekbar TextView:recording_tv,audio_duration_text",
        "xmpp_conversation_action_bar TextView:conversation_title,status_tv",
        "xmpp_conversation_incoming_row TextView:conversation_row_time_tv,conversation_row_message_tv,conversation_row_contact_name_tv",
        "xmpp_conversation_outgoing_row ImageView:recived_icon TextView:conversation_row_time_tv,conversation_row_message_tv,conversation_row_status",
        "xmpp_conversation_row_incoming ImageView:incoming_photo,attached_image,audio_play,vcard_image LinearLayout:layout_contact_image,layout_frame,layout_bobble,video_layout,layout_audio,layout_vcard,layout_details,content_layout ProgressBar:image_progressBar,video_progressBar RelativeLayout:relative_container TextView:conversation_row_contact_name_tv,message_time_tv,video_text,audio_duration,vcard_name,message_tv,caption_tv",
        "xmpp_conversation_row_outgoing ImageView:recived_icon,attached_image,audio_play,vcard_image LinearLayout:layout_frame,layout_bobble,video_layout,layout_audio,layout_vcard,layout_details,content_layout ProgressBar:image_progressBar,video_progressBar RelativeLayout:relative_container TextView:message_time_tv,video_text,audio_duration,vcard_name,message_tv,caption_tv",
        "xmpp_conversation_row_title TextView:notifing_text",
        "xmpp_create_room_action_bar LinearLayout:xmpp_create_btn_layout TextView:xmpp_create_title_tv,xmpp_create_subtitle_tv,xmpp_create_tv",
        "xmpp_group_name Button:save_button,cancle_button EditText:group_name_et",
        "xmpp_message_row ImageView:recived_icon,contact_image TextView:message_name_tv,message_msg_tv,message_date_tv,message_unread_tv",
        "xmpp_messages_list EditText:contact_list_search_et ImageView:iv_no_list ListView:messages_lv View:linearLayout_search,search_icon_layout android.support.design.widget.CoordinatorLayout:main_content android.support.design.widget.FloatingActionButton:message_float_btn",
        "xmpp_muc_contact_row ImageView:contacts_list_ImageView_picture TextView:text",
        "xmpp_muc_paticipants ImageView:edit_group_name_btn ListView:listView1 TextView:group_name_tv,group_date_tv View:title_layout",
        "xmpp_new_message Button:conversation_send_btn EditText:conversation_message_et ImageView:contact_list_iv ListView:contacts_listview android.support.design.widget.FloatingActionButton:message_float_btn com.oblezo.android.pico.ui.TagEditText:contact_list_search_et",
        "xmpp_new_message_row ImageView:contact_image TextView:message_name_tv,contacts_list_textview_status,phone_type_tv",
        "+xmpp_profile Button:my_status_save_btn,subscribes_btn,add_contact,notification_sound EditText:my_status_edit_status ImageButton:my_status_delete_btn ImageView:my_status_available_icon,my_status_away_icon,my_status_brb_icon,my_status_dnd_icon,my_status_invisible_icon,my_status_offline_icon LinearLayout:my_status_available_layout,my_status_offline_layout,my_status_away_layout,my_status_dnd_layout,my_status_brb_layout,my_status_invisible_layout",
        "+xmpp_subscription Button:subscriptions_skip_btn,subscriptions_reject_btn,subscriptions_accept_btn ImageButton:subscriptions_select_all_btn ListView:subscriptions_listview",
    };

    @Test
    public void everyLayoutInflatesWithTheViewsTheCodeLooksUp() throws Exception {
        // Layouts are inflated through a real AppCompatActivity so they get its theme. Design
        // library widgets such as TabLayout and FloatingActionButton throw when inflated without
        // an AppCompat theme.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Pins the row count, so a row dropped or duplicated by an edit fails here. Adding or
        // removing a layout row means updating this number too.
        assertEquals(120, LAYOUTS.length);
        String[] titleBar = null;
        for (String row : LAYOUTS) {
            // The trailing space matches only the row named exactly custom_title_bar. If that row
            // were missing, titleBar would stay null and the first "+" row would fail with a
            // NullPointerException in assertViews.
            if (row.startsWith("custom_title_bar ")) {
                titleBar = row.split(" ");
            }
        }
        for (String row : LAYOUTS) {
            // Rows are split on single spaces, so neither a type nor an id list may contain a
            // space. A row with only a name, such as "+splash", gives one part and checks only
            // that the layout inflates, plus the title bar if it is marked.
            String[] parts = row.split(" ");
            // Every "+" is dropped from the name, so no layout name may contain one.
            String name = parts[0].replace("+", "");
            // The layout id is read from R.layout by reflection, and a name with no such field
            // fails with NoSuchFieldException. The throwaway FrameLayout parent lets the root's
            // layout parameters resolve, and attachToRoot false makes inflate return the layout's
            // own root.
            View root = activity.getLayoutInflater().inflate(R.layout.class.getField(name).getInt(null),
                    new FrameLayout(activity), false);
            assertViews(root, name, parts);
            // The title bar's id groups are looked up in the screen's root, so each "+" layout
            // must itself contain those views. The title bar row's name in titleBar[0] is skipped
            // because assertViews starts at index 1.
            if (parts[0].startsWith("+")) {
                assertViews(root, name, titleBar);
            }
        }
    }

    /** parts[1..]: "Type:id,id", the type simple for android.widget (and View) or else full. */
    private static void assertViews(View root, String name, String[] parts) throws Exception {
        for (int i = 1; i < parts.length; i++) {
            // The type ends at the first ':', so every group needs one; without it indexOf returns
            // -1 and substring throws.
            String type = parts[i].substring(0, parts[i].indexOf(':'));
            // A dotted name is used as written. "View" maps to android.view.View and any other
            // simple name to android.widget. For example "Button" becomes android.widget.Button,
            // while "android.webkit.WebView" stays as it is. A misspelt type fails with
            // ClassNotFoundException.
            Class<?> cls = Class.forName(type.contains(".") ? type
                    : (type.equals("View") ? "android.view." : "android.widget.") + type);
            // The ids follow the "Type:" prefix. In "TextView:text,text_header" the list starts at
            // index 9 and splits into two ids.
            for (String id : parts[i].substring(type.length() + 1).split(",")) {
                // Each id must be a field of R.id, or getField throws. findViewById searches the
                // root and all of its descendants, so nested and included views count.
                View view = root.findViewById(R.id.class.getField(id).getInt(null));
                // The message names the layout and the id, so a missing view points straight at
                // its row.
                assertNotNull(name + "/" + id, view);
                // isInstance also accepts subclasses. This matters because the AppCompat inflater
                // puts its own subclasses, such as AppCompatButton for Button, in place of the
                // plain widgets. The message reports the class actually found.
                assertTrue(name + "/" + id + " is " + view.getClass().getName(), cls.isInstance(view));
            }
        }
    }

    @Test
    public void mediaIdsNameTheirResources() throws Exception {
        // These are the resources of the HostedBrandApp set in @Config, against which the fixed
        // ids of the other R classes are checked.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Each public nested class of the media R, such as its id or string class, is walked field
        // by field. Every field's value must resolve to a resource entry of the same name, which
        // shows the fixed number points at the intended resource in this app's table.
        for (Class<?> type : com.ixlator.android.media.R.class.getClasses()) {
            for (Field f : type.getFields()) {
                assertEquals(f.getName(), res.getResourceEntryName(f.getInt(null)));
            }
        }
        // Beyond matching names, this id must also resolve to the expected text.
        assertEquals("home", res.getString(com.ixlator.android.media.R.string.phone_type_name_home));
        // The app_name of downloadutilities must resolve to the same text as the app's own
        // app_name.
        assertEquals(res.getString(R.string.app_name),
                res.getString(com.ixlator.android.downloadutilities.R.string.app_name));
    }
}
