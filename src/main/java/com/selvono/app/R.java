package com.selvono.app;

public final class R {

    private R() {}

    public static final class color {
        public static int ink = 0x7f050037;
        public static int muted = 0x7f050044;
        public static int indigo = 0x7f050035;
        public static int paper = 0x7f050047;
        public static int indigo_deep = 0x7f050036;
        private color() {}
    }

    public static final class drawable {
        public static int splash_logo = 0x7f07006c;
        public static int progress_bar = 0x7f07006b;
        public static int ic_stat_notify = 0x7f07005d;
        private drawable() {}
    }

    public static final class id {
        public static int refresh = 0x7f080076;
        public static int progress = 0x7f080072;
        public static int splash = 0x7f08008f;
        public static int errorBox = 0x7f080052;
        public static int web = 0x7f0800b7;
        public static int retryBtn = 0x7f080077;
        public static int errorDesc = 0x7f080053;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0002;
        private mipmap() {}
    }

    public static final class string {
        public static int sc_publish = 0x7f0d002a;
        public static int server_err = 0x7f0d002f;
        public static int page_404 = 0x7f0d0026;
        public static int sc_me_long = 0x7f0d0029;
        public static int sc_publish_long = 0x7f0d002b;
        public static int offline_desc = 0x7f0d0024;
        public static int sc_todos_long = 0x7f0d002d;
        public static int sc_todos = 0x7f0d002c;
        public static int slogan = 0x7f0d0030;
        public static int sc_me = 0x7f0d0028;
        public static int retry = 0x7f0d0027;
        public static int app_name = 0x7f0d001c;
        public static int offline_title = 0x7f0d0025;
        private string() {}
    }

    public static final class style {
        public static int Theme_LCN = 0x7f0e010a;
        private style() {}
    }

    public static final class xml {
        public static int shortcuts = 0x7f100001;
        public static int file_paths = 0x7f100000;
        private xml() {}
    }
}
