package com.android.databinding.library;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int font = 2130968791;
        public static final int fontProviderAuthority = 2130968793;
        public static final int fontProviderCerts = 2130968794;
        public static final int fontProviderFetchStrategy = 2130968795;
        public static final int fontProviderFetchTimeout = 2130968796;
        public static final int fontProviderPackage = 2130968797;
        public static final int fontProviderQuery = 2130968798;
        public static final int fontStyle = 2130968799;
        public static final int fontWeight = 2130968801;
    }

    public static final class bool {
        private bool() {
        }

        public static final int abc_action_bar_embed_tabs = 2131034112;
    }

    public static final class color {
        private color() {
        }

        public static final int notification_action_color_filter = 2131099778;
        public static final int notification_icon_bg_color = 2131099779;
        public static final int ripple_material_light = 2131099791;
        public static final int secondary_text_default_material_light = 2131099793;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int notification_action_background = 2131230976;
        public static final int notification_bg = 2131230977;
        public static final int notification_bg_low = 2131230978;
        public static final int notification_bg_low_normal = 2131230979;
        public static final int notification_bg_low_pressed = 2131230980;
        public static final int notification_bg_normal = 2131230981;
        public static final int notification_bg_normal_pressed = 2131230982;
        public static final int notification_icon_background = 2131230983;
        public static final int notification_template_icon_bg = 2131230984;
        public static final int notification_template_icon_low_bg = 2131230985;
        public static final int notification_tile_bg = 2131230986;
        public static final int notify_panel_notification_icon_bg = 2131230987;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int compat_button_inset_horizontal_material = 2131165266;
        public static final int compat_button_inset_vertical_material = 2131165267;
        public static final int compat_button_padding_horizontal_material = 2131165268;
        public static final int compat_button_padding_vertical_material = 2131165269;
        public static final int compat_control_corner_material = 2131165270;
        public static final int notification_action_icon_size = 2131165380;
        public static final int notification_action_text_size = 2131165381;
        public static final int notification_big_circle_margin = 2131165382;
        public static final int notification_content_margin_start = 2131165383;
        public static final int notification_large_icon_height = 2131165384;
        public static final int notification_large_icon_width = 2131165385;
        public static final int notification_main_column_padding_top = 2131165386;
        public static final int notification_media_narrow_margin = 2131165387;
        public static final int notification_right_icon_size = 2131165388;
        public static final int notification_right_side_padding_top = 2131165389;
        public static final int notification_small_icon_background_padding = 2131165390;
        public static final int notification_small_icon_size_as_large = 2131165391;
        public static final int notification_subtext_size = 2131165392;
        public static final int notification_top_pad = 2131165393;
        public static final int notification_top_pad_large_text = 2131165394;
    }

    public static final class id {
        private id() {
        }

        public static final int action_container = 2131296270;
        public static final int action_divider = 2131296274;
        public static final int action_image = 2131296277;
        public static final int action_text = 2131296291;
        public static final int actions = 2131296292;
        public static final int async = 2131296299;
        public static final int blocking = 2131296305;
        public static final int chronometer = 2131296335;
        public static final int dataBinding;
        public static final int forever = 2131296386;
        public static final int icon = 2131296393;
        public static final int icon_group = 2131296394;
        public static final int info = 2131296404;
        public static final int italic = 2131296405;
        public static final int line1 = 2131296425;
        public static final int line3 = 2131296426;
        public static final int normal = 2131296445;
        public static final int notification_background = 2131296446;
        public static final int notification_main_column = 2131296447;
        public static final int notification_main_column_container = 2131296448;
        public static final int right_icon = 2131296469;
        public static final int right_side = 2131296470;
        public static final int text = 2131296529;
        public static final int text2 = 2131296530;
        public static final int time = 2131296576;
        public static final int title = 2131296577;

        // Assigned at class init so the value is not inlined as a compile-time constant
        static {
            dataBinding = 2131296348;
        }
    }

    public static final class integer {
        private integer() {
        }

        public static final int status_bar_notification_info_maxnum = 2131361806;
    }

    public static final class layout {
        private layout() {
        }

        public static final int notification_action = 2131492977;
        public static final int notification_action_tombstone = 2131492978;
        public static final int notification_template_custom_big = 2131492979;
        public static final int notification_template_icon_group = 2131492980;
        public static final int notification_template_part_chronometer = 2131492981;
        public static final int notification_template_part_time = 2131492982;
    }

    public static final class string {
        private string() {
        }

        public static final int status_bar_notification_info_overflow = 2131689569;
    }

    public static final class style {
        private style() {
        }

        public static final int TextAppearance_Compat_Notification = 2131755293;
        public static final int TextAppearance_Compat_Notification_Info = 2131755294;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755295;
        public static final int TextAppearance_Compat_Notification_Time = 2131755296;
        public static final int TextAppearance_Compat_Notification_Title = 2131755297;
        public static final int Widget_Compat_NotificationActionContainer = 2131755463;
        public static final int Widget_Compat_NotificationActionText = 2131755464;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] FontFamily = {2130968793, 2130968794, 2130968795, 2130968796, 2130968797, 2130968798};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968791, 2130968799, 2130968800, 2130968801, 2130969054};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
    }
}
