package tech.selrarel.sbassist;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_brain = 2131034112;
        public static int ic_microphone = 2131034119;

        private drawable() {
        }
    }

    public static final class raw {
        public static int calibration_sv = 2131296256;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131361793;

        public static int settings_title = 2131361927;

        public static int settings_updates = 2131361930;

        public static int settings_version = 2131361931;

        public static int settings_close = 2131361891;

        public static int settings_server = 2131361922;

        public static int settings_server_change = 2131361923;

        public static int settings_section_connection = 2131361919;

        public static int settings_section_ai = 2131361918;

        public static int settings_model = 2131361905;

        public static int settings_model_choose = 2131361906;

        public static int settings_effort = 2131361894;

        public static int settings_effort_choose = 2131361895;

        public static int settings_provider = 2131361912;

        public static int settings_provider_choose = 2131361913;

        public static int settings_section_voice = 2131361921;

        public static int settings_stt = 2131361925;

        public static int settings_stt_choose = 2131361926;

        public static int settings_tts = 2131361928;

        public static int settings_tts_choose = 2131361929;

        public static int settings_speak_answers = 2131361924;

        public static int settings_section_privacy = 2131361920;

        public static int settings_history_title = 2131361901;

        public static int settings_history_body = 2131361900;

        public static int settings_device = 2131361892;

        public static int settings_pairing_waiting = 2131361911;

        public static int settings_pairing_unpaired = 2131361910;

        public static int settings_pairing_paired = 2131361909;

        public static int settings_pairing_attention = 2131361907;

        public static int settings_pairing_manage = 2131361908;

        public static int settings_local_only_title = 2131361903;

        public static int settings_local_only_body = 2131361902;

        public static int settings_section_advanced = 2131361917;

        public static int settings_assistant = 2131361890;

        public static int settings_locked = 2131361904;

        public static int settings_follow_up = 2131361899;

        public static int settings_diagnostics = 2131361893;

        public static int settings_save = 2131361914;

        public static int settings_saving = 2131361916;

        public static int settings_save_description = 2131361915;

        public static int settings_failure_models = 2131361896;

        public static int settings_failure_server = 2131361898;

        public static int settings_failure_save = 2131361897;

        public static int pairing_title = 2131361884;

        public static int pairing_unpaired_body = 2131361886;

        public static int pairing_paired_title = 2131361880;

        public static int pairing_paired_body = 2131361879;

        public static int pairing_browser_title = 2131361870;

        public static int pairing_browser_body = 2131361869;

        public static int pairing_start = 2131361882;

        public static int pairing_start_description = 2131361883;

        public static int pairing_cancel = 2131361871;

        public static int pairing_cancel_description = 2131361872;

        public static int pairing_retry = 2131361881;

        public static int pairing_back_description = 2131361868;

        public static int pairing_unpair = 2131361885;

        public static int pairing_manual_label = 2131361878;

        public static int pairing_failure_network = 2131361876;

        public static int pairing_failure_server = 2131361877;

        public static int pairing_failure_invalid_response = 2131361875;

        public static int pairing_failure_expired = 2131361874;

        public static int pairing_failure_denied = 2131361873;

        private string() {
        }
    }

    public static final class style {
        public static int OverlayTheme = 2131427332;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131558400;

        public static int data_extraction_rules = 2131558401;

        public static int interaction_service = 2131558402;

        public static int recognition_service = 2131558403;

        public static int update_file_paths = 2131558404;

        private xml() {
        }
    }
}
