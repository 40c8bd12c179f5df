package com.example.govori;

public final class R {
  private R() {
  }

  public static final class color {
    public static int black = 2130968578;

    public static int purple_200 = 2130968594;

    public static int purple_500 = 2130968595;

    public static int purple_700 = 2130968596;

    public static int teal_200 = 2130968597;

    public static int teal_700 = 2130968598;

    public static int white = 2130968601;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131099677;

    public static int ic_launcher_foreground = 2131099678;

    public static int photo = 2131099692;

    public static int sample_image = 2131099693;

    public static int messege_icon_24 = 2131099694;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131361792;

    public static int ic_launcher_background = 2131361793;

    public static int ic_launcher_foreground = 2131361794;

    public static int ic_launcher_monochrome = 2131361795;

    public static int ic_launcher_round = 2131361796;

    private mipmap() {
    }
  }

  public static final class raw {
    public static int jetton = 2131427328;

    public static int sample_audio = 2131427329;

    public static int victory = 2131427330;

    private raw() {
    }
  }

  public static final class string {
    public static int above_grid = 2131492864;

    public static int add_card_desc = 2131492865;

    public static int add_card_title = 2131492866;

    public static int add_category_desc = 2131492867;

    public static int add_category_title = 2131492868;

    public static int add_sentence_desc = 2131492869;

    public static int add_sentence_title = 2131492870;

    public static int add_set_desc = 2131492871;

    public static int add_set_title = 2131492872;

    public static int add_to_selected = 2131492873;

    public static int admin_card_behavior = 2131492874;

    public static int admin_check_updates = 2131492875;

    public static int admin_screen_title = 2131492876;

    public static int admin_settings_tts = 2131492877;

    public static int admin_tabs_cards = 2131492878;

    public static int admin_tabs_categories = 2131492879;

    public static int admin_tabs_sentences = 2131492880;

    public static int admin_tabs_sets = 2131492881;

    public static int always_show = 2131492882;

    public static int android_tts_provider = 2131492883;

    public static int android_tts_provider_note = 2131492884;

    public static int app_name = 2131492886;

    public static int arasaac_option = 2131492887;

    public static int arasaac_search_title = 2131492888;

    public static int audio_cache_stats = 2131492889;

    public static int back_button = 2131492891;

    public static int back_button_desc = 2131492892;

    public static int below_grid = 2131492893;

    public static int camera_option = 2131492901;

    public static int cancel_button = 2131492902;

    public static int card_category_label = 2131492903;

    public static int card_click_behavior = 2131492904;

    public static int card_name_hint = 2131492905;

    public static int card_save_failed = 2131492906;

    public static int card_sorting = 2131492907;

    public static int category_name_hint = 2131492908;

    public static int category_placeholder = 2131492909;

    public static int change_pattern = 2131492910;

    public static int change_pattern_title = 2131492911;

    public static int clear_selected_on_speak = 2131492912;

    public static int close_category_on_add = 2131492913;

    public static int communicator_history_badge_ai = 2131492934;

    public static int communicator_history_badge_manual = 2131492935;

    public static int communicator_history_badge_pending = 2131492936;

    public static int communicator_history_badge_phrase = 2131492937;

    public static int communicator_history_badge_synced = 2131492938;

    public static int communicator_history_cancel = 2131492939;

    public static int communicator_history_cards_format = 2131492940;

    public static int communicator_history_edit_phrase = 2131492941;

    public static int communicator_history_edit_phrase_title = 2131492942;

    public static int communicator_history_empty = 2131492943;

    public static int communicator_history_filter_all = 2131492944;

    public static int communicator_history_filter_moderated = 2131492945;

    public static int communicator_history_filter_unmoderated = 2131492946;

    public static int communicator_history_menu_title = 2131492947;

    public static int communicator_history_phrase_label = 2131492948;

    public static int communicator_history_save = 2131492949;

    public static int communicator_history_title = 2131492950;

    public static int confirm_category_deletion_message = 2131492951;

    public static int confirm_category_deletion_title = 2131492952;

    public static int confirm_deletion_message = 2131492953;

    public static int confirm_deletion_title = 2131492954;

    public static int confirm_set_deletion_message = 2131492955;

    public static int confirm_set_deletion_title = 2131492956;

    public static int create_first_card = 2131492957;

    public static int crop_desc = 2131492958;

    public static int cropping_title = 2131492959;

    public static int current_version_format = 2131492960;

    public static int default_pattern_note = 2131492962;

    public static int delete_button = 2131492964;

    public static int demo_bundle_locale = 2131492965;

    public static int done_button = 2131492966;

    public static int downloading_update = 2131492967;

    public static int draw_new_pattern = 2131492968;

    public static int edit_card_title = 2131492970;

    public static int edit_category_title = 2131492971;

    public static int edit_sentence_title = 2131492972;

    public static int edit_set_title = 2131492973;

    public static int empty_state = 2131492974;

    public static int first_card_empty_message = 2131492975;

    public static int first_card_empty_title = 2131492976;

    public static int gallery_option = 2131492977;

    public static int generated_sentence_hint = 2131492978;

    public static int generated_sentences_title = 2131492979;

    public static int image_search_billing_cost = 2131492980;

    public static int image_search_billing_exhausted = 2131492981;

    public static int image_search_billing_low = 2131492982;

    public static int later_button = 2131492985;

    public static int latest_version_message = 2131492986;

    public static int local_voice = 2131492987;

    public static int local_voice_short = 2131492988;

    public static int main_screen_display = 2131493055;

    public static int menu_button_desc = 2131493056;

    public static int move_down_desc = 2131493057;

    public static int move_up_desc = 2131493058;

    public static int navigation_bar_note = 2131493059;

    public static int network_required = 2131493061;

    public static int new_version_format = 2131493062;

    public static int no_cards = 2131493063;

    public static int no_cards_display = 2131493064;

    public static int no_category = 2131493065;

    public static int no_generated_sentences = 2131493066;

    public static int no_russian_voices = 2131493067;

    public static int no_updates_found = 2131493068;

    public static int nothing_found = 2131493070;

    public static int ok_button = 2131493071;

    public static int open_menu_desc = 2131493072;

    public static int panel_visibility = 2131493073;

    public static int pattern_lock_attempts_left = 2131493074;

    public static int pattern_lock_title = 2131493075;

    public static int pattern_lock_wrong = 2131493076;

    public static int patterns_not_match = 2131493077;

    public static int play_audio_text = 2131493078;

    public static int play_demo_desc = 2131493079;

    public static int remove_on_repeat_click = 2131493082;

    public static int reorder_instruction = 2131493083;

    public static int repeat_pattern = 2131493084;

    public static int require_pattern_admin = 2131493085;

    public static int russian_tts_voices = 2131493086;

    public static int save_button = 2131493087;

    public static int save_voice_choice = 2131493088;

    public static int scroll_cards_by_screen = 2131493089;

    public static int search_button = 2131493090;

    public static int search_general = 2131493091;

    public static int search_hint = 2131493092;

    public static int search_hint_arasaac = 2131493093;

    public static int security_section = 2131493094;

    public static int selected_cards_panel_position = 2131493096;

    public static int selected_image_desc = 2131493097;

    public static int sentence_key_format = 2131493098;

    public static int sentence_key_hint = 2131493099;

    public static int set_active_desc = 2131493100;

    public static int set_cards_in_set = 2131493101;

    public static int set_categories_none = 2131493102;

    public static int set_categories_title = 2131493103;

    public static int set_inactive_desc = 2131493104;

    public static int set_name_hint = 2131493105;

    public static int settings_display_behavior = 2131493106;

    public static int show_categories = 2131493107;

    public static int show_category_navigation = 2131493108;

    public static int show_navigation_bar = 2131493109;

    public static int show_status_bar = 2131493110;

    public static int show_when_selected = 2131493111;

    public static int size_format = 2131493112;

    public static int sort_alphabetically = 2131493114;

    public static int sort_ascending = 2131493115;

    public static int sort_by_frequency = 2131493116;

    public static int sort_by_last_use = 2131493117;

    public static int sort_custom = 2131493118;

    public static int sort_descending = 2131493119;

    public static int sort_direction = 2131493120;

    public static int sort_frequently_used_first = 2131493121;

    public static int sort_mode_off_desc = 2131493122;

    public static int sort_mode_on_desc = 2131493123;

    public static int sort_rarely_used_first = 2131493124;

    public static int status_bar_note = 2131493128;

    public static int system_section = 2131493131;

    public static int take_photo_desc = 2131493133;

    public static int telegram_bot_token = 2131493134;

    public static int telegram_chat_ids = 2131493135;

    public static int telegram_note = 2131493136;

    public static int telegram_save = 2131493137;

    public static int telegram_section = 2131493138;

    public static int telegram_send_communicator = 2131493139;

    public static int tts_api_requirement = 2131493143;

    public static int unsplash_option = 2131493144;

    public static int unsplash_search_title = 2131493145;

    public static int update_available_title = 2131493146;

    public static int update_button = 2131493147;

    public static int voice_auto_save_note = 2131493148;

    public static int voice_gender_female = 2131493149;

    public static int voice_gender_male = 2131493150;

    public static int voice_info_format = 2131493151;

    public static int voice_locale_default = 2131493152;

    public static int voice_source = 2131493153;

    public static int voice_source_note = 2131493154;

    public static int whats_new = 2131493155;

    public static int workspace_default_group_name = 2131493156;

    public static int workspace_server_group_name = 2131493157;

    public static int yandex_billing_cost = 2131493158;

    public static int yandex_billing_exhausted = 2131493159;

    public static int yandex_billing_low = 2131493160;

    public static int yandex_billing_warning = 2131493161;

    public static int yandex_option = 2131493162;

    public static int yandex_provider = 2131493163;

    public static int yandex_provider_note = 2131493164;

    public static int yandex_search_title = 2131493165;

    public static int action_play_again = 2131493166;

    public static int action_save = 2131493167;

    public static int delete = 2131493168;

    public static int edit = 2131493169;

    public static int play_message = 2131493170;

    public static int send_again = 2131493171;

    public static int settings_edit = 2131493172;

    public static int view = 2131493173;

    public static int your_message_title = 2131493174;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_Govori = 2131558410;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 2131689472;

    public static int data_extraction_rules = 2131689473;

    public static int file_paths = 2131689474;

    private xml() {
    }
  }
}
