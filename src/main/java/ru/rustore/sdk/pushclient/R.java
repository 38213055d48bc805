package ru.rustore.sdk.pushclient;

public final class R {

    private R() {
    }

    public static final class color {
        public static int push_client_alert_dialog_button = 0x7f05024e;

        private color() {
        }
    }

    public static final class drawable {
        public static int vkpns_default_notification_icon = 0x7f0700b7;

        private drawable() {
        }
    }

    public static final class string {

        public static int push_client_common_cancel = 0x7f0e00d5;
        public static int push_client_common_close = 0x7f0e00d6;
        public static int push_client_common_not_now = 0x7f0e00d7;
        public static int push_client_common_ok = 0x7f0e00d8;
        public static int push_client_default_open_error = 0x7f0e00d9;
        public static int ru_store_push_client_background_work_unavailable_button = 0x7f0e00dc;
        public static int ru_store_push_client_background_work_unavailable_text = 0x7f0e00dd;
        public static int ru_store_push_client_background_work_unavailable_title = 0x7f0e00de;
        public static int ru_store_push_client_not_installed_button = 0x7f0e00df;
        public static int ru_store_push_client_not_installed_text = 0x7f0e00e0;
        public static int ru_store_push_client_not_installed_title = 0x7f0e00e1;
        public static int ru_store_push_client_outdated_button = 0x7f0e00e2;
        public static int ru_store_push_client_outdated_text = 0x7f0e00e3;
        public static int ru_store_push_client_outdated_title = 0x7f0e00e4;
        public static int ru_store_push_client_unknown_feature_text = 0x7f0e00e5;
        public static int ru_store_push_client_unknown_feature_title = 0x7f0e00e6;
        public static int ru_store_push_client_user_unauthorized_button = 0x7f0e00e7;
        public static int ru_store_push_client_user_unauthorized_text = 0x7f0e00e8;
        public static int ru_store_push_client_user_unauthorized_title = 0x7f0e00e9;
        public static int vkpns_default_notification_channel_name = 0x7f0e00f6;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PushClient_Transparent = 0x7f0f0262;

        private style() {
        }
    }
}
