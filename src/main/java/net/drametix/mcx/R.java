package net.drametix.mcx;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent = 0x7F050019;
        public static int accent_bright = 0x7F05001A;
        public static int accent_dark = 0x7F05001B;
        public static int bg = 0x7F050024;
        public static int bg2 = 0x7F050025;
        public static int bg4 = 0x7F050026;
        public static int card = 0x7F050031;
        public static int card_border = 0x7F050032;
        public static int fg = 0x7F050063;
        public static int fg2 = 0x7F050064;
        public static int fg3 = 0x7F050065;
        public static int fg4 = 0x7F050066;
        public static int fg5 = 0x7F050067;
        public static int fg_strong = 0x7F050068;
        public static int green = 0x7F05006B;
        public static int icon_bg = 0x7F05006E;
        public static int np_bottom = 0x7F050300;
        public static int np_mid = 0x7F050301;
        public static int np_top = 0x7F050302;
        public static int red = 0x7F05030B;
        public static int scrim_light = 0x7F05030E;
        public static int scrim_strong = 0x7F05030F;
        public static int tab_text = 0x7F05031A;
    }

    public static final class drawable {
        private drawable() {}

        public static int back_bg = 0x7F070079;
        public static int bg_now_playing = 0x7F07007A;
        public static int drametix_logo = 0x7F070088;
        public static int field_bg = 0x7F070089;
        public static int np_button_bg = 0x7F070131;
        public static int np_play_bg = 0x7F070132;
        public static int pill_bg = 0x7F070133;
        public static int row_bg = 0x7F070134;
        public static int tab_bg = 0x7F070135;
        public static int tv_banner = 0x7F070139;
    }

    public static final class id {
        private id() {}

        public static int home_menu = 0x7F0800BF;
        public static int home_status = 0x7F0800C0;
        public static int home_version = 0x7F0800C1;
        public static int iheart_back = 0x7F0800C8;
        public static int iheart_presets_list = 0x7F0800C9;
        public static int iheart_presets_pane = 0x7F0800CA;
        public static int iheart_presets_status = 0x7F0800CB;
        public static int iheart_results = 0x7F0800CC;
        public static int iheart_search_go = 0x7F0800CD;
        public static int iheart_search_input = 0x7F0800CE;
        public static int iheart_search_pane = 0x7F0800CF;
        public static int iheart_search_status = 0x7F0800D0;
        public static int iheart_tab_presets = 0x7F0800D1;
        public static int iheart_tab_search = 0x7F0800D2;
        public static int list_back = 0x7F0800E6;
        public static int list_rows = 0x7F0800E8;
        public static int list_status = 0x7F0800E9;
        public static int list_title = 0x7F0800EA;
        public static int np_album = 0x7F080136;
        public static int np_art = 0x7F080137;
        public static int np_back = 0x7F080138;
        public static int np_badge = 0x7F080139;
        public static int np_bar = 0x7F08013A;
        public static int np_cur = 0x7F08013B;
        public static int np_dur = 0x7F08013C;
        public static int np_hint = 0x7F08013D;
        public static int np_live = 0x7F08013E;
        public static int np_logo = 0x7F08013F;
        public static int np_next = 0x7F080140;
        public static int np_play = 0x7F080141;
        public static int np_prev = 0x7F080142;
        public static int np_progress = 0x7F080143;
        public static int np_seek_back = 0x7F080144;
        public static int np_seek_fwd = 0x7F080145;
        public static int np_star = 0x7F080146;
        public static int np_subtitle = 0x7F080147;
        public static int np_title = 0x7F080148;
        public static int row_icon = 0x7F080177;
        public static int row_star = 0x7F080179;
        public static int row_subtitle = 0x7F08017A;
        public static int row_title = 0x7F08017B;
        public static int screen_host = 0x7F080181;
        public static int setup_cancel = 0x7F080194;
        public static int setup_connect = 0x7F080195;
        public static int setup_password = 0x7F080196;
        public static int setup_status = 0x7F080197;
        public static int setup_url = 0x7F080198;
        public static int setup_user = 0x7F080199;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7F0B001C;
        public static int activity_setup = 0x7F0B001D;
        public static int item_row = 0x7F0B0030;
        public static int screen_home = 0x7F0B007C;
        public static int screen_iheart = 0x7F0B007D;
        public static int screen_list = 0x7F0B007E;
        public static int screen_now_playing = 0x7F0B007F;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7F0D0000;
        public static int ic_launcher_foreground = 0x7F0D0001;
        public static int ic_launcher_round = 0x7F0D0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7F0F001C;
        public static int back = 0x7F0F001E;
        public static int back_glyph = 0x7F0F001F;
        public static int empty = 0x7F0F0032;
        public static int home_account = 0x7F0F0053;
        public static int home_counts = 0x7F0F0054;
        public static int home_iheart = 0x7F0F0055;
        public static int home_iheart_sub = 0x7F0F0056;
        public static int home_library = 0x7F0F0057;
        public static int home_music = 0x7F0F0058;
        public static int home_music_sub = 0x7F0F0059;
        public static int home_now = 0x7F0F005A;
        public static int home_now_sub = 0x7F0F005B;
        public static int home_server = 0x7F0F005C;
        public static int home_settings = 0x7F0F005D;
        public static int home_settings_sub = 0x7F0F005E;
        public static int home_signed_in = 0x7F0F005F;
        public static int iheart_go = 0x7F0F0061;
        public static int iheart_no_presets = 0x7F0F0062;
        public static int iheart_no_results = 0x7F0F0063;
        public static int iheart_presets = 0x7F0F0064;
        public static int iheart_radio = 0x7F0F0065;
        public static int iheart_search = 0x7F0F0066;
        public static int iheart_search_hint = 0x7F0F0067;
        public static int iheart_searching = 0x7F0F0068;
        public static int loading = 0x7F0F006A;
        public static int menu_albums = 0x7F0F0097;
        public static int menu_albums_sub = 0x7F0F0098;
        public static int menu_artists = 0x7F0F0099;
        public static int menu_artists_sub = 0x7F0F009A;
        public static int menu_back_home = 0x7F0F009B;
        public static int menu_playlists = 0x7F0F009C;
        public static int menu_playlists_sub = 0x7F0F009D;
        public static int menu_shuffle = 0x7F0F009E;
        public static int menu_shuffle_sub = 0x7F0F009F;
        public static int np_hint = 0x7F0F00DE;
        public static int np_hint_radio = 0x7F0F00DF;
        public static int np_live = 0x7F0F00E0;
        public static int np_next = 0x7F0F00E1;
        public static int np_nothing = 0x7F0F00E2;
        public static int np_pause = 0x7F0F00E3;
        public static int np_play = 0x7F0F00E4;
        public static int np_prev = 0x7F0F00E5;
        public static int np_seek_back = 0x7F0F00E6;
        public static int np_seek_fwd = 0x7F0F00E7;
        public static int np_star_add = 0x7F0F00E8;
        public static int np_star_remove = 0x7F0F00E9;
        public static int player_starting = 0x7F0F00EF;
        public static int playlist_forbidden = 0x7F0F00F0;
        public static int setup_cancel = 0x7F0F00F5;
        public static int setup_connect = 0x7F0F00F6;
        public static int setup_connecting = 0x7F0F00F7;
        public static int setup_hint = 0x7F0F00F8;
        public static int setup_password = 0x7F0F00F9;
        public static int setup_required = 0x7F0F00FA;
        public static int setup_url = 0x7F0F00FB;
        public static int setup_user = 0x7F0F00FC;
        public static int star_off = 0x7F0F00FF;
        public static int star_on = 0x7F0F0100;
        public static int station_failed = 0x7F0F0101;
        public static int title_albums = 0x7F0F0103;
        public static int title_artists = 0x7F0F0104;
        public static int title_iheart = 0x7F0F0105;
        public static int title_playlists = 0x7F0F0106;
    }

    public static final class style {
        private style() {}

        public static int AccountField = 0x7F100000;
        public static int BackButton = 0x7F100014;
        public static int NpAlbum = 0x7F100140;
        public static int NpButton = 0x7F100141;
        public static int NpPlayButton = 0x7F100142;
        public static int NpSubtitle = 0x7F100143;
        public static int NpTime = 0x7F100144;
        public static int NpTitle = 0x7F100145;
        public static int PillLabel = 0x7F100146;
        public static int RowSubtitle = 0x7F100155;
        public static int RowTitle = 0x7F100156;
        public static int ScreenTitle = 0x7F100168;
        public static int SectionTitle = 0x7F100169;
        public static int StatusText = 0x7F1001A8;
        public static int TabButton = 0x7F1001A9;
        public static int Theme_MCX = 0x7F100243;
    }

    public static final class xml {
        private xml() {}

        public static int automotive_app_desc = 0x7F120000;
    }
}
