package com.renrafen.lib.statistical.amazon;

public final class R {
  public static final class string {
    public static final int app_name = 0x7f0b0026;
    public static final int lib_name = 0x7f0b0062;
    public static final int gdpr_dialog_desc = 0x7f0b0057;
    public static final int gdpr_dialog_title = 0x7f0b0058;
    public static final int privacy_dialog_action_no = 0x7f0b0068;
    public static final int privacy_dialog_action_no_desc = 0x7f0b0069;
    public static final int privacy_dialog_action_yes = 0x7f0b006a;
    public static final int privacy_dialog_desc = 0x7f0b006b;
    public static final int privacy_policy_dialog_title = 0x7f0b006c;
  }
  public static final class drawable {
    public static final int bg_privacy_dialog = 0x7f060058;
    public static final int bg_privacy_dialog_btn = 0x7f060059;
    public static final int bg_privacy_dialog_btn_selector = 0x7f06005a;
    public static final int bg_privacy_dialog_btn_unselect = 0x7f06005b;
    public static final int bg_privacy_dialog_scrollview = 0x7f06005c;
  }
  public static final class id {
    public static final int bg_privacy_dialog_btn = 0x7f070041;
    public static final int clear_log = 0x7f07004f;
    public static final int close_log_btn = 0x7f070050;
    public static final int event_name = 0x7f070083;
    public static final int event_value = 0x7f070084;
    public static final int log_list = 0x7f0700b7;
    public static final int privacy_dialog_action_no = 0x7f0700cf;
    public static final int privacy_dialog_action_no_desc = 0x7f0700d0;
    public static final int privacy_dialog_desc_tv = 0x7f0700d1;
    public static final int privacy_dialog_title = 0x7f0700d2;
    public static final int window_layout = 0x7f070123;
  }
  public static final class layout {
    public static final int float_window = 0x7f090021;
    public static final int item_log_list = 0x7f090022;
    public static final int layout_privacy_dialog = 0x7f090024;
  }
  public static final class style {
    public static final int privacy_dialog_style = 0x7f0c0195;
  }
  public static final class color {
    public static final int black = 0x7f04001e;
    public static final int black_10 = 0x7f04001f;
    public static final int black_20 = 0x7f040020;
    public static final int black_60 = 0x7f040021;
    public static final int black_80 = 0x7f040022;
    public static final int green = 0x7f04005c;
    public static final int transparent = 0x7f040086;
    public static final int white = 0x7f040087;
    public static final int white_100 = 0x7f040088;
    public static final int white_50 = 0x7f040089;
  }
}
