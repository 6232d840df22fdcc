package com.renratro.controller;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg  = 0x7F020002;
        public static int red = 0x7F020012;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7F04001B;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7F080000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7F090001;
    }

    public static final class style {
        private style() {}
        public static int Theme_RenraTro = 0x7F0A000A;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7F0C0000;
    }
}
