package jp.co.jaltetec.cadpacview;

public final class R {

    public static final class anim {
        public static final int in_from_left = 2130968576;
        public static final int in_from_right = 2130968577;
        public static final int out_to_left = 2130968578;
        public static final int out_to_right = 2130968579;
    }

    public static final class array {
        public static final int ColorArr = 2131034116;
        public static final int FontSizeArr = 2131034115;
        public static final int LineTermArr = 2131034114;
        public static final int LineTypeArr = 2131034112;
        public static final int LineWidthArr = 2131034113;
        public static final int TipStringArr = 2131034117;
    }

    public static final class attr {
        public static final int bg_color = 2130771968;
    }

    public static final class color {
        public static final int nerve_corner_list_press = 2131296256;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099648;
        public static final int corner_list_radius = 2131099649;
        public static final int corner_padding = 2131099650;
        public static final int nerve_corner_arrow_size = 2131099651;
    }

    public static final class drawable {
        public static final int arrow = 2130837504;
        public static final int color_radio_selector = 2130837505;
        public static final int filelist_item_selector = 2130837506;
        public static final int filelist_item_selector_fda = 2130837507;
        public static final int floating_editview_selector = 2130837508;
        public static final int floating_portview_exit = 2130837509;
        public static final int footbar = 2130837510;
        public static final int ic_launcher = 2130837511;
        public static final int img_pop_win_select = 2130837512;
        public static final int shape_corner_list_alone = 2130837513;
        public static final int shape_corner_list_background = 2130837514;
        public static final int shape_corner_list_bottom = 2130837515;
        public static final int shape_corner_list_middle = 2130837516;
        public static final int shape_corner_list_top = 2130837517;
        public static final int titlebar = 2130837518;
        public static final int titlebar_btn = 2130837519;
        public static final int titlebar_btn_pressed = 2130837520;
        public static final int titlebar_btn_selector = 2130837521;
        public static final int toolbar_00_zentai_hyouji = 2130837522;
        public static final int toolbar_01_line = 2130837523;
        public static final int toolbar_02_ku_kei = 2130837524;
        public static final int toolbar_03_circle = 2130837525;
        public static final int toolbar_04_polyline = 2130837526;
        public static final int toolbar_05_comment = 2130837527;
        public static final int toolbar_06_text = 2130837528;
        public static final int toolbar_07_measurement = 2130837529;
        public static final int toolbar_08_handle = 2130837530;
        public static final int toolbar_09_delete = 2130837531;
        public static final int toolbar_10_undo = 2130837532;
        public static final int toolbar_11_redo = 2130837533;
        public static final int toolbar_12_prev = 2130837534;
        public static final int toolbar_13_next = 2130837535;
        public static final int toolbar_14_mailto = 2130837536;
        public static final int toolbar_15_save = 2130837537;
    }

    public static final class id {
        public static final int ListView_FileBrowse = 2131361795;
        public static final int about_buildNumber = 2131361793;
        public static final int about_ver = 2131361792;
        public static final int act_setting_group_about = 2131361800;
        public static final int act_setting_group_font = 2131361798;
        public static final int act_setting_group_line = 2131361797;
        public static final int act_setting_group_scale = 2131361799;
        public static final int cadpac_view = 2131361794;
        public static final int cell_arrow = 2131361825;
        public static final int cell_title = 2131361823;
        public static final int cell_value = 2131361824;
        public static final int cmd_toolbar_radiogroup = 2131361809;
        public static final int cmd_toolbar_view = 2131361808;
        public static final int content = 2131361806;
        public static final int dlg_button_cancel = 2131361815;
        public static final int dlg_button_ok = 2131361814;
        public static final int dlg_set_btn_measureDistance = 2131361812;
        public static final int dlg_set_btn_measureDistanceValue = 2131361813;
        public static final int dlg_set_et_baseDistanceValue = 2131361811;
        public static final int dlg_set_tv_baseDistance = 2131361810;
        public static final int dlg_show_btn_custScale = 2131361818;
        public static final int dlg_show_et_scaleValue = 2131361817;
        public static final int dlg_show_tv_scaleTitle = 2131361816;
        public static final int footbar = 2131361807;
        public static final int listview_checked = 2131361819;
        public static final int listview_frame = 2131361820;
        public static final int listview_mod_time = 2131361822;
        public static final int listview_name = 2131361821;
        public static final int mainFrame = 2131361801;
        public static final int optionselect_scrollview = 2131361796;
        public static final int titlebar = 2131361802;
        public static final int titlebar_leftbtn = 2131361803;
        public static final int titlebar_rightbtn = 2131361805;
        public static final int titlebar_title = 2131361804;
    }

    public static final class layout {
        public static final int act_about = 2130903040;
        public static final int act_cadpacview = 2130903041;
        public static final int act_filelistshow = 2130903042;
        public static final int act_optionselect = 2130903043;
        public static final int act_settings = 2130903044;
        public static final int base_act = 2130903045;
        public static final int cmd_toolbar = 2130903046;
        public static final int dlg_scale_setting_set = 2130903047;
        public static final int dlg_scale_setting_show = 2130903048;
        public static final int filelistshow_listview_item = 2130903049;
        public static final int nerve_corner_cell = 2130903050;
        public static final int nerve_corner_cell_2 = 2130903051;
        public static final int optionselect_radiobutton = 2130903052;
    }

    public static final class string {
        public static final int action_exit = 2131165187;
        public static final int action_save_and_exit = 2131165188;
        public static final int appName = 2131165185;
        public static final int appVer = 2131165186;
        public static final int app_name = 2131165184;
        public static final int del_str = 2131165190;
        public static final int file_list_tilte_str = 2131165202;
        public static final int help_str = 2131165189;
        public static final int setting_str = 2131165203;
        public static final int str_about_title = 2131165223;
        public static final int str_act_about_build_number = 2131165225;
        public static final int str_act_about_copyright = 2131165227;
        public static final int str_act_about_link = 2131165226;
        public static final int str_act_about_title = 2131165224;
        public static final int str_alert_fileVer_isUnsupport = 2131165200;
        public static final int str_btn_cancel = 2131165198;
        public static final int str_btn_ok = 2131165197;
        public static final int str_dlg_measurement_msg = 2131165201;
        public static final int str_file_isTooBig = 2131165191;
        public static final int str_info_delfile_dlg_msg = 2131165207;
        public static final int str_info_listview_modify_info = 2131165205;
        public static final int str_info_openfile_error = 2131165206;
        public static final int str_info_overridefile_dlg_msg = 2131165209;
        public static final int str_info_savefile_dlg_msg = 2131165208;
        public static final int str_info_sdcard_not_exist = 2131165204;
        public static final int str_measurement = 2131165196;
        public static final int str_set_btn_textview_measureDistance = 2131165195;
        public static final int str_set_tv_baseDistance = 2131165194;
        public static final int str_setting_popwin_eterm = 2131165214;
        public static final int str_setting_popwin_font = 2131165216;
        public static final int str_setting_popwin_fontcolor = 2131165219;
        public static final int str_setting_popwin_fontname = 2131165218;
        public static final int str_setting_popwin_fontsize = 2131165217;
        public static final int str_setting_popwin_layerscale = 2131165221;
        public static final int str_setting_popwin_layerscale_default_val = 2131165222;
        public static final int str_setting_popwin_line = 2131165210;
        public static final int str_setting_popwin_linecolor = 2131165215;
        public static final int str_setting_popwin_linetype = 2131165211;
        public static final int str_setting_popwin_linewidth = 2131165212;
        public static final int str_setting_popwin_scale = 2131165220;
        public static final int str_setting_popwin_sterm = 2131165213;
        public static final int str_show_btn_textview_scale = 2131165193;
        public static final int str_show_tv_scaleTitle = 2131165192;
        public static final int str_tipString_deleteFailed = 2131165199;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131230720;
        public static final int AppTheme = 2131230721;
        public static final int nerve_arrow = 2131230729;
        public static final int nerve_corner_list_alone = 2131230725;
        public static final int nerve_corner_list_bottom = 2131230724;
        public static final int nerve_corner_list_middle = 2131230723;
        public static final int nerve_corner_list_top = 2131230722;
        public static final int nerver_list_button_info = 2131230728;
        public static final int nerver_list_info = 2131230727;
        public static final int nerver_list_title = 2131230726;
    }

    public static final class styleable {
        public static final int ColorView_bg_color = 0;
        public static final int[] ColorView = {2130771968};
    }
}
