package dradelor.sdk.plugin;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int audio_bg = 0x57010000;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_player_cast_logo = 0x57020000;
        public static final int ic_ixvatra = 0x57020001;

        private drawable() {
        }
    }

    public static final class id {
        public static final int llLoadViewBox = 0x57030000;
        public static final int loadView = 0x57030001;
        public static final int vv_player = 0x57030005;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_airplay = 0x57040000;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int album_default_cover = 0x57050000;
        public static final int xy_cd_bg = 0x57050001;
        public static final int xy_cd_pointer = 0x57050002;
        public static final int xy_watermark = 0x57050003;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 0x57060000;

        private string() {
        }
    }

    public static final class style {
        public static final int DradeLorDarkTheme = 0x57070000;

        private style() {
        }
    }
}
