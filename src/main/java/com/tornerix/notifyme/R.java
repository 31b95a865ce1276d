package com.tornerix.notifyme;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f050040;
        public static int notifyme_notification_accent = 0x7f05004f;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070072;
        public static int ic_launcher_foreground_logo = 0x7f070073;
        public static int ic_stat_notify = 0x7f070074;
        private drawable() {}
    }

    public static final class id {
        public static int widget_battery_temp_image = 0x7f0800e1;
        public static int widget_battery_temp_root = 0x7f0800e2;
        public static int widget_charging_wattage_image = 0x7f0800e3;
        public static int widget_charging_wattage_root = 0x7f0800e4;
        public static int widget_cpu_temp_image = 0x7f0800e5;
        public static int widget_cpu_temp_root = 0x7f0800e6;
        private id() {}
    }

    public static final class layout {
        public static int widget_battery_temp = 0x7f0b0029;
        public static int widget_charging_wattage = 0x7f0b002a;
        public static int widget_cpu_temp = 0x7f0b002b;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001e;
        public static int battery_temp_widget_description = 0x7f0e001f;
        public static int battery_temp_widget_name = 0x7f0e0020;
        public static int charging_wattage_widget_description = 0x7f0e0028;
        public static int charging_wattage_widget_name = 0x7f0e0029;
        public static int cpu_temp_widget_description = 0x7f0e003e;
        public static int cpu_temp_widget_name = 0x7f0e003f;
        public static int default_notification_channel_id = 0x7f0e0041;
        public static int gcm_defaultSenderId = 0x7f0e0045;
        public static int google_api_key = 0x7f0e0046;
        public static int google_app_id = 0x7f0e0047;
        public static int google_crash_reporting_api_key = 0x7f0e0048;
        public static int google_storage_bucket = 0x7f0e0049;
        public static int notification_channel_description = 0x7f0e0090;
        public static int notification_channel_name = 0x7f0e0091;
        public static int project_id = 0x7f0e0092;
        private string() {}
    }

    public static final class style {
        public static int Theme_NotifyMe = 0x7f0f010e;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f110000;
        public static int battery_temp_widget_info = 0x7f110001;
        public static int charging_wattage_widget_info = 0x7f110002;
        public static int cpu_temp_widget_info = 0x7f110003;
        public static int data_extraction_rules = 0x7f110004;
        public static int file_paths = 0x7f110005;
        private xml() {}
    }
}
