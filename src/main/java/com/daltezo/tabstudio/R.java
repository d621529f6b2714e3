package com.daltezo.tabstudio;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int songuno_launcher_background = 0x7f02000a;
        public static int tabstudio_background = 0x7f02000b;
        public static int tabstudio_orange = 0x7f02000c;
        public static int tabstudio_white = 0x7f02000d;
        public static int widget_accent_color = 0x7f02000e;
        public static int widget_accent_dark = 0x7f02000f;
        public static int widget_accent_light = 0x7f020010;
        public static int widget_subtitle_color = 0x7f020011;
        public static int widget_subtitle_dark = 0x7f020012;
        public static int widget_subtitle_light = 0x7f020013;
        public static int widget_title_color = 0x7f020014;
        public static int widget_title_dark = 0x7f020015;
        public static int widget_title_light = 0x7f020016;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher = 0x7f040006;
        public static int ic_notification = 0x7f040007;
        public static int ic_widget_chevron = 0x7f040008;
        public static int ic_widget_microphone = 0x7f040009;
        public static int ic_widget_open = 0x7f04000a;
        public static int ic_widget_stop = 0x7f04000b;
        public static int songuno_icon = 0x7f040019;
        public static int songuno_launcher_foreground = 0x7f04001a;
        public static int widget_arrow_background = 0x7f04001b;
        public static int widget_arrow_background_light = 0x7f04001c;
        public static int widget_arrow_system = 0x7f04001d;
        public static int widget_background = 0x7f04001e;
        public static int widget_background_light = 0x7f04001f;
        public static int widget_background_system = 0x7f040020;
        public static int widget_cover_background = 0x7f040021;
        public static int widget_cover_background_light = 0x7f040022;
        public static int widget_cover_system = 0x7f040023;
        public static int widget_microphone_background = 0x7f040024;
        public static int widget_microphone_rings = 0x7f040025;
        public static int widget_microphone_rings_light = 0x7f040026;
        public static int widget_rings_system = 0x7f040027;
        public static int widget_waveform = 0x7f040028;
    }

    public static final class id {

        private id() {
        }

        public static int widget_brand = 0x7f050055;
        public static int widget_chevron = 0x7f050056;
        public static int widget_cover = 0x7f050057;
        public static int widget_microphone = 0x7f050058;
        public static int widget_open_library = 0x7f050059;
        public static int widget_result = 0x7f05005a;
        public static int widget_rings = 0x7f05005b;
        public static int widget_shell = 0x7f05005c;
        public static int widget_subtitle = 0x7f05005d;
        public static int widget_title = 0x7f05005e;
        public static int widget_waveform = 0x7f05005f;
    }

    public static final class layout {

        private layout() {
        }

        public static int recognition_widget = 0x7f07000b;
        public static int recognition_widget_system = 0x7f07000c;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 0x7f090001;
        public static int device_recognition_channel = 0x7f09000a;
        public static int device_recognition_notification = 0x7f09000b;
        public static int music_link_browser = 0x7f09000f;
        public static int music_link_open_app = 0x7f090010;
        public static int music_link_open_message = 0x7f090011;
        public static int music_link_open_title = 0x7f090012;
        public static int music_link_unavailable = 0x7f090013;
        public static int widget_cover_description = 0x7f090015;
        public static int widget_description = 0x7f090016;
        public static int widget_finding = 0x7f090017;
        public static int widget_identify = 0x7f090018;
        public static int widget_listening = 0x7f090019;
        public static int widget_name = 0x7f09001a;
        public static int widget_no_match = 0x7f09001b;
        public static int widget_notification = 0x7f09001c;
        public static int widget_open_library = 0x7f09001d;
        public static int widget_open_song = 0x7f09001e;
        public static int widget_stop = 0x7f09001f;
        public static int widget_tap_listen = 0x7f090020;
        public static int widget_tap_stop = 0x7f090021;
        public static int widget_try_again = 0x7f090022;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_TabStudio = 0x7f0a0005;
        public static int Theme_TabStudio_WidgetPermission = 0x7f0a0006;
    }

    public static final class xml {

        private xml() {
        }

        public static int data_extraction_rules = 0x7f0c0000;
        public static int recognition_widget_info = 0x7f0c0002;
    }
}
