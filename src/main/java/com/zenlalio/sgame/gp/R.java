package com.zenlalio.sgame.gp;

public final class R {
    private R() {}
    public static final class mipmap {
        private mipmap() {}
        public static int app_icon = 0x7f0f0000;
        public static int app_icon_round = 0x7f0f0001;
    }
    public static final class raw {
        private raw() {}
        public static int applovin_settings = 0x7f110001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f120029;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f120076;
        public static int default_web_client_id = 0x7f1200ab;
        public static int game_view_content_description = 0x7f120108;
        public static int gcm_defaultSenderId = 0x7f120109;
        public static int google_api_key = 0x7f12010d;
        public static int google_app_id = 0x7f12010e;
        public static int google_crash_reporting_api_key = 0x7f12010f;
        public static int google_storage_bucket = 0x7f120110;
        public static int project_id = 0x7f12018f;
    }
}
