package com.example.dbppa;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int countries_names = 2130903040;
        public static int countries_phone_codes = 2130903041;
        public static int gender = 2130903042;
        public static int passing_out_band = 2130903043;
        public static int passing_out_class = 2130903044;
    }

    public static final class color {
        private color() {}

        public static int black = 2131099681;
        public static int white = 2131100423;
    }

    public static final class drawable {
        private drawable() {}

        public static int dbppa_launcher_background = 2131230850;
        public static int donbosco = 2131230856;
        public static int ic_launcher_background = 2131230867;
        public static int ic_launcher_foreground = 2131230868;
        public static int input_text_box = 2131230878;
        public static int institutionlogo = 2131230879;
    }

    public static final class id {
        private id() {}

        public static int AdmissionNumber = 2131296257;
        public static int AlternateEMailId = 2131296258;
        public static int AlumniId = 2131296259;
        public static int AlumniName = 2131296260;
        public static int CurrentDomicileCity = 2131296264;
        public static int CurrentDomicileCountry = 2131296265;
        public static int DateOfBirth = 2131296266;
        public static int EMail = 2131296267;
        public static int Gender = 2131296269;
        public static int GetList = 2131296270;
        public static int PassingOutClass = 2131296273;
        public static int PassingOutYear = 2131296274;
        public static int PhoneNumber = 2131296275;
        public static int PhoneNumberCountryCode = 2131296276;
        public static int SubmitButton = 2131296282;
        public static int TenthStandardExamNumber = 2131296285;
        public static int TwelfthStandardExamNumber = 2131296286;
        public static int chooseYourselfPrompt = 2131296388;
        public static int enterOTPPrompt = 2131296456;
        public static int event_duration = 2131296458;
        public static int event_image = 2131296459;
        public static int event_name = 2131296460;
        public static int events_archive = 2131296461;
        public static int events_list = 2131296462;
        public static int forth_coming_events = 2131296480;
        public static int fragment_main_activity = 2131296482;
        public static int imageView2 = 2131296506;
        public static int imageView3 = 2131296507;
        public static int individual_main_Container = 2131296511;
        public static int input_section = 2131296513;
        public static int login = 2131296530;
        public static int loginButton = 2131296531;
        public static int main = 2131296533;
        public static int main_fragment_Container = 2131296534;
        public static int next_button = 2131296605;
        public static int one_event = 2131296617;
        public static int otpInput = 2131296632;
        public static int partialName = 2131296642;
        public static int passingOutYearBand = 2131296643;
        public static int posters = 2131296652;
        public static int pplList = 2131296653;
        public static int pplListSpinner = 2131296654;
        public static int prev_button = 2131296656;
        public static int progressBar = 2131296657;
        public static int registration = 2131296663;
        public static int registration_inputs = 2131296664;
        public static int sendTOTPButton = 2131296696;
        public static int show_upcoming_events = 2131296703;
        public static int single_student_information = 2131296705;
        public static int textView = 2131296759;
        public static int textView10 = 2131296760;
        public static int textView11 = 2131296761;
        public static int textView12 = 2131296762;
        public static int textView13 = 2131296763;
        public static int textView14 = 2131296764;
        public static int textView15 = 2131296765;
        public static int textView16 = 2131296766;
        public static int textView17 = 2131296767;
        public static int textView2 = 2131296768;
        public static int textView3 = 2131296769;
        public static int textView4 = 2131296770;
        public static int textView5 = 2131296771;
        public static int textView6 = 2131296772;
        public static int textView7 = 2131296773;
        public static int textView8 = 2131296774;
        public static int textView9 = 2131296775;
        public static int viewBatchmatesButton = 2131296810;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131492892;
        public static int fragment_events_archives = 2131492909;
        public static int fragment_forth_coming_events = 2131492910;
        public static int fragment_individual_main = 2131492911;
        public static int fragment_individual_menu = 2131492912;
        public static int fragment_login = 2131492913;
        public static int fragment_main_menu = 2131492914;
        public static int fragment_registration = 2131492915;
        public static int fragment_view_batch_mates = 2131492916;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int dbppa_launcher = 2131623936;
        public static int dbppa_launcher_foreground = 2131623937;
        public static int dbppa_launcher_round = 2131623938;
        public static int ic_launcher = 2131623939;
        public static int ic_launcher_foreground = 2131623940;
        public static int ic_launcher_round = 2131623941;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
        public static int back_to_events_archive = 2131755038;
        public static int back_to_upcoming_events = 2131755039;
        public static int date_of_birth = 2131755057;
        public static int don_bosco_past_pupils_association_ndon_bosco_mat_hr_sec_school_negmore_chennai_india = 2131755058;
        public static int events_archive = 2131755061;
        public static int forth_coming_events = 2131755065;
        public static int hello_blank_fragment = 2131755066;
        public static int login = 2131755070;
        public static int next = 2131755171;
        public static int phone_number_nnumbers_may_be_hyphenated_like_123_345_567 = 2131755177;
        public static int prev = 2131755178;
        public static int registration = 2131755179;
        public static int select_date = 2131755184;
        public static int welcome = 2131755188;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_DBPPA = 2131820633;
        public static int Theme_DBPPA = 2131821095;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
    }
}
