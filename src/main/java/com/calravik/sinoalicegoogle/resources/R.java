package com.calravik.sinoalicegoogle.resources;

public final class R {
    private R() {}

    public static final class xml {
        public static final int network_security_config=0x7f100000;

        private xml() {}
    }

    public static final class string {
        public static final int app_name=0x7f0d0025;

        private string() {}
    }

    public static final class drawable {
        public static final int alice_push_large=0x7f060056;
        public static final int alice_push_small=0x7f060057;
        public static final int pw_notification=0x7f060101;

        private drawable() {}
    }
}
