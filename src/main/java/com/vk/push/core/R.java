package com.vk.push.core;

public final class R {

    private R() {
    }

    public static final class raw {
        public static int push_ministry_of_digital_root = 0x7f0d0000;
        public static int push_ministry_of_digital_sub_2024 = 0x7f0d0001;
        public static int vkcm_cacerts_pins = 0x7f0d0003;

        private raw() {
        }
    }
}
