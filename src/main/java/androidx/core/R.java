package androidx.core;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int alpha = 2130903085;
        public static final int font = 2130903225;
        public static final int fontProviderAuthority = 2130903227;
        public static final int fontProviderCerts = 2130903228;
        public static final int fontProviderFetchStrategy = 2130903229;
        public static final int fontProviderFetchTimeout = 2130903230;
        public static final int fontProviderPackage = 2130903231;
        public static final int fontProviderQuery = 2130903232;
        public static final int fontStyle = 2130903233;
        public static final int fontVariationSettings = 2130903234;
        public static final int fontWeight = 2130903235;
        public static final int ttcIndex = 2130903558;

        private attr() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034242;
        public static final int notification_icon_bg_color = 2131034243;
        public static final int ripple_material_light = 2131034254;
        public static final int secondary_text_default_material_light = 2131034256;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099723;
        public static final int compat_button_inset_vertical_material = 2131099724;
        public static final int compat_button_padding_horizontal_material = 2131099725;
        public static final int compat_button_padding_vertical_material = 2131099726;
        public static final int compat_control_corner_material = 2131099727;
        public static final int compat_notification_large_icon_max_height = 2131099728;
        public static final int compat_notification_large_icon_max_width = 2131099729;
        public static final int notification_action_icon_size = 2131099985;
        public static final int notification_action_text_size = 2131099986;
        public static final int notification_big_circle_margin = 2131099987;
        public static final int notification_content_margin_start = 2131099988;
        public static final int notification_large_icon_height = 2131099989;
        public static final int notification_large_icon_width = 2131099990;
        public static final int notification_main_column_padding_top = 2131099991;
        public static final int notification_media_narrow_margin = 2131099992;
        public static final int notification_right_icon_size = 2131099993;
        public static final int notification_right_side_padding_top = 2131099994;
        public static final int notification_small_icon_background_padding = 2131099995;
        public static final int notification_small_icon_size_as_large = 2131099996;
        public static final int notification_subtext_size = 2131099997;
        public static final int notification_top_pad = 2131099998;
        public static final int notification_top_pad_large_text = 2131099999;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165372;
        public static final int notification_bg = 2131165373;
        public static final int notification_bg_low = 2131165374;
        public static final int notification_bg_low_normal = 2131165375;
        public static final int notification_bg_low_pressed = 2131165376;
        public static final int notification_bg_normal = 2131165377;
        public static final int notification_bg_normal_pressed = 2131165378;
        public static final int notification_icon_background = 2131165379;
        public static final int notification_template_icon_bg = 2131165380;
        public static final int notification_template_icon_low_bg = 2131165381;
        public static final int notification_tile_bg = 2131165382;
        public static final int notify_panel_notification_icon_bg = 2131165383;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131296281;
        public static final int action_divider = 2131296283;
        public static final int action_image = 2131296287;
        public static final int action_text = 2131296293;
        public static final int actions = 2131296294;
        public static final int async = 2131296303;
        public static final int blocking = 2131296314;
        public static final int chronometer = 2131296337;
        public static final int forever = 2131296419;
        public static final int icon = 2131296452;
        public static final int icon_group = 2131296453;
        public static final int info = 2131296457;
        public static final int italic = 2131296463;
        public static final int line1 = 2131296500;
        public static final int line3 = 2131296501;
        public static final int normal = 2131296527;
        public static final int notification_background = 2131296528;
        public static final int notification_main_column = 2131296529;
        public static final int notification_main_column_container = 2131296530;
        public static final int right_icon = 2131296551;
        public static final int right_side = 2131296552;
        public static final int tag_transition_group = 2131296603;
        public static final int tag_unhandled_key_event_manager = 2131296604;
        public static final int tag_unhandled_key_listeners = 2131296605;
        public static final int text = 2131296606;
        public static final int text2 = 2131296607;
        public static final int time = 2131296612;
        public static final int title = 2131296613;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361834;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131427423;
        public static final int notification_action_tombstone = 2131427424;
        public static final int notification_template_custom_big = 2131427431;
        public static final int notification_template_icon_group = 2131427432;
        public static final int notification_template_part_chronometer = 2131427436;
        public static final int notification_template_part_time = 2131427437;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131624124;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131689727;
        public static final int TextAppearance_Compat_Notification_Info = 2131689728;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131689730;
        public static final int TextAppearance_Compat_Notification_Time = 2131689733;
        public static final int TextAppearance_Compat_Notification_Title = 2131689735;
        public static final int Widget_Compat_NotificationActionContainer = 2131689884;
        public static final int Widget_Compat_NotificationActionText = 2131689885;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] ColorStateListItem = new int[]{16843173, 16843551, 2130903085};
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int[] FontFamily = new int[]{2130903227, 2130903228, 2130903229, 2130903230, 2130903231, 2130903232};
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903225, 2130903233, 2130903234, 2130903235, 2130903558};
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
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int[] GradientColorItem = new int[]{16843173, 16844052};
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;

        private styleable() {
        }
    }
}
