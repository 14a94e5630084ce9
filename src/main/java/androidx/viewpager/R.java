package androidx.viewpager;

/* Merged resource IDs */
public final class R {
    private R() {
    }

    public static final class attr {
        public static int alpha = 0x7f04002c;
        public static int font = 0x7f040098;
        public static int fontProviderAuthority = 0x7f04009a;
        public static int fontProviderCerts = 0x7f04009b;
        public static int fontProviderFetchStrategy = 0x7f04009d;
        public static int fontProviderFetchTimeout = 0x7f04009e;
        public static int fontProviderPackage = 0x7f04009f;
        public static int fontProviderQuery = 0x7f0400a0;
        public static int fontStyle = 0x7f0400a2;
        public static int fontVariationSettings = 0x7f0400a3;
        public static int fontWeight = 0x7f0400a4;
        public static int ttcIndex = 0x7f04014f;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 0x7f060077;
        public static int notification_icon_bg_color = 0x7f060078;
        public static int ripple_material_light = 0x7f060082;
        public static int secondary_text_default_material_light = 0x7f060084;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 0x7f070051;
        public static int compat_button_inset_vertical_material = 0x7f070052;
        public static int compat_button_padding_horizontal_material = 0x7f070053;
        public static int compat_button_padding_vertical_material = 0x7f070054;
        public static int compat_control_corner_material = 0x7f070055;
        public static int compat_notification_large_icon_max_height = 0x7f070056;
        public static int compat_notification_large_icon_max_width = 0x7f070057;
        public static int notification_action_icon_size = 0x7f070065;
        public static int notification_action_text_size = 0x7f070066;
        public static int notification_big_circle_margin = 0x7f070067;
        public static int notification_content_margin_start = 0x7f070068;
        public static int notification_large_icon_height = 0x7f070069;
        public static int notification_large_icon_width = 0x7f07006a;
        public static int notification_main_column_padding_top = 0x7f07006b;
        public static int notification_media_narrow_margin = 0x7f07006c;
        public static int notification_right_icon_size = 0x7f07006d;
        public static int notification_right_side_padding_top = 0x7f07006e;
        public static int notification_small_icon_background_padding = 0x7f07006f;
        public static int notification_small_icon_size_as_large = 0x7f070070;
        public static int notification_subtext_size = 0x7f070071;
        public static int notification_top_pad = 0x7f070072;
        public static int notification_top_pad_large_text = 0x7f070073;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 0x7f0800a4;
        public static int notification_bg = 0x7f0800a5;
        public static int notification_bg_low = 0x7f0800a6;
        public static int notification_bg_low_normal = 0x7f0800a7;
        public static int notification_bg_low_pressed = 0x7f0800a8;
        public static int notification_bg_normal = 0x7f0800a9;
        public static int notification_bg_normal_pressed = 0x7f0800aa;
        public static int notification_icon_background = 0x7f0800ab;
        public static int notification_template_icon_bg = 0x7f0800ad;
        public static int notification_template_icon_low_bg = 0x7f0800ae;
        public static int notification_tile_bg = 0x7f0800af;
        public static int notify_panel_notification_icon_bg = 0x7f0800b0;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_container = 0x7f09002e;
        public static int action_divider = 0x7f090030;
        public static int action_image = 0x7f090031;
        public static int action_text = 0x7f090037;
        public static int actions = 0x7f090038;
        public static int async = 0x7f090045;
        public static int blocking = 0x7f090049;
        public static int chronometer = 0x7f0900ad;
        public static int forever = 0x7f0900c8;
        public static int icon = 0x7f0900d4;
        public static int icon_group = 0x7f0900d5;
        public static int info = 0x7f0900d9;
        public static int italic = 0x7f0900dc;
        public static int line1 = 0x7f0900df;
        public static int line3 = 0x7f0900e0;
        public static int normal = 0x7f0900eb;
        public static int notification_background = 0x7f0900ec;
        public static int notification_main_column = 0x7f0900ed;
        public static int notification_main_column_container = 0x7f0900ee;
        public static int right_icon = 0x7f0900fb;
        public static int right_side = 0x7f0900fc;
        public static int tag_transition_group = 0x7f090130;
        public static int tag_unhandled_key_event_manager = 0x7f090131;
        public static int tag_unhandled_key_listeners = 0x7f090132;
        public static int text = 0x7f090134;
        public static int text2 = 0x7f090135;
        public static int time = 0x7f090138;
        public static int title = 0x7f090139;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 0x7f0a0006;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_action = 0x7f0c026f;
        public static int notification_action_tombstone = 0x7f0c0270;
        public static int notification_template_custom_big = 0x7f0c0271;
        public static int notification_template_icon_group = 0x7f0c0272;
        public static int notification_template_part_chronometer = 0x7f0c0273;
        public static int notification_template_part_time = 0x7f0c0274;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 0x7f0f00a4;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 0x7f100110;
        public static int TextAppearance_Compat_Notification_Info = 0x7f100111;
        public static int TextAppearance_Compat_Notification_Line2 = 0x7f100112;
        public static int TextAppearance_Compat_Notification_Time = 0x7f100113;
        public static int TextAppearance_Compat_Notification_Title = 0x7f100114;
        public static int Widget_Compat_NotificationActionContainer = 0x7f100181;
        public static int Widget_Compat_NotificationActionText = 0x7f100182;

        private style() {
        }
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 0x00000003;
        public static int ColorStateListItem_android_alpha = 0x00000001;
        public static int ColorStateListItem_android_color = 0x00000000;
        public static int ColorStateListItem_android_lStar = 0x00000002;
        public static int ColorStateListItem_lStar = 0x00000004;
        public static int FontFamilyFont_android_font = 0x00000000;
        public static int FontFamilyFont_android_fontStyle = 0x00000002;
        public static int FontFamilyFont_android_fontVariationSettings = 0x00000004;
        public static int FontFamilyFont_android_fontWeight = 0x00000001;
        public static int FontFamilyFont_android_ttcIndex = 0x00000003;
        public static int FontFamilyFont_font = 0x00000005;
        public static int FontFamilyFont_fontStyle = 0x00000006;
        public static int FontFamilyFont_fontVariationSettings = 0x00000007;
        public static int FontFamilyFont_fontWeight = 0x00000008;
        public static int FontFamilyFont_ttcIndex = 0x00000009;
        public static int FontFamily_fontProviderAuthority = 0x00000000;
        public static int FontFamily_fontProviderCerts = 0x00000001;
        public static int FontFamily_fontProviderFallbackQuery = 0x00000002;
        public static int FontFamily_fontProviderFetchStrategy = 0x00000003;
        public static int FontFamily_fontProviderFetchTimeout = 0x00000004;
        public static int FontFamily_fontProviderPackage = 0x00000005;
        public static int FontFamily_fontProviderQuery = 0x00000006;
        public static int FontFamily_fontProviderSystemFontFamily = 0x00000007;
        public static int GradientColorItem_android_color = 0x00000000;
        public static int GradientColorItem_android_offset = 0x00000001;
        public static int GradientColor_android_centerColor = 0x00000007;
        public static int GradientColor_android_centerX = 0x00000003;
        public static int GradientColor_android_centerY = 0x00000004;
        public static int GradientColor_android_endColor = 0x00000001;
        public static int GradientColor_android_endX = 0x0000000a;
        public static int GradientColor_android_endY = 0x0000000b;
        public static int GradientColor_android_gradientRadius = 0x00000005;
        public static int GradientColor_android_startColor = 0x00000000;
        public static int GradientColor_android_startX = 0x00000008;
        public static int GradientColor_android_startY = 0x00000009;
        public static int GradientColor_android_tileMode = 0x00000006;
        public static int GradientColor_android_type = 0x00000002;
        public static int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 0x7f04002c, 0x7f0400b9};
        public static int[] FontFamily = new int[]{0x7f04009a, 0x7f04009b, 0x7f04009c, 0x7f04009d, 0x7f04009e, 0x7f04009f, 0x7f0400a0, 0x7f0400a1};
        public static int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 0x7f040098, 0x7f0400a2, 0x7f0400a3, 0x7f0400a4, 0x7f04014f};
        public static int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int[] GradientColorItem = new int[]{16843173, 16844052};

        private styleable() {
        }
    }
}
