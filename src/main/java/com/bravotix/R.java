package com.bravotix;

public final class R {

    public static final class drawable {
        public static int bg_button_green = 2131165305;
        public static int bg_button_red = 2131165306;
        public static int bg_button_yellow = 2131165307;
        public static int bg_circle_white = 2131165308;
        public static int bg_edit_text = 2131165309;
        public static int bg_input = 2131165310;
        public static int bg_rounded_blue = 2131165311;
        public static int bg_rounded_white = 2131165312;
        public static int bill = 2131165313;
        public static int budget = 2131165322;
        public static int compose = 2131165323;
        public static int edit = 2131165329;
        public static int edit_text_bg = 2131165330;
        public static int end_user = 2131165331;
        public static int ic_add = 2131165332;
        public static int ic_arrow_drop_down = 2131165334;
        public static int ic_back_arrow = 2131165335;
        public static int ic_block = 2131165336;
        public static int ic_check = 2131165343;
        public static int ic_paste_new = 2131165354;
        public static int ic_summary = 2131165356;
        public static int man = 2131165368;
        public static int notepad = 2131165417;
        public static int options = 2131165431;
        public static int profile = 2131165432;
        public static int profits = 2131165433;
        public static int recruiting = 2131165434;
        public static int schedule = 2131165435;
        public static int time = 2131165437;
        public static int user_logout = 2131165440;

        private drawable() {}
    }

    public static final class color {
        public static int black = 2131034145;
        public static int blue_dark = 2131034146;
        public static int blue_primary = 2131034147;
        public static int green = 2131034208;
        public static int grey_bg = 2131034209;
        public static int light_gray = 2131034212;
        public static int primary_blue = 2131034866;
        public static int purple_200 = 2131034875;
        public static int purple_500 = 2131034876;
        public static int purple_700 = 2131034877;
        public static int red = 2131034878;
        public static int teal_200 = 2131034891;
        public static int teal_700 = 2131034892;
        public static int text_black = 2131034893;
        public static int text_gray = 2131034894;
        public static int text_grey = 2131034895;
        public static int white = 2131034900;

        private color() {}
    }

    public static final class menu {
        public static int menu_user_drawer = 2131558400;

        private menu() {}
    }

    public static final class id {
        public static int btnGanan = 2131230837;
        public static int btnCommission = 2131230828;
        public static int btnAccount = 2131230819;
        public static int btnPast = 2131230842;
        public static int btnOptions = 2131230841;
        public static int tvAppTitle = 2131231259;
        public static int tvNextId = 2131231278;
        public static int tvGrandTotal = 2131231269;
        public static int rvItems = 2131231148;
        public static int btnCopy = 2131230830;
        public static int btnClear = 2131230826;
        public static int btnClipboard = 2131230827;
        public static int btnAkway = 2131230821;
        public static int btnBaungcha = 2131230823;
        public static int tvSelectedTime = 2131231283;
        public static int etNumber = 2131230940;
        public static int etAmount = 2131230933;
        public static int btnDelete = 2131230833;
        public static int btnSummary = 2131230845;
        public static int btnDatePicker = 2131230832;
        public static int btnReplace = 2131230843;
        public static int btnChangePassword = 2131230825;
        public static int tvVoucherNo = 2131231291;
        public static int tvDate = 2131231266;
        public static int rvDetailItems = 2131231147;
        public static int btnLogin = 2131230839;
        public static int etUsername = 2131230945;
        public static int etPassword = 2131230942;
        public static int btnTogglePassword = 2131230846;
        public static int cbRememberMe = 2131230853;
        public static int btnBack = 2131230822;
        public static int btnMyAccount = 2131230840;
        public static int layoutTimeSelect = 2131231004;
        public static int recyclerView = 2131231138;
        public static int tvEmpty = 2131231267;
        public static int tvId = 2131231271;
        public static int tvTotalAmount = 2131231289;
        public static int etSearchText = 2131230944;
        public static int etReplaceText = 2131230943;
        public static int btnEdit = 2131230834;
        public static int tvNavCommission = 2131231274;
        public static int fabAdd = 2131230949;
        public static int etId = 2131230938;
        public static int btnSave = 2131230844;
        public static int btnCancel = 2131230824;
        public static int drawer_layout = 2131230918;
        public static int toolbar = 2131231246;
        public static int profileCard = 2131231132;
        public static int tvNavUser = 2131231276;
        public static int tvPassword = 2131231281;
        public static int tvUsername = 2131231290;
        public static int tvStatus = 2131231284;
        public static int tvStatusLabel = 2131231285;
        public static int switchAccountStatus = 2131231210;
        public static int tvNavCompensation = 2131231275;
        public static int tvCompensation = 2131231264;
        public static int tvGroupAmount = 2131231270;
        public static int tvTitle = 2131231287;
        public static int tvNumber = 2131231279;
        public static int nav_view = 2131231077;
        public static int nav_front_numbers = 2131231075;
        public static int tvCopyTitle = 2131231265;
        public static int tvOriginalText = 2131231280;
        public static int etContent = 2131230937;
        public static int btnCopyEdit = 2131230831;
        public static int btnLedger = 2131230838;
        public static int tvTips = 2131231286;
        public static int nav_closed_numbers = 2131231074;
        public static int tvCommissionLabel = 2131231262;
        public static int buttonsLayout = 2131230848;
        public static int tvItemCount = 2131231272;
        public static int tvError = 2131231268;
        public static int tvCommission = 2131231260;
        public static int tvCommissionRate = 2131231263;
        public static int tvCommissionAmt = 2131231261;
        public static int nav_account = 2131231073;
        public static int etCommission = 2131230934;
        public static int etOldPassword = 2131230941;
        public static int etNewPassword = 2131230939;
        public static int etConfirmPassword = 2131230936;
        public static int btnConfirmChange = 2131230829;
        public static int btnAdd = 2131230820;
        public static int nav_logout = 2131231076;
        public static int tvSales = 2131231282;
        public static int tvName = 2131231273;
        public static int tvNet = 2131231277;
        public static int tvTotal = 2131231288;
        public static int itemsContainer = 2131230999;
        public static int etCompensation = 2131230935;
        public static int btnFillBelow = 2131230836;
        public static int btnFillAbove = 2131230835;
        public static int tvAmount = 2131231258;

        private id() {}
    }

    public static final class layout {
        public static int activity_login = 2131427363;
        public static int activity_main = 2131427364;
        public static int dialog_edit_item = 2131427385;
        public static int item_voucher = 2131427392;
        public static int activity_copy_edit = 2131427362;
        public static int activity_clipboard_detail = 2131427360;
        public static int item_detail_row = 2131427389;
        public static int activity_clipboard_confirmation = 2131427359;
        public static int activity_account = 2131427356;
        public static int activity_sub_user_list = 2131427365;
        public static int activity_add_sub_user = 2131427357;
        public static int item_sub_user = 2131427390;
        public static int activity_combined_numbers = 2131427361;
        public static int activity_voucher_list = 2131427368;
        public static int item_clipboard_summary = 2131427388;
        public static int nav_header_user = 2131427444;
        public static int activity_view_closed_numbers = 2131427366;
        public static int activity_voucher_detail = 2131427367;
        public static int activity_change_password = 2131427358;
        public static int item_view_closed_number = 2131427391;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_monochrome = 2131623939;
        public static int ic_launcher_round = 2131623940;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_UserApp = 2131821172;

        private style() {}
    }

    private R() {}
}
