package com.htc.PlurkWidget;

public final class R {
    public static final class array {
        public static final int qualifier_list=0x7f040000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int input_color=0x7f050002;
        public static final int refresh_time=0x7f050000;
        public static final int shadow_color=0x7f050001;
        public static final int update_button=0x7f050003;
        public static final int update_button_disabled=0x7f050004;
    }
    public static final class dimen {
        public static final int button_font_size=0x7f060000;
    }
    public static final class drawable {
        public static final int list_selector_background=0x7f020000;
        public static final int list_selector_background_transition=0x7f020001;
        public static final int plurk=0x7f020002;
        public static final int preview_plurk=0x7f020003;
        public static final int preview_plurk_small=0x7f020004;
        public static final int qualifier_logo_4x2=0x7f020005;
        public static final int qualifier_logo_4x4=0x7f020006;
        public static final int refresh_time_selector=0x7f020007;
        public static final int twitter_button=0x7f020008;
        public static final int twitter_button_small=0x7f020009;
        public static final int twitter_input_btn=0x7f02000a;
    }
    public static final class id {
        public static final int bg_view=0x7f0a000f;
        public static final int divider_lower=0x7f0a0011;
        public static final int divider_upper=0x7f0a0010;
        public static final int edit_layout=0x7f0a0003;
        public static final int footer=0x7f0a0012;
        public static final int header=0x7f0a0002;
        public static final int input_field=0x7f0a0004;
        public static final int list_panel=0x7f0a0013;
        public static final int logo=0x7f0a000d;
        public static final int logo_layout=0x7f0a000c;
        public static final int main_layout=0x7f0a0001;
        public static final int name=0x7f0a0006;
        public static final int name_layout=0x7f0a0005;
        public static final int open_plurk=0x7f0a000b;
        public static final int open_plurk_delegate=0x7f0a000e;
        public static final int qualifier=0x7f0a0007;
        public static final int refreshTime=0x7f0a0014;
        public static final int refresh_time_delegate=0x7f0a0015;
        public static final int remainingWords=0x7f0a0009;
        public static final int upd_btn_layout=0x7f0a0008;
        public static final int update_btn=0x7f0a000a;
        public static final int widget_frame=0x7f0a0000;
    }
    public static final class integer {
        public static final int max_lines_expand=0x7f09000f;
        public static final int max_lines_shrink=0x7f090010;
        public static final int max_lines_small=0x7f090011;
        public static final int normal_edit_bottom=0x7f090021;
        public static final int normal_edit_left=0x7f090022;
        public static final int normal_edit_right=0x7f090023;
        public static final int normal_edit_top=0x7f090020;
        public static final int normal_logo_left=0x7f090026;
        public static final int normal_logo_top=0x7f090025;
        public static final int normal_marginLeft=0x7f090019;
        public static final int normal_marginRight=0x7f09001a;
        public static final int normal_marginTop=0x7f09001b;
        public static final int padding_large_bottom=0x7f09000e;
        public static final int padding_large_left=0x7f09000a;
        public static final int padding_large_right=0x7f09000d;
        public static final int padding_large_top=0x7f09000c;
        public static final int padding_large_top_login=0x7f09000b;
        public static final int padding_small_bottom=0x7f090009;
        public static final int padding_small_left=0x7f090005;
        public static final int padding_small_right=0x7f090008;
        public static final int padding_small_top=0x7f090007;
        public static final int padding_small_top_login=0x7f090006;
        public static final int qualifier_font_size=0x7f090001;
        public static final int qualifier_left_margin=0x7f090003;
        public static final int qualifier_margin_height=0x7f090000;
        public static final int qualifier_right_margin=0x7f090004;
        public static final int qualifier_top_margin=0x7f090002;
        public static final int small_edit_left=0x7f09001e;
        public static final int small_edit_right=0x7f09001f;
        public static final int small_edit_top=0x7f09001d;
        public static final int small_marginLeft=0x7f090016;
        public static final int small_marginRight=0x7f090017;
        public static final int small_marginTop=0x7f090018;
        public static final int small_name_top=0x7f090024;
        public static final int small_upd_btn_bottom=0x7f09001c;
        public static final int widget_normal_height=0x7f090013;
        public static final int widget_normal_width=0x7f090012;
        public static final int widget_small_height=0x7f090015;
        public static final int widget_small_width=0x7f090014;
    }
    public static final class layout {
        public static final int plurk_small_widget=0x7f030000;
        public static final int plurk_widget=0x7f030001;
    }
    public static final class string {
        public static final int alert_dialog_cancel=0x7f070011;
        public static final int alert_dialog_ok=0x7f070010;
        public static final int ap_version_id=0x7f070001;
        public static final int app_name=0x7f070009;
        public static final int connection_disabled=0x7f07000c;
        public static final int hint=0x7f07000b;
        public static final int home_widget_plugins=0x7f070002;
        public static final int htc_corp=0x7f070000;
        public static final int htc_private_app=0x7f070008;
        public static final int initialTime=0x7f070007;
        public static final int plurk_item=0x7f070004;
        public static final int plurk_small_item=0x7f070005;
        public static final int remainingWords=0x7f070006;
        public static final int select_qualifier=0x7f07000f;
        public static final int sending_plurk=0x7f07000d;
        public static final int update=0x7f07000a;
        public static final int update_label=0x7f07000e;
        public static final int widget_name=0x7f070003;
        public static final int yesterday=0x7f070012;
    }
    public static final class style {
        public static final int buttonBlackStyle=0x7f080000;
    }
}
