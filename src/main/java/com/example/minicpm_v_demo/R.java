package com.example.minicpm_v_demo;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int ic_launcher_background = 2131034208;
        public static int on_primary = 2131034835;
        public static int on_primary_container = 2131034836;
        public static int on_secondary = 2131034837;
        public static int on_secondary_container = 2131034838;
        public static int on_surface = 2131034839;
        public static int on_surface_variant = 2131034840;
        public static int outline = 2131034841;
        public static int primary = 2131034842;
        public static int primary_container = 2131034843;
        public static int secondary = 2131034854;
        public static int secondary_container = 2131034855;
        public static int surface = 2131034860;
        public static int surface_variant = 2131034861;
        public static int white = 2131034870;

        private color() {}
    }

    public static final class drawable {
        public static int bg_input_bar = 2131165305;
        public static int bg_video_play_badge = 2131165306;
        public static int ic_delete = 2131165329;
        public static int ic_image = 2131165330;
        public static int ic_image_slice = 2131165331;
        public static int ic_lightbulb = 2131165333;
        public static int ic_pause = 2131165341;
        public static int ic_play_arrow = 2131165342;
        public static int ic_send = 2131165344;
        public static int ic_settings = 2131165345;

        private drawable() {}
    }

    public static final class id {
        public static int appBarLayout = 2131230800;
        public static int btn_clear_chat = 2131230819;
        public static int btn_clear_ref = 2131230820;
        public static int btn_delete_model = 2131230821;
        public static int btn_download = 2131230822;
        public static int btn_generate = 2131230823;
        public static int btn_image = 2131230824;
        public static int btn_image_slice = 2131230825;
        public static int btn_language = 2131230826;
        public static int btn_load_model = 2131230827;
        public static int btn_model_manager = 2131230828;
        public static int btn_play_pause = 2131230829;
        public static int btn_play_ref = 2131230830;
        public static int btn_preset_female = 2131230831;
        public static int btn_preset_male = 2131230832;
        public static int btn_record = 2131230833;
        public static int btn_send = 2131230834;
        public static int btn_stop_generating = 2131230835;
        public static int btn_suggestion_1 = 2131230836;
        public static int btn_suggestion_2 = 2131230837;
        public static int btn_think = 2131230838;
        public static int card_input_bar = 2131230843;
        public static int card_playback = 2131230844;
        public static int coordinator_tts = 2131230873;
        public static int divider_thinking = 2131230901;
        public static int et_input = 2131230923;
        public static int et_tts_text = 2131230924;
        public static int fl_user_image_container = 2131230939;
        public static int iv_selected = 2131230975;
        public static int iv_user_image = 2131230976;
        public static int iv_video_play_badge = 2131230977;
        public static int layout_input = 2131230982;
        public static int layout_thinking = 2131230983;
        public static int layout_thinking_header = 2131230984;
        public static int progress_download = 2131231110;
        public static int progress_generate = 2131231111;
        public static int progress_image = 2131231113;
        public static int recycler_chat = 2131231117;
        public static int recycler_models = 2131231118;
        public static int slider_cfg = 2131231160;
        public static int slider_image_slice = 2131231161;
        public static int slider_playback = 2131231162;
        public static int slider_timesteps = 2131231163;
        public static int toolbar = 2131231227;
        public static int tv_ai_text = 2131231239;
        public static int tv_cfg_value = 2131231240;
        public static int tv_image_info = 2131231241;
        public static int tv_image_slice_value = 2131231242;
        public static int tv_language_value = 2131231243;
        public static int tv_model_desc = 2131231244;
        public static int tv_model_name = 2131231245;
        public static int tv_model_status = 2131231246;
        public static int tv_play_time = 2131231247;
        public static int tv_ref_audio_info = 2131231248;
        public static int tv_status = 2131231249;
        public static int tv_thinking_arrow = 2131231250;
        public static int tv_thinking_label = 2131231251;
        public static int tv_thinking_text = 2131231252;
        public static int tv_timesteps_hint = 2131231253;
        public static int tv_timesteps_value = 2131231254;
        public static int tv_title = 2131231255;
        public static int tv_user_text = 2131231256;
        public static int tv_welcome_desc = 2131231257;
        public static int tv_welcome_title = 2131231258;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_model_manager = 2131427357;
        public static int activity_tts = 2131427358;
        public static int dialog_image_slice = 2131427375;
        public static int item_ai_message = 2131427376;
        public static int item_model_card = 2131427377;
        public static int item_user_message = 2131427378;
        public static int item_welcome_card = 2131427379;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int add_image = 2131689499;
        public static int app_name = 2131689501;
        public static int app_title = 2131689502;
        public static int app_title_text = 2131689503;
        public static int cancel = 2131689518;
        public static int clear_chat = 2131689522;
        public static int clear_chat_confirm = 2131689523;
        public static int clear_chat_toast = 2131689524;
        public static int confirm = 2131689526;
        public static int delete = 2131689527;
        public static int delete_dialog_message = 2131689528;
        public static int delete_dialog_title = 2131689529;
        public static int delete_model_files = 2131689530;
        public static int disclaimer = 2131689531;
        public static int download = 2131689532;
        public static int download_416_mismatch = 2131689533;
        public static int download_all_complete = 2131689534;
        public static int download_cancelled = 2131689535;
        public static int download_complete_short = 2131689536;
        public static int download_complete_status = 2131689537;
        public static int download_complete_toast = 2131689538;
        public static int download_failed = 2131689539;
        public static int download_fetching_file = 2131689540;
        public static int download_file_complete = 2131689541;
        public static int download_file_ready = 2131689542;
        public static int download_md5_failed = 2131689543;
        public static int download_preparing = 2131689544;
        public static int download_prompt_all_missing = 2131689545;
        public static int download_prompt_hint = 2131689546;
        public static int download_prompt_incomplete = 2131689547;
        public static int download_prompt_mmproj_missing = 2131689548;
        public static int download_prompt_title = 2131689549;
        public static int download_race_fetching = 2131689550;
        public static int download_race_start = 2131689551;
        public static int download_race_winner = 2131689552;
        public static int download_resuming = 2131689553;
        public static int download_resuming_src = 2131689554;
        public static int download_verifying_existing = 2131689555;
        public static int download_verifying_existing_src = 2131689556;
        public static int download_verifying_md5 = 2131689557;
        public static int error_decode_image = 2131689559;
        public static int error_read_image = 2131689561;
        public static int go_download = 2131689565;
        public static int hint_input = 2131689567;
        public static int hint_server = 2131689568;
        public static int image_desc = 2131689570;
        public static int image_slice_apply_toast = 2131689571;
        public static int image_slice_dialog_title = 2131689572;
        public static int image_slice_hint = 2131689573;
        public static int image_slice_label_max = 2131689574;
        public static int image_slice_label_min = 2131689575;
        public static int image_slice_pending_toast = 2131689576;
        public static int image_slice_settings = 2131689577;
        public static int language_picker_title = 2131689579;
        public static int later = 2131689580;
        public static int load_model = 2131689581;
        public static int model_desc_minicpm5 = 2131689620;
        public static int model_desc_minicpm5_2b = 2131689621;
        public static int model_desc_v4 = 2131689622;
        public static int model_desc_v46 = 2131689623;
        public static int model_desc_voxcpm2 = 2131689624;
        public static int model_files_deleted = 2131689625;
        public static int model_management = 2131689626;
        public static int no_model_file = 2131689689;
        public static int notification_channel_desc = 2131689690;
        public static int notification_channel_name = 2131689691;
        public static int notification_download_title = 2131689692;
        public static int reload_model = 2131689698;
        public static int select_model = 2131689703;
        public static int send = 2131689704;
        public static int settings_language = 2131689705;
        public static int source_direct = 2131689708;
        public static int status_downloading = 2131689710;
        public static int status_error = 2131689711;
        public static int status_generating = 2131689712;
        public static int status_initialized = 2131689713;
        public static int status_initializing = 2131689714;
        public static int status_loading = 2131689715;
        public static int status_prefilling_image = 2131689716;
        public static int status_ready = 2131689717;
        public static int status_uninitialized = 2131689718;
        public static int status_unloading = 2131689719;
        public static int stop_generating = 2131689720;
        public static int suggestion_1 = 2131689721;
        public static int suggestion_1_text = 2131689722;
        public static int suggestion_2 = 2131689723;
        public static int suggestion_2_text = 2131689724;
        public static int switched_to_download = 2131689725;
        public static int switched_to_load = 2131689726;
        public static int switching_to = 2131689727;
        public static int think_toggle = 2131689728;
        public static int thinking_in_progress = 2131689729;
        public static int thinking_process = 2131689730;
        public static int toast_already_downloaded = 2131689731;
        public static int toast_already_loading = 2131689732;
        public static int toast_clear_chat_failed = 2131689733;
        public static int toast_delete_failed = 2131689734;
        public static int toast_downloading = 2131689735;
        public static int toast_empty_input = 2131689736;
        public static int toast_image_failed = 2131689737;
        public static int toast_load_failed = 2131689738;
        public static int toast_load_model_first = 2131689739;
        public static int toast_load_success = 2131689740;
        public static int toast_model_load_failed = 2131689741;
        public static int toast_model_loaded = 2131689742;
        public static int toast_model_not_found = 2131689743;
        public static int toast_no_files_to_delete = 2131689744;
        public static int toast_notification_denied = 2131689745;
        public static int toast_unsupported_file = 2131689746;
        public static int toast_video_failed = 2131689747;
        public static int toast_wait_video = 2131689748;
        public static int tts_acoustic_missing = 2131689749;
        public static int tts_baselm_missing = 2131689750;
        public static int tts_cancel = 2131689751;
        public static int tts_cancelled = 2131689752;
        public static int tts_cfg_label = 2131689753;
        public static int tts_clear_ref = 2131689754;
        public static int tts_download_prompt_message = 2131689755;
        public static int tts_download_prompt_title = 2131689756;
        public static int tts_error = 2131689757;
        public static int tts_generate = 2131689758;
        public static int tts_generate_done = 2131689759;
        public static int tts_generate_failed = 2131689760;
        public static int tts_generating = 2131689761;
        public static int tts_header_guide = 2131689762;
        public static int tts_header_subtitle = 2131689763;
        public static int tts_loading_model = 2131689764;
        public static int tts_model_load_failed = 2131689765;
        public static int tts_params_label = 2131689766;
        public static int tts_play_failed = 2131689767;
        public static int tts_play_ref = 2131689768;
        public static int tts_playback_label = 2131689769;
        public static int tts_preset_female = 2131689770;
        public static int tts_preset_load_failed = 2131689771;
        public static int tts_preset_male = 2131689772;
        public static int tts_preset_ref_label = 2131689773;
        public static int tts_record = 2131689774;
        public static int tts_record_permission_denied = 2131689775;
        public static int tts_recording = 2131689776;
        public static int tts_ref_audio_label = 2131689777;
        public static int tts_ref_recorded = 2131689778;
        public static int tts_stop_record = 2131689779;
        public static int tts_text_empty = 2131689780;
        public static int tts_text_hint = 2131689781;
        public static int tts_text_label = 2131689782;
        public static int tts_timesteps_hint = 2131689783;
        public static int tts_timesteps_label = 2131689784;
        public static int tts_title = 2131689785;
        public static int tts_voice_design_hint = 2131689786;
        public static int video_frame_info = 2131689787;
        public static int video_label = 2131689788;
        public static int video_only_v46 = 2131689789;
        public static int video_preprocessing_done = 2131689790;
        public static int video_processing_progress = 2131689791;
        public static int welcome_desc = 2131689792;
        public static int welcome_desc_text = 2131689793;
        public static int welcome_title = 2131689794;
        public static int welcome_title_text = 2131689795;

        private string() {}
    }

    public static final class style {
        public static int Theme_MiniCPMVdemo = 2131755633;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int network_security_config = 2131886082;

        private xml() {}
    }
}
