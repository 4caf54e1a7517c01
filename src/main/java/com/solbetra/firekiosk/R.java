package com.solbetra.firekiosk;

public final class R {

    private R() {
    }

    public static final class color {
        public static int accent = 0x7F050019;
        public static int banner_background = 0x7F050022;
        public static int brand_blue = 0x7F050023;
        public static int brand_blue_dark = 0x7F050024;
        public static int brand_ink = 0x7F050025;
        public static int chrome_bar = 0x7F05002E;
        public static int chrome_text = 0x7F05002F;
        public static int chrome_text_dim = 0x7F050030;
        public static int kiosk_background = 0x7F05003B;

        private color() {
        }
    }

    public static final class drawable {
        public static int logo_wordmark = 0x7F070057;

        private drawable() {
        }
    }

    public static final class id {
        public static int blockedBanner = 0x7F080056;
        public static int btnExit = 0x7F08005D;
        public static int btnSave = 0x7F08005E;
        public static int btnSetHome = 0x7F08005F;
        public static int btnStart = 0x7F080060;
        public static int checkKiosk = 0x7F08006A;
        public static int homeStatus = 0x7F0800A2;
        public static int inputConfirmPin = 0x7F0800AE;
        public static int inputDomains = 0x7F0800AF;
        public static int inputHomeUrl = 0x7F0800B0;
        public static int inputNewPin = 0x7F0800B1;
        public static int lockdownStatus = 0x7F0800BE;
        public static int pdfClose = 0x7F0800D9;
        public static int pdfSpinner = 0x7F0800DA;
        public static int pdfStatus = 0x7F0800DB;
        public static int pdfStatusPanel = 0x7F0800DC;
        public static int pdfTitle = 0x7F0800DD;
        public static int pdfWeb = 0x7F0800DE;
        public static int popupClose = 0x7F0800E0;
        public static int popupHost = 0x7F0800E1;
        public static int popupLayer = 0x7F0800E2;
        public static int popupTitle = 0x7F0800E3;
        public static int presetNote = 0x7F0800E6;
        public static int progress = 0x7F0800E7;
        public static int root = 0x7F0800F1;
        public static int setupNotice = 0x7F080102;
        public static int web = 0x7F080149;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_kiosk = 0x7F0B001C;
        public static int activity_onboarding = 0x7F0B001D;
        public static int activity_pdf = 0x7F0B001E;
        public static int activity_setup = 0x7F0B001F;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F0C0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int admin_description = 0x7F0D001B;
        public static int admin_label = 0x7F0D001C;
        public static int app_name = 0x7F0D001E;
        public static int blocked_message = 0x7F0D001F;
        public static int btn_exit = 0x7F0D0020;
        public static int btn_save = 0x7F0D0021;
        public static int btn_set_home = 0x7F0D0022;
        public static int btn_start_kiosk = 0x7F0D0023;
        public static int close = 0x7F0D0024;
        public static int download_blocked = 0x7F0D0025;
        public static int help_domains = 0x7F0D0026;
        public static int help_kiosk_enabled = 0x7F0D0027;
        public static int hint_domains = 0x7F0D0028;
        public static int hint_home_url = 0x7F0D0029;
        public static int home_app_ok = 0x7F0D002A;
        public static int home_app_todo = 0x7F0D002B;
        public static int label_confirm_pin = 0x7F0D002C;
        public static int label_domains = 0x7F0D002D;
        public static int label_home_url = 0x7F0D002E;
        public static int label_kiosk_enabled = 0x7F0D002F;
        public static int label_new_pin = 0x7F0D0030;
        public static int logo_description = 0x7F0D0031;
        public static int not_configured = 0x7F0D0032;
        public static int onboarding_intro = 0x7F0D0033;
        public static int onboarding_skip_home = 0x7F0D0034;
        public static int onboarding_skip_home_detail = 0x7F0D0035;
        public static int onboarding_title = 0x7F0D0036;
        public static int pdf_failed = 0x7F0D0037;
        public static int pdf_loading = 0x7F0D0038;
        public static int pin_prompt = 0x7F0D0039;
        public static int pin_required = 0x7F0D003A;
        public static int pin_wrong = 0x7F0D003B;
        public static int setup_title = 0x7F0D003D;
        public static int step_home = 0x7F0D003F;
        public static int step_home_help = 0x7F0D0040;
        public static int step_pin = 0x7F0D0041;
        public static int step_pin_help = 0x7F0D0042;
        public static int step_site = 0x7F0D0043;
        public static int step_site_preset = 0x7F0D0044;
        public static int upload_blocked = 0x7F0D0045;
        public static int warn_default_pin = 0x7F0D0046;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Kiosk = 0x7F0E010A;
        public static int Theme_Setup = 0x7F0E010B;

        private style() {
        }
    }

    public static final class xml {
        public static int device_admin = 0x7F100000;

        private xml() {
        }
    }
}
