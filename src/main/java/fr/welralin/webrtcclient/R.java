package fr.welralin.webrtcclient;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int aspectRatio = 2130968628;
        public static final int calendarHeaderLayout = 2130968698;
        public static final int calendarItemLayout = 2130968699;
        public static final int calendarLayout = 2130968700;
        public static final int cancelText = 2130968701;
        public static final int defaultSelection = 2130968844;
        public static final int editorDialogHideWindowTitle = 2130968877;
        public static final int editorDialogTheme = 2130968878;
        public static final int editorDialogTitle = 2130968879;
        public static final int emptyText = 2130968883;
        public static final int entries = 2130968894;
        public static final int entryValues = 2130968895;
        public static final int iconSrc = 2130968993;
        public static final int imageChooserTitle = 2130969000;
        public static final int imageChooserToolTip = 2130969001;
        public static final int listitemhighlightdrawable = 2130969141;
        public static final int listitemhighlighttextcolor = 2130969142;
        public static final int listitemlayout = 2130969143;
        public static final int listitemlayout23 = 2130969144;
        public static final int loadText = 2130969145;
        public static final int max = 2130969176;
        public static final int maxLabel = 2130969183;
        public static final int min = 2130969190;
        public static final int minLabel = 2130969193;
        public static final int minScale = 2130969194;
        public static final int minSelection = 2130969195;
        public static final int minSelection1Text = 2130969196;
        public static final int minSelectionText = 2130969197;
        public static final int overlayImage = 2130969247;
        public static final int prefix = 2130969280;
        public static final int radioSharedKey = 2130969291;
        public static final int radioValue = 2130969292;
        public static final int savePrefs = 2130969308;
        public static final int saveSlots = 2130969309;
        public static final int saveText = 2130969310;
        public static final int separator = 2130969322;
        public static final int widgetlayout = 2130969521;
        public static final int widgetlayout23 = 2130969522;
    }

    public static final class color {
        private color() {
        }

        public static final int calendarview_dialog_blue = 2131099700;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int dialog_image_editor_margin_bottom = 2131165349;
        public static final int dialog_image_editor_margin_left = 2131165350;
        public static final int dialog_image_editor_margin_right = 2131165351;
        public static final int dialog_image_editor_margin_top = 2131165352;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int calendarview_header_background = 2131230876;
        public static final int color_picker_frame = 2131230877;
        public static final int color_picker_hues = 2131230878;
        public static final int color_picker_saturation = 2131230879;
        public static final int color_picker_saturation_bg = 2131230880;
        public static final int color_picker_thumb = 2131230881;
        public static final int color_picker_value = 2131230882;
        public static final int crop_frame = 2131230883;
        public static final int enginefont = 2131230890;
        public static final int fifty_percent_black = 2131230960;
        public static final int help = 2131230967;
        public static final int listpreferencewithicon_listitem_highlight = 2131230990;
        public static final int preferencecolor_swatch = 2131231040;
        public static final int rotate_ccw = 2131231065;
        public static final int rotate_cw = 2131231066;
        public static final int twentyfive_percent_black = 2131231128;
        public static final int white_dot = 2131231130;
    }

    public static final class id {
        private id() {
        }

        public static final int ButtonLayoutBottom = 2131296259;
        public static final int LinearLayout01 = 2131296262;
        public static final int SliderBar = 2131296270;
        public static final int SliderLabelCenter = 2131296271;
        public static final int SliderLabelLeft = 2131296272;
        public static final int SliderLabelRight = 2131296273;
        public static final int TextView01 = 2131296276;
        public static final int TextView02 = 2131296277;
        public static final int TextView03 = 2131296278;
        public static final int TextView04 = 2131296279;
        public static final int TextView06 = 2131296280;
        public static final int alpha = 2131296354;
        public static final int baseappwidget_configurationactivity_cancel_button = 2131296366;
        public static final int baseappwidget_configurationactivity_ok_button = 2131296367;
        public static final int button_1 = 2131296375;
        public static final int button_2 = 2131296376;
        public static final int button_3 = 2131296377;
        public static final int button_4 = 2131296378;
        public static final int button_5 = 2131296379;
        public static final int button_close = 2131296380;
        public static final int button_otherproducts = 2131296381;
        public static final int button_settings = 2131296382;
        public static final int button_takeme = 2131296383;
        public static final int button_upgrade = 2131296384;
        public static final int button_web = 2131296385;
        public static final int buttons_linearlayout = 2131296386;
        public static final int calendarview_date = 2131296387;
        public static final int calendarview_next = 2131296388;
        public static final int calendarview_previous = 2131296389;
        public static final int calendarview_title = 2131296390;
        public static final int dialog_image_editor_cancel = 2131296457;
        public static final int dialog_image_editor_help = 2131296458;
        public static final int dialog_image_editor_image_layout = 2131296459;
        public static final int dialog_image_editor_ok = 2131296460;
        public static final int dialog_image_editor_reset = 2131296461;
        public static final int dialog_image_editor_rotate_ccw = 2131296462;
        public static final int dialog_image_editor_rotate_cw = 2131296463;
        public static final int gamesurfaceview = 2131296511;
        public static final int horizlayout = 2131296525;
        public static final int horizlayout2 = 2131296526;
        public static final int horizlayout3 = 2131296527;
        public static final int howto_description = 2131296528;
        public static final int howto_landscape_column1 = 2131296529;
        public static final int howto_landscape_column2 = 2131296530;
        public static final int howto_landscape_columncontainer = 2131296531;
        public static final int howto_linearlayout = 2131296532;
        public static final int hue = 2131296533;
        public static final int label_main = 2131296572;
        public static final int label_summary = 2131296573;
        public static final int listpreference_icon = 2131296591;
        public static final int listpreferencewithicon_listitem_icon = 2131296592;
        public static final int listpreferencewithicon_listitem_text = 2131296593;
        public static final int main_summary_layout = 2131296605;
        public static final int preferencecheckboxlistwithicon_listitem_icon = 2131296690;
        public static final int preview = 2131296691;
        public static final int radio_button = 2131296695;
        public static final int ringtone_done_btn = 2131296703;
        public static final int ringtone_install_btn = 2131296704;
        public static final int ringtone_preview_btn = 2131296705;
        public static final int saturation = 2131296708;
        public static final int swatch = 2131296781;
        public static final int upsell_bullet1 = 2131296848;
        public static final int upsell_bullet2 = 2131296849;
        public static final int upsell_bullet3 = 2131296850;
        public static final int upsell_bullet4 = 2131296851;
        public static final int upsell_bullet5 = 2131296852;
        public static final int upsell_desc = 2131296853;
        public static final int upsell_header = 2131296854;
        public static final int upsell_title = 2131296855;
        public static final int value = 2131296857;
        public static final int widget_frame = 2131296864;
    }

    public static final class integer {
        private integer() {
        }

        public static final int orientation_landscape_auto = 2131361819;
        public static final int orientation_portrait_auto = 2131361820;
    }

    public static final class layout {
        private layout() {
        }

        public static final int baseappwidget_configurationactivity = 2131492893;
        public static final int calendarview_calendar = 2131492895;
        public static final int calendarview_header = 2131492896;
        public static final int calendarview_item = 2131492897;
        public static final int color_picker = 2131492905;
        public static final int dialog_image_editor = 2131492930;
        public static final int howto = 2131492952;
        public static final int howto_landscape = 2131492953;
        public static final int howto_nook = 2131492954;
        public static final int howto_nosupport = 2131492955;
        public static final int listpreferencewithicon_listitem = 2131492963;
        public static final int listpreferencewithicon_listitem_23 = 2131492964;
        public static final int listpreferencewithicon_widget = 2131492965;
        public static final int listpreferencewithicon_widget_23 = 2131492966;
        public static final int preference_radio_widget = 2131493030;
        public static final int preferencecheckboxlistwithicon_listitem = 2131493031;
        public static final int preferencecheckboxlistwithicon_listitem_23 = 2131493032;
        public static final int preferencecolor_layout = 2131493033;
        public static final int preferencecolor_layout23 = 2131493034;
        public static final int preferencecolor_widget = 2131493035;
        public static final int preferencecolor_widget_23 = 2131493036;
        public static final int ringtone_preview_dialog = 2131493037;
        public static final int testactivitylayout = 2131493052;
        public static final int upsell = 2131493058;
        public static final int upsell_landscape = 2131493059;
        public static final int value_slider = 2131493060;
    }

    public static final class raw {
        private raw() {
        }

        public static final int animblended_vs = 2131755008;
        public static final int curvedpath_ps = 2131755010;
        public static final int curvedpath_vs = 2131755011;
        public static final int default_ps = 2131755012;
        public static final int depth_ps = 2131755013;
        public static final int depth_vs = 2131755014;
        public static final int detail_ps = 2131755015;
        public static final int detail_vs = 2131755016;
        public static final int enginefont = 2131755017;
        public static final int hardwarecamera_ps = 2131755018;
        public static final int hardwarecamera_vs = 2131755019;
        public static final int mesh_axis = 2131755020;
        public static final int mesh_character = 2131755021;
        public static final int mix_ps = 2131755022;
        public static final int particle_attr_lines_vs = 2131755023;
        public static final int particle_attr_ps = 2131755024;
        public static final int particle_attr_vs = 2131755025;
        public static final int particle_basic_ps = 2131755026;
        public static final int particle_basic_vs = 2131755027;
        public static final int plane_16x16 = 2131755028;
        public static final int plane_2x2 = 2131755029;
        public static final int plane_rendertarget = 2131755030;
        public static final int points_ps = 2131755031;
        public static final int points_vs = 2131755032;
        public static final int post_blur_3_ps = 2131755033;
        public static final int post_blur_3_vs = 2131755034;
        public static final int post_blur_5_ps = 2131755035;
        public static final int post_blur_5_vs = 2131755036;
        public static final int post_blur_7_ps = 2131755037;
        public static final int post_blur_7_vs = 2131755038;
        public static final int post_blurpass_vs = 2131755039;
        public static final int post_pass_vs = 2131755040;
        public static final int post_rays_radial_vs = 2131755041;
        public static final int post_rays_rgba_ps = 2131755042;
        public static final int scroll_vs = 2131755043;
        public static final int simple_ps = 2131755045;
        public static final int simple_vs = 2131755046;
        public static final int skin_vsi = 2131755047;
        public static final int skinned_vs = 2131755048;
        public static final int tint_ps = 2131755049;
        public static final int typewriter_alpha_ps = 2131755050;
        public static final int typewriter_ps = 2131755051;
        public static final int typewriter_vs = 2131755052;
    }

    public static final class string {
        private string() {
        }

        public static final int build_date = 2131820581;
        public static final int build_info = 2131820582;
        public static final int build_revision = 2131820583;
        public static final int calendarview_day_format = 2131820584;
        public static final int calendarview_month_next = 2131820585;
        public static final int calendarview_month_previous = 2131820586;
        public static final int calendarview_title_format = 2131820587;
        public static final int color_a = 2131820601;
        public static final int color_dialog_title = 2131820602;
        public static final int color_h = 2131820603;
        public static final int color_s = 2131820604;
        public static final int color_v = 2131820605;
        public static final int creating_shortcuts_error = 2131820614;
        public static final int creating_shortcuts_message = 2131820615;
        public static final int dialog_image_editor_help = 2131820617;
        public static final int dialog_image_editor_help_content = 2131820618;
        public static final int dialog_image_editor_reset = 2131820619;
        public static final int dialog_image_editor_rotate_ccw = 2131820620;
        public static final int dialog_image_editor_rotate_cw = 2131820621;
        public static final int dialog_image_editor_system_chooser_title = 2131820622;
        public static final int dialog_image_editor_title = 2131820623;
        public static final int dialog_saveload_cancel = 2131820627;
        public static final int dialog_saveload_empty = 2131820628;
        public static final int dialog_saveload_load = 2131820629;
        public static final int dialog_saveload_save = 2131820630;
        public static final int dialog_saveload_title = 2131820631;
        public static final int howto_close = 2131820655;
        public static final int howto_getdonation = 2131820656;
        public static final int howto_namedefault = 2131820657;
        public static final int howto_nook_close = 2131820658;
        public static final int howto_nook_description = 2131820659;
        public static final int howto_nook_how1 = 2131820660;
        public static final int howto_nook_how2 = 2131820661;
        public static final int howto_nook_how3 = 2131820662;
        public static final int howto_nook_settings = 2131820663;
        public static final int howto_nook_takeme = 2131820664;
        public static final int howto_nook_title = 2131820665;
        public static final int howto_nosupport = 2131820666;
        public static final int howto_nosupport_title = 2131820667;
        public static final int howto_otherproducts = 2131820668;
        public static final int howto_setforme = 2131820669;
        public static final int howto_takeme = 2131820670;
        public static final int howto_text1 = 2131820671;
        public static final int howto_text1_paid = 2131820672;
        public static final int howto_text2 = 2131820673;
        public static final int howto_text3 = 2131820674;
        public static final int howto_text4 = 2131820675;
        public static final int howto_title = 2131820676;
        public static final int howto_toast1 = 2131820677;
        public static final int howto_toast2 = 2131820678;
        public static final int loading_dialog_message = 2131820729;
        public static final int preference_checkboxlist_min_length = 2131820801;
        public static final int preference_checkboxlist_min_length_1 = 2131820802;
        public static final int rate_enjoy = 2131820803;
        public static final int rate_no = 2131820804;
        public static final int rate_remind = 2131820805;
        public static final int rate_support = 2131820806;
        public static final int ringtone_default_artist = 2131820807;
        public static final int ringtone_default_set_error_message = 2131820808;
        public static final int ringtone_done = 2131820809;
        public static final int ringtone_install = 2131820810;
        public static final int ringtone_preview = 2131820811;
        public static final int ringtone_stop = 2131820812;
        public static final int shortcut_links = 2131820815;
        public static final int shortcut_otherproducts = 2131820816;
        public static final int shortcut_otherproducts_desc = 2131820817;
        public static final int shortcut_review = 2131820818;
        public static final int shortcut_review_desc = 2131820819;
        public static final int upsell_close = 2131820836;
        public static final int upsell_getfull = 2131820837;
        public static final int upsell_products = 2131820838;
        public static final int upsell_title = 2131820839;
        public static final int upsell_visitwebpage = 2131820840;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] CalendarView = {2130968698, 2130968699, 2130968700};
        public static final int CalendarView_calendarHeaderLayout = 0;
        public static final int CalendarView_calendarItemLayout = 1;
        public static final int CalendarView_calendarLayout = 2;
        public static final int[] ListPreferenceWithIcon = {2130969141, 2130969142, 2130969143, 2130969144, 2130969280, 2130969521, 2130969522};
        public static final int ListPreferenceWithIcon_listitemhighlightdrawable = 0;
        public static final int ListPreferenceWithIcon_listitemhighlighttextcolor = 1;
        public static final int ListPreferenceWithIcon_listitemlayout = 2;
        public static final int ListPreferenceWithIcon_listitemlayout23 = 3;
        public static final int ListPreferenceWithIcon_prefix = 4;
        public static final int ListPreferenceWithIcon_widgetlayout = 5;
        public static final int ListPreferenceWithIcon_widgetlayout23 = 6;
        public static final int[] preferenceCheckBoxList = {2130968844, 2130968894, 2130968895, 2130969195, 2130969196, 2130969197, 2130969322};
        public static final int preferenceCheckBoxList_defaultSelection = 0;
        public static final int preferenceCheckBoxList_entries = 1;
        public static final int preferenceCheckBoxList_entryValues = 2;
        public static final int preferenceCheckBoxList_minSelection = 3;
        public static final int preferenceCheckBoxList_minSelection1Text = 4;
        public static final int preferenceCheckBoxList_minSelectionText = 5;
        public static final int preferenceCheckBoxList_separator = 6;
        public static final int[] preferenceColor = {2130968993};
        public static final int preferenceColor_iconSrc = 0;
        public static final int[] preferenceCustomImage = {2130968628, 2130968877, 2130968878, 2130968879, 2130969000, 2130969001, 2130969194, 2130969247};
        public static final int preferenceCustomImage_aspectRatio = 0;
        public static final int preferenceCustomImage_editorDialogHideWindowTitle = 1;
        public static final int preferenceCustomImage_editorDialogTheme = 2;
        public static final int preferenceCustomImage_editorDialogTitle = 3;
        public static final int preferenceCustomImage_imageChooserTitle = 4;
        public static final int preferenceCustomImage_imageChooserToolTip = 5;
        public static final int preferenceCustomImage_minScale = 6;
        public static final int preferenceCustomImage_overlayImage = 7;
        public static final int[] preferenceRadio = {2130969291, 2130969292};
        public static final int preferenceRadio_radioSharedKey = 0;
        public static final int preferenceRadio_radioValue = 1;
        public static final int[] preferenceSaveLoad = {2130968701, 2130968883, 2130969145, 2130969308, 2130969309, 2130969310};
        public static final int preferenceSaveLoad_cancelText = 0;
        public static final int preferenceSaveLoad_emptyText = 1;
        public static final int preferenceSaveLoad_loadText = 2;
        public static final int preferenceSaveLoad_savePrefs = 3;
        public static final int preferenceSaveLoad_saveSlots = 4;
        public static final int preferenceSaveLoad_saveText = 5;
        public static final int[] preferenceSlider = {2130969176, 2130969183, 2130969190, 2130969193};
        public static final int preferenceSlider_max = 0;
        public static final int preferenceSlider_maxLabel = 1;
        public static final int preferenceSlider_min = 2;
        public static final int preferenceSlider_minLabel = 3;
    }
}
