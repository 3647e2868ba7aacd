package no.torsadex.smartly;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
	public static final class attr {
		/** Custom button bar button style.
         
         <p>May be a reference to another resource, in the form
         "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>" or a theme
         attribute in the form
         "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
         */
        public static final int buttonBarButtonStyle=0x7f010001;
		/** Custom button bar style.
         
         <p>May be a reference to another resource, in the form
         "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>" or a theme
         attribute in the form
         "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
         */
        public static final int buttonBarStyle=0x7f010000;
	}
	public static final class color {
		public static final int almost_transparent_blue=0x7f060000;
		public static final int almost_transparent_red=0x7f060001;
		public static final int black=0x7f060002;
		public static final int black_overlay=0x7f060003;
		public static final int blue=0x7f060004;
		public static final int color_buttontext=0x7f060019;
		public static final int gray=0x7f060005;
		public static final int green=0x7f060006;
		public static final int grey_warm=0x7f060007;
		public static final int homecontrol_blue=0x7f060008;
		public static final int homecontrol_buttonborder=0x7f060009;
		public static final int homecontrol_edittextborder=0x7f06000a;
		public static final int hyperlink=0x7f06000b;
		public static final int page_temp_background=0x7f06000c;
		public static final int panel_temp_background=0x7f06000d;
		public static final int red=0x7f06000e;
		public static final int smartly_background_grey=0x7f06000f;
		public static final int smartly_extradark_grey=0x7f060010;
		public static final int smartly_green=0x7f060011;
		public static final int smartly_inactive_grey=0x7f060012;
		public static final int smartly_overlay_grey=0x7f060013;
		public static final int smartly_text=0x7f060014;
		public static final int transparent=0x7f060015;
		public static final int transparent_blue=0x7f060016;
		public static final int white=0x7f060017;
		public static final int white_blue=0x7f060018;
	}
	public static final class dimen {
		public static final int alert_body_size=0x7f070000;
		public static final int alert_title_size=0x7f070001;
        /**
         * Height of buttons on HomeControl screens
         */
        public static final int homecontrol_buttonheight=0x7f070002;
        /**
         * Padding used on text fields (inside of it)
         */
        public static final int homecontrol_textpadding=0x7f070003;
        /**
         * Margin used for dialogs, outer horizontal distance
         */
        public static final int horizontal_dialog_margin=0x7f070004;
        /**
         * Horizontal margin used for the window
         */
        public static final int horizontal_window_margin=0x7f070005;
        public static final int large_fontsize=0x7f070006;
        /**
         * Spacing between lines
         */
        public static final int line_spacing=0x7f070007;
        public static final int medium_fontsize=0x7f070008;
        /**
         * Padding to use around orientation selection checkboxes (portrait/landscape)
         */
        public static final int orientation_checkbox_padding=0x7f070009;
        public static final int paragraph_spacing=0x7f07000a;
        public static final int small_fontsize=0x7f07000b;
        public static final int textfield_padding=0x7f07000c;
        /**
         * Margin used for dialogs, outer vertical distance
         */
        public static final int vertical_dialog_margin=0x7f07000d;
        /**
         * Vertical spacing between elements in dialogs
         */
        public static final int vertical_dialog_spacing=0x7f07000e;
        /**
         * Vertical spacing between elements
         */
        public static final int vertical_spacing=0x7f07000f;
	}
	public static final class drawable {
		public static final int answer_button=0x7f020000;
		public static final int back=0x7f020001;
		public static final int bck320x480_dark=0x7f020002;
		public static final int bck320x480_lightgrey_simple=0x7f020003;
		public static final int button_green=0x7f020004;
		public static final int button_red=0x7f020005;
		public static final int button_roundrect=0x7f020006;
		public static final int button_selected=0x7f020007;
		public static final int button_unselected=0x7f020008;
		public static final int edt_background=0x7f020009;
		public static final int forbidden_red=0x7f02000a;
		public static final int forward=0x7f02000b;
		public static final int hc_white=0x7f02000c;
		public static final int heatscene_knob_selected=0x7f02000d;
		public static final int heatscene_knob_unselected=0x7f02000e;
		public static final int help=0x7f02000f;
		public static final int icon=0x7f020010;
		public static final int info=0x7f020011;
		public static final int list_background=0x7f020012;
		public static final int list_item_simpletext=0x7f020013;
		public static final int list_selector=0x7f020014;
		public static final int message_background=0x7f020015;
		public static final int next=0x7f020016;
		public static final int play=0x7f020017;
		public static final int previous=0x7f020018;
		public static final int reject_button=0x7f020019;
		public static final int roundedrect_edittext=0x7f02001a;
		public static final int roundedrect_selected=0x7f02001b;
		public static final int roundedrect_unselected=0x7f02001c;
		public static final int selector_selected=0x7f02001d;
		public static final int selector_unselected=0x7f02001e;
		public static final int selectorbg_blue=0x7f02001f;
		public static final int torsadex_background=0x7f020020;
		public static final int torsadex_logo=0x7f020021;
		public static final int torsadex_logo_white_large=0x7f020022;
		public static final int torsadex_logo_white_mid=0x7f020023;
		public static final int torsadex_logo_whitesmall=0x7f020024;
		public static final int sip_status_grey=0x7f020025;
		public static final int sip_status_normal=0x7f020026;
		public static final int smartly_logo=0x7f020027;
		public static final int smartly_selector=0x7f020028;
		public static final int styled_button=0x7f020029;
		public static final int tablet_l=0x7f02002a;
		public static final int tablet_p=0x7f02002b;
	}
	public static final class id {
		public static final int btn_demo=0x7f0a0005;
		public static final int btn_download=0x7f0a0009;
		public static final int btn_goto_demo=0x7f0a0004;
		public static final int btn_goto_gwsearch=0x7f0a0046;
		public static final int btn_goto_login=0x7f0a0045;
		public static final int btn_live_demo=0x7f0a0015;
		public static final int btn_login=0x7f0a0012;
		public static final int btn_logout=0x7f0a0036;
		public static final int btn_restart_udpscan=0x7f0a000b;
		public static final int btn_settings=0x7f0a0035;
		public static final int btn_sip_mute=0x7f0a0041;
		public static final int btn_sip_mute_ringer=0x7f0a0043;
		public static final int btn_sip_pickup=0x7f0a003e;
		public static final int btn_sip_reject=0x7f0a0040;
		public static final int btn_sip_unlock=0x7f0a003f;
		public static final int cancelButton=0x7f0a0029;
		public static final int container_goto_demo=0x7f0a0003;
		public static final int currentuser_email=0x7f0a004b;
		public static final int currentuser_name=0x7f0a004a;
		public static final int currentuser_phone=0x7f0a004c;
		public static final int datePicker=0x7f0a0001;
		public static final int edt_device_name=0x7f0a001b;
		public static final int edt_password=0x7f0a0010;
		public static final int edt_server=0x7f0a0011;
		public static final int edt_sip_account=0x7f0a0016;
		public static final int edt_sip_domain=0x7f0a0018;
		public static final int edt_sip_passwd=0x7f0a0017;
		public static final int edt_sip_proxy=0x7f0a0019;
		public static final int edt_site=0x7f0a001a;
		public static final int edt_username=0x7f0a000f;
		public static final int fragmentContainer=0x7f0a003a;
		public static final int fragment_gwsearch=0x7f0a000c;
		public static final int gwsearch_ip=0x7f0a000e;
		public static final int gwsearch_serial=0x7f0a000d;
		public static final int incoming_caller_number=0x7f0a003c;
		public static final int infoButton=0x7f0a002c;
		public static final int ivw_smartlylogo=0x7f0a0007;
		public static final int linearLayout=0x7f0a0006;
		public static final int list_controllers=0x7f0a0049;
		public static final int lvw_guiList=0x7f0a0008;
		public static final int lvw_projectList=0x7f0a002d;
		public static final int mainView=0x7f0a0038;
		public static final int numpad_0=0x7f0a001c;
		public static final int numpad_1=0x7f0a001d;
		public static final int numpad_2=0x7f0a001e;
		public static final int numpad_3=0x7f0a001f;
		public static final int numpad_4=0x7f0a0020;
		public static final int numpad_5=0x7f0a0021;
		public static final int numpad_6=0x7f0a0022;
		public static final int numpad_7=0x7f0a0023;
		public static final int numpad_8=0x7f0a0024;
		public static final int numpad_9=0x7f0a0025;
		public static final int numpad_del=0x7f0a0026;
		public static final int numpad_hide_pwd=0x7f0a0028;
		public static final int numpad_ok=0x7f0a0027;
		public static final int orientation_landscape=0x7f0a0031;
		public static final int orientation_portrait=0x7f0a0030;
		public static final int orientationselection_container=0x7f0a002e;
		public static final int pin_subtitle=0x7f0a002b;
		public static final int pin_textfield=0x7f0a002a;
		public static final int progressBar=0x7f0a004f;
		public static final int progressLabel=0x7f0a0050;
		public static final int progress_container=0x7f0a0047;
		public static final int results_container=0x7f0a0048;
		public static final int select_orientation=0x7f0a002f;
		public static final int server_version=0x7f0a004d;
		public static final int simple_row_layout=0x7f0a0051;
		public static final int sip_button_container=0x7f0a0039;
		public static final int sip_call_info_container=0x7f0a003b;
		public static final int sip_call_status=0x7f0a003d;
		public static final int timePicker=0x7f0a0002;
		public static final int topLayout=0x7f0a0037;
		public static final int ttv_connectionStatus=0x7f0a0000;
		public static final int ttv_email=0x7f0a0034;
		public static final int ttv_forgottenpassword=0x7f0a0013;
		public static final int ttv_forgottenusername=0x7f0a0014;
		public static final int ttv_listtextview=0x7f0a004e;
		public static final int ttv_loggedinas=0x7f0a0032;
		public static final int ttv_username=0x7f0a0033;
		public static final int ttv_version=0x7f0a000a;
		public static final int txt_sip_reject=0x7f0a0042;
		public static final int vendor_logo=0x7f0a0044;
	}
	public static final class layout {
		public static final int layout_connectionstatus=0x7f030000;
		public static final int layout_datetimepicker=0x7f030001;
		public static final int layout_demoactivity=0x7f030002;
		public static final int layout_gui_selection_linear=0x7f030003;
		public static final int layout_gwsearch=0x7f030004;
		public static final int layout_gwsearchresult=0x7f030005;
		public static final int layout_login=0x7f030006;
		public static final int layout_move_project=0x7f030007;
		public static final int layout_pin_panel=0x7f030008;
		public static final int layout_project_selection_linear=0x7f030009;
		public static final int layout_sipcall=0x7f03000a;
		public static final int layout_start=0x7f03000b;
		public static final int layout_udpscan=0x7f03000c;
		public static final int layout_user_info=0x7f03000d;
		public static final int list_item_simpletext=0x7f03000e;
		public static final int progress_toast=0x7f03000f;
	}
	public static final class plurals {
		public static final int import_projects_found=0x7f080000;
	}
	public static final class raw {
		public static final int doorbell=0x7f040000;
	}
	public static final class string {
		public static final int IsNowLoggedIn=0x7f050001;
		public static final int OK=0x7f050002;
		public static final int alarm_progress_arming=0x7f050003;
		public static final int alarm_progress_disarming=0x7f050004;
		public static final int alarm_progress_timeout=0x7f050005;
		public static final int alarm_progress_updating=0x7f050006;
		public static final int alarm_status_armed=0x7f050007;
		public static final int alarm_status_disarmed=0x7f050008;
		public static final int alarm_status_invalid_pin=0x7f050009;
		public static final int alarm_status_partial=0x7f05000a;
		public static final int alarm_status_unknown=0x7f05000b;
		public static final int app_name=0x7f05000c;
		public static final int cancel=0x7f05000d;
		public static final int checking_changes_in_projects=0x7f05000e;
		public static final int com_crashlytics_android_build_id=0x7f050000;
		public static final int connecting=0x7f05000f;
		public static final int connection_restarting=0x7f050010;
		public static final int connection_timeout=0x7f050011;
		public static final int contact_support=0x7f050012;
		public static final int controller_connected=0x7f050013;
		public static final int controller_connected_locally=0x7f050014;
		public static final int controller_connected_remotely=0x7f050015;
		public static final int controller_could_not_connect=0x7f050016;
		public static final int controller_disconnected=0x7f050017;
		public static final int controller_invalidated=0x7f050018;
		public static final int could_not_open_project=0x7f050019;
		public static final int delete=0x7f05001a;
		public static final int demo_button=0x7f05001b;
		public static final int demo_load_failed=0x7f05001c;
		public static final int demo_loading_projects=0x7f05001d;
		public static final int demo_server=0x7f05001e;
		public static final int do_you_want_to_reconnect=0x7f05001f;
		public static final int download=0x7f050020;
		public static final int downloading_file=0x7f050021;
		public static final int downloading_files=0x7f050022;
		public static final int downloading_necessary_file=0x7f050023;
		public static final int downloading_necessary_files=0x7f050024;
		public static final int enter_pin=0x7f050025;
		public static final int erroneous_project=0x7f050026;
		public static final int error_missing_password=0x7f050027;
		public static final int error_missing_server=0x7f050028;
		public static final int error_missing_username=0x7f050029;
		public static final int for_alarm=0x7f05002a;
		public static final int forgottenpassword=0x7f05002b;
		public static final int forgottenusername=0x7f05002c;
		public static final int fr=0x7f05002d;
		public static final int hc_find_gateway=0x7f05002e;
		public static final int hc_gateway_found=0x7f05002f;
		public static final int hc_scanning_for_gateways=0x7f050030;
		public static final int hide_password=0x7f050031;
		public static final int hosting_expired=0x7f050032;
		public static final int hosting_expires_in_x=0x7f050033;
		public static final int hosting_order=0x7f050034;
		public static final int hosting_status=0x7f050035;
		public static final int import_dont_ask_again=0x7f050036;
		public static final int import_error=0x7f050037;
		public static final int import_select_to_move=0x7f050038;
		public static final int import_title=0x7f050039;
		public static final int local=0x7f05003a;
		public static final int loggedinas=0x7f05003b;
		public static final int logging_in=0x7f05003c;
		public static final int login=0x7f05003d;
		public static final int login_failure=0x7f05003e;
		public static final int loginerror=0x7f05003f;
		public static final int logoreplacement=0x7f050040;
		public static final int logout=0x7f050041;
		public static final int lyse_issues=0x7f050042;
		public static final int message_message_from=0x7f050043;
		public static final int message_reminder=0x7f050044;
		public static final int message_reminder_at_x=0x7f050045;
		public static final int message_reminder_body=0x7f050046;
		public static final int message_reminder_description_placeholder=0x7f050047;
		public static final int message_reminder_in_one=0x7f050048;
		public static final int message_reminder_in_x=0x7f050049;
		public static final int message_reminder_now=0x7f05004a;
		public static final int mo=0x7f05004b;
		public static final int need_local_connection=0x7f05004c;
		public static final int no_date_set=0x7f05004d;
		public static final int no_gui_found=0x7f05004e;
		public static final int no_server_connection=0x7f05004f;
		public static final int noconnection=0x7f050050;
		public static final int old_user_body=0x7f050051;
		public static final int old_user_title=0x7f050052;
		public static final int one_day=0x7f050053;
		public static final int orientation_landscape=0x7f050054;
		public static final int orientation_portrait=0x7f050055;
		public static final int password=0x7f050056;
		public static final int pick_date=0x7f050057;
		public static final int pick_time=0x7f050058;
		public static final int pin_attempts_exceeded=0x7f050059;
		public static final int project_x_file_download_failed=0x7f05005a;
		public static final int project_x_unavailable=0x7f05005b;
		public static final int retry=0x7f05005c;
		public static final int sa=0x7f05005d;
		public static final int select_orientation=0x7f05005e;
		public static final int select_project=0x7f05005f;
		public static final int torsadex_beta_finished_body=0x7f050060;
		public static final int torsadex_beta_finished_title=0x7f050061;
		public static final int sensiologo=0x7f050062;
		public static final int server=0x7f050063;
		public static final int service_name=0x7f050064;
		public static final int settings=0x7f050065;
		public static final int show_password=0x7f050066;
		public static final int sign_in=0x7f050067;
		public static final int signup=0x7f050068;
		public static final int sip_account=0x7f050069;
		public static final int sip_body_not_registered=0x7f05006a;
		public static final int sip_body_unable_to_call=0x7f05006b;
		public static final int sip_call_ended=0x7f05006c;
		public static final int sip_domain=0x7f05006d;
		public static final int sip_domain_desc=0x7f05006e;
		public static final int sip_ec_calibration=0x7f05006f;
		public static final int sip_end_call=0x7f050070;
		public static final int sip_enter_user_pass=0x7f050071;
		public static final int sip_incoming_call=0x7f050072;
		public static final int sip_mute=0x7f050073;
		public static final int sip_outgoing_call=0x7f050074;
		public static final int sip_passwd=0x7f050075;
		public static final int sip_pickup=0x7f050076;
		public static final int sip_proxy=0x7f050077;
		public static final int sip_proxy_desc=0x7f050078;
		public static final int sip_reject=0x7f050079;
		public static final int sip_title_unable_to_call=0x7f05007a;
		public static final int sip_unknown_number=0x7f05007b;
		public static final int sip_unlock=0x7f05007c;
		public static final int smartlylogo=0x7f05007d;
		public static final int su=0x7f05007e;
		public static final int subscription_url=0x7f05007f;
		public static final int teststring=0x7f050080;
		public static final int th=0x7f050081;
		public static final int to_unlock_door=0x7f050082;
		public static final int tu=0x7f050083;
		public static final int typeserverhere=0x7f050084;
		public static final int unity_server=0x7f050085;
		public static final int updating_userdata=0x7f050086;
		public static final int url_forgot_password=0x7f050087;
		public static final int url_forgot_username=0x7f050088;
		public static final int user_info=0x7f050089;
		public static final int userinfo_email=0x7f05008a;
		public static final int userinfo_name=0x7f05008b;
		public static final int userinfo_phone=0x7f05008c;
		public static final int userinfo_serverversion=0x7f05008d;
		public static final int username=0x7f05008e;
		public static final int verifying_credentials=0x7f05008f;
		public static final int waiting=0x7f050090;
		public static final int we=0x7f050091;
		public static final int weatherpage_time=0x7f050092;
		public static final int website=0x7f050093;
		public static final int x_days=0x7f050094;
	}
	public static final class style {
		/** 
        Base application theme.
     */
        public static final int AppBaseTheme=0x7f090000;
		/** 
        Application theme.
     */
        public static final int AppTheme=0x7f090001;
		/** 
             Theme for the GUI list.
           */
        public static final int AppTheme_Gui=0x7f090002;
		/** 
             Theme for the login screen.
           */
        public static final int AppTheme_LoginScreen=0x7f090003;
		/** 
        Button bar style.
     */
        public static final int ButtonBar=0x7f090004;
		/** 
        Button bar button style.
     */
        public static final int ButtonBarButton=0x7f090005;
		public static final int PinDialog=0x7f090006;
	}
	public static final class styleable {
		/** Extended values you can apply to the button bar style. 
         Attributes that can be used with a ButtonBarContainerTheme.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ButtonBarContainerTheme_buttonBarButtonStyle no.torsadex.smartly:buttonBarButtonStyle}</code></td><td>Custom button bar button style.</td></tr>
           <tr><td><code>{@link #ButtonBarContainerTheme_buttonBarStyle no.torsadex.smartly:buttonBarStyle}</code></td><td>Custom button bar style.</td></tr>
           </table>
           @see #ButtonBarContainerTheme_buttonBarButtonStyle
           @see #ButtonBarContainerTheme_buttonBarStyle
         */
        public static final int[] ButtonBarContainerTheme={
			0x7f010000, 0x7f010001
		};
		/**
		  <p>This symbol is the offset where the {@link no.torsadex.smartly.R.attr#buttonBarButtonStyle}
		  attribute's value can be found in the {@link #ButtonBarContainerTheme} array.


		  <p>May be a reference to another resource, in the form
		  "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>" or a theme
		  attribute in the form
		  "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
		  @attr name no.torsadex.smartly:buttonBarButtonStyle
		  
		*/
		public static final int ButtonBarContainerTheme_buttonBarButtonStyle=1;
		/**
		  <p>This symbol is the offset where the {@link no.torsadex.smartly.R.attr#buttonBarStyle}
		  attribute's value can be found in the {@link #ButtonBarContainerTheme} array.


		  <p>May be a reference to another resource, in the form
		  "<code>@[+][<i>package</i>:]<i>type</i>:<i>name</i></code>" or a theme
		  attribute in the form
		  "<code>?[<i>package</i>:][<i>type</i>:]<i>name</i></code>".
		  @attr name no.torsadex.smartly:buttonBarStyle
		  
		*/
		public static final int ButtonBarContainerTheme_buttonBarStyle=0;
	}
}
