package net.draritra.mobil;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name   = 0x7f0e001c;
        public static int cikis_uyari = 0x7f0e0024;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background  = 0x7f08005f;
        public static int ic_launcher_foreground  = 0x7f080060;
    }

    public static final class color {
        private color() {}
        public static int zemin      = 0x7f06005c;
        public static int ikon_zemin = 0x7f060036;
        public static int lacivert   = 0x7f060037;
    }

    public static final class style {
        private style() {}
        public static int Theme_Kantar = 0x7f0f010a;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f110000;
    }
}
