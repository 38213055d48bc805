package ru.velsaren.app;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_velsaren = 0x7f070088;

        private drawable() {
        }
    }

    public static final class layout {
        public static int family_yandex_map = 0x7f0b002c;

        private layout() {
        }
    }

    public static final class raw {
        public static int velsaren_sos_siren = 0x7f0d0002;

        private raw() {
        }
    }

    public static final class style {
        public static int Theme_Ryadom = 0x7f0f0263;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f110000;

        private xml() {
        }
    }
}
