/*
 * Holds one int constant per identifier name, each an Android resource ID in the usual 0xPPTTEEEE
 * layout: package byte 0x7f, a type byte of 0x08 shared by every field here, and a 16-bit entry
 * index. On Android such IDs are handed to framework lookups like findViewById or used as View tag
 * keys, so code works with these numbers rather than with names at runtime. Entries are ordered by
 * the character codes of their names, and their indices climb by exactly one from 0x0000 to
 * 0x01f9. That gives 506 distinct values with no gaps. There is no state and no call order: every
 * field is a constant expression that callers read directly.
 */
package com.miterio.motp_c.pro;

/**
 * Every field is a static final int with a constant initializer, so Java copies each number into
 * the referencing classes at build time. After a value changes here, every class that reads it
 * must be rebuilt together with this one, or it will keep the old number and point at the wrong
 * entry.
 */
public final class R$id {
    /**
     * The top byte 0x7f leaves the sign bit clear, so every value is a positive int; ALT prints as
     * 2131230720 in logs. Uppercase names come first because ordering follows character codes,
     * where 'A' to 'Z' sit below 'a' to 'z'.
     */
    public static final int ALT = 0x7f080000;
    public static final int CTRL = 0x7f080001;
    public static final int FUNCTION = 0x7f080002;
    public static final int META = 0x7f080003;
    public static final int NO_DEBUG = 0x7f080004;
    public static final int SHIFT = 0x7f080005;
    public static final int SHOW_ALL = 0x7f080006;
    public static final int SHOW_PATH = 0x7f080007;
    public static final int SHOW_PROGRESS = 0x7f080008;
    /**
     * SYM ends the uppercase run at index 9, and the count carries straight on: accelerate takes
     * 0x7f08000a, which is 2131230730.
     */
    public static final int SYM = 0x7f080009;
    public static final int accelerate = 0x7f08000a;
    /**
     * Names are compared by character code here too, so accessibility_action_clickable_span sorts
     * ahead of the accessibility_custom_action series because 'a' in action comes before 'c' in
     * custom.
     */
    public static final int accessibility_action_clickable_span = 0x7f08000b;
    /**
     * The accessibility_custom_action series has 32 names, suffixes 0 to 31, ordered as strings
     * rather than as numbers. Tracing the values: _0 is 0x0c and _1 is 0x0d, then _10 to _19 take
     * 0x0e to 0x17, and only after them does _2 get 0x18.
     */
    public static final int accessibility_custom_action_0 = 0x7f08000c;
    public static final int accessibility_custom_action_1 = 0x7f08000d;
    public static final int accessibility_custom_action_10 = 0x7f08000e;
    public static final int accessibility_custom_action_11 = 0x7f08000f;
    public static final int accessibility_custom_action_12 = 0x7f080010;
    public static final int accessibility_custom_action_13 = 0x7f080011;
    public static final int accessibility_custom_action_14 = 0x7f080012;
    public static final int accessibility_custom_action_15 = 0x7f080013;
    public static final int accessibility_custom_action_16 = 0x7f080014;
    public static final int accessibility_custom_action_17 = 0x7f080015;
    public static final int accessibility_custom_action_18 = 0x7f080016;
    public static final int accessibility_custom_action_19 = 0x7f080017;
    /**
     * Because of that string order, no value in this series can be computed by adding the suffix
     * to the value of _0. _2 is 0x7f080018, not 0x7f08000e, so each field has to be referenced by
     * its own name.
     */
    public static final int accessibility_custom_action_2 = 0x7f080018;
    public static final int accessibility_custom_action_20 = 0x7f080019;
    public static final int accessibility_custom_action_21 = 0x7f08001a;
    public static final int accessibility_custom_action_22 = 0x7f08001b;
    public static final int accessibility_custom_action_23 = 0x7f08001c;
    public static final int accessibility_custom_action_24 = 0x7f08001d;
    public static final int accessibility_custom_action_25 = 0x7f08001e;
    public static final int accessibility_custom_action_26 = 0x7f08001f;
    public static final int accessibility_custom_action_27 = 0x7f080020;
    public static final int accessibility_custom_action_28 = 0x7f080021;
    public static final int accessibility_custom_action_29 = 0x7f080022;
    public static final int accessibility_custom_action_3 = 0x7f080023;
    /**
     * _30 and _31 take 0x24 and 0x25, right after _3 at 0x23. The single-digit suffixes _4 to _9
     * then fill 0x26 to 0x2b, which closes the 32-entry block.
     */
    public static final int accessibility_custom_action_30 = 0x7f080024;
    public static final int accessibility_custom_action_31 = 0x7f080025;
    public static final int accessibility_custom_action_4 = 0x7f080026;
    public static final int accessibility_custom_action_5 = 0x7f080027;
    public static final int accessibility_custom_action_6 = 0x7f080028;
    public static final int accessibility_custom_action_7 = 0x7f080029;
    public static final int accessibility_custom_action_8 = 0x7f08002a;
    public static final int accessibility_custom_action_9 = 0x7f08002b;
    /**
     * action0 sorts ahead of actionDown because '0' has a lower character code than 'D'.
     */
    public static final int action0 = 0x7f08002c;
    /**
     * When one name is a prefix of another, the shorter name sorts first. So actionDown gets 0x2d,
     * actionDownUp gets 0x2e, and actionUp follows at 0x2f.
     */
    public static final int actionDown = 0x7f08002d;
    public static final int actionDownUp = 0x7f08002e;
    public static final int actionUp = 0x7f08002f;
    /**
     * The underscore's character code falls between the uppercase and lowercase letters. So every
     * action_ name comes after actionUp, and actions at 0x41 lands after action_text at 0x40.
     */
    public static final int action_bar = 0x7f080030;
    public static final int action_bar_activity_content = 0x7f080031;
    public static final int action_bar_container = 0x7f080032;
    public static final int action_bar_root = 0x7f080033;
    public static final int action_bar_spinner = 0x7f080034;
    public static final int action_bar_subtitle = 0x7f080035;
    public static final int action_bar_title = 0x7f080036;
    public static final int action_container = 0x7f080037;
    public static final int action_context_bar = 0x7f080038;
    public static final int action_divider = 0x7f080039;
    public static final int action_image = 0x7f08003a;
    public static final int action_menu_divider = 0x7f08003b;
    public static final int action_menu_presenter = 0x7f08003c;
    public static final int action_mode_bar = 0x7f08003d;
    public static final int action_mode_bar_stub = 0x7f08003e;
    public static final int action_mode_close_button = 0x7f08003f;
    public static final int action_text = 0x7f080040;
    public static final int actions = 0x7f080041;
    public static final int activity_chooser_view_content = 0x7f080042;
    /**
     * The activity_ names from activity_input_pin to activity_url_register hold seven consecutive
     * values, 0x43 to 0x49. Their type byte of 0x08 keeps them from colliding numerically with IDs
     * of any other resource type.
     */
    public static final int activity_input_pin = 0x7f080043;
    public static final int activity_otp = 0x7f080044;
    public static final int activity_push_otp = 0x7f080045;
    public static final int activity_push_si = 0x7f080046;
    public static final int activity_record_od = 0x7f080047;
    public static final int activity_record_si = 0x7f080048;
    public static final int activity_url_register = 0x7f080049;
    public static final int add = 0x7f08004a;
    public static final int adjust_height = 0x7f08004b;
    public static final int adjust_width = 0x7f08004c;
    public static final int alertTitle = 0x7f08004d;
    public static final int aligned = 0x7f08004e;
    public static final int all = 0x7f08004f;
    public static final int allStates = 0x7f080050;
    public static final int always = 0x7f080051;
    public static final int animateToEnd = 0x7f080052;
    public static final int animateToStart = 0x7f080053;
    public static final int antiClockwise = 0x7f080054;
    public static final int anticipate = 0x7f080055;
    public static final int asConfigured = 0x7f080056;
    public static final int async = 0x7f080057;
    public static final int auto = 0x7f080058;
    public static final int autoComplete = 0x7f080059;
    public static final int autoCompleteToEnd = 0x7f08005a;
    public static final int autoCompleteToStart = 0x7f08005b;
    /**
     * Inserting a new name inside the sorted order would shift the index of every name that sorts
     * after it. Any code that stores or compares these numbers must therefore always go through
     * the fields and never through literal values.
     */
    public static final int barrier = 0x7f08005c;
    public static final int baseline = 0x7f08005d;
    public static final int beginOnFirstDraw = 0x7f08005e;
    public static final int beginning = 0x7f08005f;
    public static final int bestChoice = 0x7f080060;
    public static final int bg = 0x7f080061;
    public static final int bgWhite = 0x7f080062;
    public static final int blocking = 0x7f080063;
    public static final int bottom = 0x7f080064;
    public static final int bounce = 0x7f080065;
    public static final int bounceBoth = 0x7f080066;
    public static final int bounceEnd = 0x7f080067;
    public static final int bounceStart = 0x7f080068;
    /**
     * The run of btn names spans 25 entries, from btnAdd at 0x69 to btnYes at 0x81.
     */
    public static final int btnAdd = 0x7f080069;
    public static final int btnAddChallengeOTP = 0x7f08006a;
    public static final int btnAddChallengePage = 0x7f08006b;
    public static final int btnBack = 0x7f08006c;
    public static final int btnBackRecord = 0x7f08006d;
    public static final int btnCR = 0x7f08006e;
    public static final int btnCamera = 0x7f08006f;
    public static final int btnCancel = 0x7f080070;
    public static final int btnChallengeOTP = 0x7f080071;
    public static final int btnChangeDevice = 0x7f080072;
    public static final int btnChoiceList = 0x7f080073;
    public static final int btnEdit = 0x7f080074;
    public static final int btnGetPush = 0x7f080075;
    public static final int btnInfo = 0x7f080076;
    public static final int btnNext = 0x7f080077;
    public static final int btnNo = 0x7f080078;
    public static final int btnNon = 0x7f080079;
    public static final int btnOK = 0x7f08007a;
    public static final int btnOTP = 0x7f08007b;
    public static final int btnRecord = 0x7f08007c;
    public static final int btnRemove = 0x7f08007d;
    public static final int btnSetting = 0x7f08007e;
    public static final int btnShow = 0x7f08007f;
    public static final int btnToChallenge = 0x7f080080;
    /**
     * btnYes precedes btn_start_cancel at 0x82 because uppercase 'Y' has a lower character code
     * than the underscore.
     */
    public static final int btnYes = 0x7f080081;
    public static final int btn_start_cancel = 0x7f080082;
    public static final int btn_start_confirm = 0x7f080083;
    public static final int buttonPanel = 0x7f080084;
    public static final int cache_measures = 0x7f080085;
    public static final int callMeasure = 0x7f080086;
    public static final int cameraPreview = 0x7f080087;
    public static final int cancel_action = 0x7f080088;
    public static final int carryVelocity = 0x7f080089;
    public static final int cbCheckNotification = 0x7f08008a;
    public static final int cbFingerprint = 0x7f08008b;
    public static final int cbPIN = 0x7f08008c;
    public static final int center = 0x7f08008d;
    public static final int centerCrop = 0x7f08008e;
    public static final int center_horizontal = 0x7f08008f;
    public static final int center_vertical = 0x7f080090;
    public static final int chain = 0x7f080091;
    /**
     * chain at 0x91, chain2 at 0x92 and chains at 0x93 show the prefix rule together with digits
     * ranking below lowercase letters.
     */
    public static final int chain2 = 0x7f080092;
    public static final int chains = 0x7f080093;
    public static final int changeMode = 0x7f080094;
    public static final int checkbox = 0x7f080095;
    public static final int checked = 0x7f080096;
    public static final int chronometer = 0x7f080097;
    public static final int clip_horizontal = 0x7f080098;
    public static final int clip_vertical = 0x7f080099;
    public static final int clockwise = 0x7f08009a;
    public static final int closest = 0x7f08009b;
    public static final int collapseActionView = 0x7f08009c;
    public static final int compatible = 0x7f08009d;
    public static final int constraint = 0x7f08009e;
    public static final int content = 0x7f08009f;
    public static final int contentPanel = 0x7f0800a0;
    public static final int continuousVelocity = 0x7f0800a1;
    public static final int cos = 0x7f0800a2;
    public static final int currentState = 0x7f0800a3;
    public static final int custom = 0x7f0800a4;
    public static final int customPanel = 0x7f0800a5;
    public static final int cv_check = 0x7f0800a6;
    public static final int dark = 0x7f0800a7;
    public static final int decelerate = 0x7f0800a8;
    public static final int decelerateAndComplete = 0x7f0800a9;
    public static final int decor_content_parent = 0x7f0800aa;
    public static final int default_activity_button = 0x7f0800ab;
    public static final int delete = 0x7f0800ac;
    public static final int deltaRelative = 0x7f0800ad;
    public static final int dependency_ordering = 0x7f0800ae;
    public static final int dialog_button = 0x7f0800af;
    public static final int dimensions = 0x7f0800b0;
    public static final int direct = 0x7f0800b1;
    public static final int disableHome = 0x7f0800b2;
    public static final int disableIntraAutoTransition = 0x7f0800b3;
    public static final int disablePostScroll = 0x7f0800b4;
    public static final int disableScroll = 0x7f0800b5;
    public static final int dragAnticlockwise = 0x7f0800b6;
    public static final int dragClockwise = 0x7f0800b7;
    public static final int dragDown = 0x7f0800b8;
    public static final int dragEnd = 0x7f0800b9;
    public static final int dragLeft = 0x7f0800ba;
    public static final int dragRight = 0x7f0800bb;
    public static final int dragStart = 0x7f0800bc;
    public static final int dragUp = 0x7f0800bd;
    public static final int easeIn = 0x7f0800be;
    public static final int easeInOut = 0x7f0800bf;
    public static final int easeOut = 0x7f0800c0;
    public static final int east = 0x7f0800c1;
    public static final int edit = 0x7f0800c2;
    public static final int edit_query = 0x7f0800c3;
    /**
     * edit_text_pin1 and edit_text_pin2 hold adjacent values, 0xc4 and 0xc5, only because nothing
     * sorts between them, not because of any pairing in this class.
     */
    public static final int edit_text_pin1 = 0x7f0800c4;
    public static final int edit_text_pin2 = 0x7f0800c5;
    public static final int end = 0x7f0800c6;
    public static final int end_padder = 0x7f0800c7;
    /**
     * The et names from etCROTP to etPIN take six consecutive entries, 0xc8 to 0xcd. Here too,
     * uppercase letters after the prefix decide the order: 'C' before 'D' before 'I' before 'N'
     * before 'P'.
     */
    public static final int etCROTP = 0x7f0800c8;
    public static final int etDeviceId1 = 0x7f0800c9;
    public static final int etDeviceId2 = 0x7f0800ca;
    public static final int etIk = 0x7f0800cb;
    public static final int etNewName = 0x7f0800cc;
    public static final int etPIN = 0x7f0800cd;
    public static final int expand_activities_button = 0x7f0800ce;
    public static final int expanded_menu = 0x7f0800cf;
    public static final int fill = 0x7f0800d0;
    public static final int fillCenter = 0x7f0800d1;
    public static final int fillEnd = 0x7f0800d2;
    public static final int fillStart = 0x7f0800d3;
    public static final int fill_horizontal = 0x7f0800d4;
    public static final int fill_vertical = 0x7f0800d5;
    public static final int fitCenter = 0x7f0800d6;
    public static final int fitEnd = 0x7f0800d7;
    public static final int fitStart = 0x7f0800d8;
    public static final int fitXY = 0x7f0800d9;
    public static final int flip = 0x7f0800da;
    public static final int forever = 0x7f0800db;
    /**
     * Names with the fragment_ prefix run from 0xdc to 0xe3, including fragment_container_view_tag
     * at 0xdd. Alphabetical placement, not grouping by use, decides where each one lands.
     */
    public static final int fragment_challenge_otp = 0x7f0800dc;
    public static final int fragment_container_view_tag = 0x7f0800dd;
    public static final int fragment_info = 0x7f0800de;
    public static final int fragment_input_pin = 0x7f0800df;
    public static final int fragment_record = 0x7f0800e0;
    public static final int fragment_register = 0x7f0800e1;
    public static final int fragment_server_list = 0x7f0800e2;
    public static final int fragment_setting = 0x7f0800e3;
    public static final int frost = 0x7f0800e4;
    public static final int gone = 0x7f0800e5;
    public static final int graph = 0x7f0800e6;
    public static final int graph_wrap = 0x7f0800e7;
    public static final int group_divider = 0x7f0800e8;
    public static final int grouping = 0x7f0800e9;
    public static final int groups = 0x7f0800ea;
    public static final int home = 0x7f0800eb;
    public static final int homeAsUp = 0x7f0800ec;
    public static final int honorRequest = 0x7f0800ed;
    public static final int horizontal_only = 0x7f0800ee;
    public static final int ibClose = 0x7f0800ef;
    public static final int icon = 0x7f0800f0;
    public static final int icon_group = 0x7f0800f1;
    public static final int icon_only = 0x7f0800f2;
    public static final int ifRoom = 0x7f0800f3;
    public static final int ignore = 0x7f0800f4;
    public static final int ignoreRequest = 0x7f0800f5;
    public static final int image = 0x7f0800f6;
    public static final int imageView = 0x7f0800f7;
    /**
     * The imageView suffixes go 2, 3, 7, 9, yet the values 0xf8 to 0xfb stay consecutive. A suffix
     * in a name is therefore never an offset from imageView at 0xf7.
     */
    public static final int imageView2 = 0x7f0800f8;
    public static final int imageView3 = 0x7f0800f9;
    public static final int imageView7 = 0x7f0800fa;
    public static final int imageView9 = 0x7f0800fb;
    public static final int imgAuthState = 0x7f0800fc;
    public static final int imgCamera = 0x7f0800fd;
    public static final int imgCustomLogo = 0x7f0800fe;
    public static final int imgCustomLogoOCRA = 0x7f0800ff;
    public static final int imgLogo = 0x7f080100;
    public static final int imgStatus = 0x7f080101;
    public static final int imgTime = 0x7f080102;
    public static final int immediateStop = 0x7f080103;
    public static final int included = 0x7f080104;
    public static final int info = 0x7f080105;
    public static final int invisible = 0x7f080106;
    public static final int italic = 0x7f080107;
    public static final int ivQRCode = 0x7f080108;
    public static final int jumpToEnd = 0x7f080109;
    public static final int jumpToStart = 0x7f08010a;
    /**
     * layout at 0x10b precedes every longer layout name by the prefix rule. The layoutBar to
     * layoutTitle run then fills 0x10c to 0x11b.
     */
    public static final int layout = 0x7f08010b;
    public static final int layoutBar = 0x7f08010c;
    public static final int layoutBtnInfo = 0x7f08010d;
    public static final int layoutBtnOTP = 0x7f08010e;
    public static final int layoutBtnRecord = 0x7f08010f;
    public static final int layoutBtnSetting = 0x7f080110;
    public static final int layoutFingerprint = 0x7f080111;
    public static final int layoutLogo = 0x7f080112;
    public static final int layoutMsg = 0x7f080113;
    public static final int layoutOTP = 0x7f080114;
    public static final int layoutPushId = 0x7f080115;
    public static final int layoutSelect = 0x7f080116;
    public static final int layoutServerList = 0x7f080117;
    public static final int layoutSetting = 0x7f080118;
    public static final int layoutStatus = 0x7f080119;
    public static final int layoutTime = 0x7f08011a;
    public static final int layoutTitle = 0x7f08011b;
    /**
     * layout_bottom at 0x11c comes after layoutTitle because the underscore outranks uppercase
     * 'T'. The same rule puts it, and each later layout_ name, ahead of left.
     */
    public static final int layout_bottom = 0x7f08011c;
    public static final int layout_frame = 0x7f08011d;
    public static final int layout_profile = 0x7f08011e;
    public static final int layout_profile_challenge_otp = 0x7f08011f;
    public static final int layout_profile_challenge_page = 0x7f080120;
    public static final int left = 0x7f080121;
    public static final int legacy = 0x7f080122;
    public static final int light = 0x7f080123;
    /**
     * line1 and line3 are adjacent at 0x124 and 0x125; the jump in their suffixes leaves no gap in
     * the values.
     */
    public static final int line1 = 0x7f080124;
    public static final int line3 = 0x7f080125;
    public static final int linear = 0x7f080126;
    public static final int listMode = 0x7f080127;
    public static final int listRecord = 0x7f080128;
    public static final int list_item = 0x7f080129;
    public static final int llButtonArea = 0x7f08012a;
    public static final int llGetPushArea = 0x7f08012b;
    public static final int llNotificationPermission = 0x7f08012c;
    /**
     * match_constraint and match_parent follow llNotificationPermission directly, because the
     * second letter 'a' sorts below 'l'.
     */
    public static final int match_constraint = 0x7f08012d;
    public static final int match_parent = 0x7f08012e;
    public static final int media_actions = 0x7f08012f;
    public static final int menuLayout = 0x7f080130;
    public static final int message = 0x7f080131;
    public static final int middle = 0x7f080132;
    public static final int motion_base = 0x7f080133;
    public static final int multiply = 0x7f080134;
    public static final int never = 0x7f080135;
    public static final int neverCompleteToEnd = 0x7f080136;
    public static final int neverCompleteToStart = 0x7f080137;
    public static final int noState = 0x7f080138;
    public static final int none = 0x7f080139;
    public static final int normal = 0x7f08013a;
    public static final int north = 0x7f08013b;
    public static final int notification_background = 0x7f08013c;
    public static final int notification_main_column = 0x7f08013d;
    public static final int notification_main_column_container = 0x7f08013e;
    public static final int off = 0x7f08013f;
    public static final int on = 0x7f080140;
    public static final int onInterceptTouchReturnSwipe = 0x7f080141;
    public static final int overshoot = 0x7f080142;
    public static final int packed = 0x7f080143;
    public static final int parent = 0x7f080144;
    public static final int parentPanel = 0x7f080145;
    public static final int parentRelative = 0x7f080146;
    public static final int path = 0x7f080147;
    public static final int pathRelative = 0x7f080148;
    /**
     * pbLoading, progress_circular, progress_horizontal and pvCamera follow one another from 0x149
     * to 0x150 in plain character order. Any new name starting with p would shift part of this
     * stretch.
     */
    public static final int pbLoading = 0x7f080149;
    public static final int percent = 0x7f08014a;
    public static final int performance = 0x7f08014b;
    public static final int position = 0x7f08014c;
    public static final int postLayout = 0x7f08014d;
    public static final int progress_circular = 0x7f08014e;
    public static final int progress_horizontal = 0x7f08014f;
    public static final int pvCamera = 0x7f080150;
    public static final int radio = 0x7f080151;
    public static final int ratio = 0x7f080152;
    public static final int rectangles = 0x7f080153;
    public static final int reverseSawtooth = 0x7f080154;
    public static final int right = 0x7f080155;
    public static final int right_icon = 0x7f080156;
    public static final int right_side = 0x7f080157;
    public static final int root = 0x7f080158;
    public static final int sawtooth = 0x7f080159;
    public static final int screen = 0x7f08015a;
    public static final int scrollIndicatorDown = 0x7f08015b;
    public static final int scrollIndicatorUp = 0x7f08015c;
    public static final int scrollView = 0x7f08015d;
    public static final int search_badge = 0x7f08015e;
    public static final int search_bar = 0x7f08015f;
    public static final int search_button = 0x7f080160;
    public static final int search_close_btn = 0x7f080161;
    public static final int search_edit_frame = 0x7f080162;
    public static final int search_go_btn = 0x7f080163;
    public static final int search_mag_icon = 0x7f080164;
    public static final int search_plate = 0x7f080165;
    public static final int search_src_text = 0x7f080166;
    public static final int search_voice_btn = 0x7f080167;
    /**
     * select_dialog_listview at 0x168 and serverOptionIV at 0x169 compare at their third letters,
     * 'l' against 'r', which sets their order.
     */
    public static final int select_dialog_listview = 0x7f080168;
    public static final int serverOptionIV = 0x7f080169;
    public static final int sharedValueSet = 0x7f08016a;
    public static final int sharedValueUnset = 0x7f08016b;
    public static final int shortcut = 0x7f08016c;
    public static final int showCustom = 0x7f08016d;
    public static final int showHome = 0x7f08016e;
    public static final int showTitle = 0x7f08016f;
    public static final int sin = 0x7f080170;
    public static final int skipped = 0x7f080171;
    public static final int south = 0x7f080172;
    public static final int spacer = 0x7f080173;
    public static final int special_effects_controller_view_tag = 0x7f080174;
    public static final int spline = 0x7f080175;
    public static final int split_action_bar = 0x7f080176;
    public static final int spread = 0x7f080177;
    public static final int spread_inside = 0x7f080178;
    public static final int spring = 0x7f080179;
    public static final int square = 0x7f08017a;
    public static final int src_atop = 0x7f08017b;
    public static final int src_in = 0x7f08017c;
    public static final int src_over = 0x7f08017d;
    public static final int standard = 0x7f08017e;
    public static final int start = 0x7f08017f;
    public static final int startHorizontal = 0x7f080180;
    public static final int startVertical = 0x7f080181;
    public static final int staticLayout = 0x7f080182;
    public static final int staticPostLayout = 0x7f080183;
    public static final int status_bar_latest_event_content = 0x7f080184;
    public static final int stop = 0x7f080185;
    public static final int submenuarrow = 0x7f080186;
    public static final int submit_area = 0x7f080187;
    public static final int supportScrollUp = 0x7f080188;
    public static final int tabMode = 0x7f080189;
    /**
     * The tag_ names hold 13 consecutive values, 0x18a to 0x196. As resource IDs with top byte
     * 0x7f, they meet the rule in Android's View.setTag(int, Object) that rejects keys whose top
     * byte is 0x00 or 0x01.
     */
    public static final int tag_accessibility_actions = 0x7f08018a;
    public static final int tag_accessibility_clickable_spans = 0x7f08018b;
    public static final int tag_accessibility_heading = 0x7f08018c;
    public static final int tag_accessibility_pane_title = 0x7f08018d;
    public static final int tag_on_apply_window_listener = 0x7f08018e;
    public static final int tag_on_receive_content_listener = 0x7f08018f;
    public static final int tag_on_receive_content_mime_types = 0x7f080190;
    public static final int tag_screen_reader_focusable = 0x7f080191;
    public static final int tag_state_description = 0x7f080192;
    public static final int tag_transition_group = 0x7f080193;
    public static final int tag_unhandled_key_event_manager = 0x7f080194;
    public static final int tag_unhandled_key_listeners = 0x7f080195;
    public static final int tag_window_insets_animation_callback = 0x7f080196;
    public static final int text = 0x7f080197;
    public static final int text2 = 0x7f080198;
    public static final int textSpacerNoButtons = 0x7f080199;
    public static final int textSpacerNoTitle = 0x7f08019a;
    /**
     * The textView names also sort as strings. textView is at 0x19b, textView1 at 0x19c,
     * textView10 at 0x19d and textView14 at 0x19e, and only then textView3 at 0x19f.
     */
    public static final int textView = 0x7f08019b;
    public static final int textView1 = 0x7f08019c;
    public static final int textView10 = 0x7f08019d;
    public static final int textView14 = 0x7f08019e;
    public static final int textView3 = 0x7f08019f;
    public static final int textView4 = 0x7f0801a0;
    public static final int textView5 = 0x7f0801a1;
    public static final int textView6 = 0x7f0801a2;
    public static final int textView8 = 0x7f0801a3;
    public static final int textView9 = 0x7f0801a4;
    /**
     * text_view_pin1 and text_view_pin2 come after every textView name, because the underscore
     * ranks above uppercase 'V'.
     */
    public static final int text_view_pin1 = 0x7f0801a5;
    public static final int text_view_pin2 = 0x7f0801a6;
    public static final int time = 0x7f0801a7;
    public static final int title = 0x7f0801a8;
    public static final int titleDividerNoCustom = 0x7f0801a9;
    public static final int title_template = 0x7f0801aa;
    public static final int toggle = 0x7f0801ab;
    public static final int top = 0x7f0801ac;
    public static final int topPanel = 0x7f0801ad;
    public static final int transitionToEnd = 0x7f0801ae;
    public static final int transitionToStart = 0x7f0801af;
    public static final int triangle = 0x7f0801b0;
    /**
     * The tv names are the longest run in the class, starting at tvAbout, 0x1b1, and ending at
     * tvYes, 0x1d7.
     */
    public static final int tvAbout = 0x7f0801b1;
    public static final int tvAccount = 0x7f0801b2;
    public static final int tvAuthStateTitle = 0x7f0801b3;
    public static final int tvBtnInfo = 0x7f0801b4;
    public static final int tvBtnOTP = 0x7f0801b5;
    public static final int tvBtnRecord = 0x7f0801b6;
    public static final int tvBtnSetting = 0x7f0801b7;
    public static final int tvChallengeCode = 0x7f0801b8;
    public static final int tvChangeDeviceTitle = 0x7f0801b9;
    public static final int tvCheckNotificationTitle = 0x7f0801ba;
    public static final int tvChoiceChallengeOTP = 0x7f0801bb;
    public static final int tvChoiceChallengePage = 0x7f0801bc;
    public static final int tvChoiceOTP = 0x7f0801bd;
    public static final int tvDebug = 0x7f0801be;
    public static final int tvDeviceID = 0x7f0801bf;
    public static final int tvInfo = 0x7f0801c0;
    public static final int tvLoadingMsg = 0x7f0801c1;
    /**
     * tvMainOTP at 0x1c2 sorts ahead of tvMsg at 0x1c3 because lowercase 'a' ranks below 's'. Here
     * the case of the letter after the prefix, not its position in the alphabet, decides the
     * order.
     */
    public static final int tvMainOTP = 0x7f0801c2;
    public static final int tvMsg = 0x7f0801c3;
    public static final int tvNo = 0x7f0801c4;
    public static final int tvOTP = 0x7f0801c5;
    public static final int tvOTP2 = 0x7f0801c6;
    public static final int tvOTPOcra = 0x7f0801c7;
    public static final int tvP2pState = 0x7f0801c8;
    public static final int tvPrivacyPolicy = 0x7f0801c9;
    public static final int tvPushId = 0x7f0801ca;
    public static final int tvReadInfo = 0x7f0801cb;
    public static final int tvSN = 0x7f0801cc;
    public static final int tvScanTip = 0x7f0801cd;
    public static final int tvServerName = 0x7f0801ce;
    public static final int tvState = 0x7f0801cf;
    public static final int tvStatus = 0x7f0801d0;
    public static final int tvTime = 0x7f0801d1;
    public static final int tvTip = 0x7f0801d2;
    public static final int tvTitle = 0x7f0801d3;
    public static final int tvTryMsg = 0x7f0801d4;
    public static final int tvValidTime = 0x7f0801d5;
    public static final int tvVersion = 0x7f0801d6;
    public static final int tvYes = 0x7f0801d7;
    /**
     * tv_title at 0x1d8 comes after tvYes for the same underscore-after-uppercase reason as
     * btn_start_cancel.
     */
    public static final int tv_title = 0x7f0801d8;
    public static final int unchecked = 0x7f0801d9;
    public static final int uniform = 0x7f0801da;
    public static final int up = 0x7f0801db;
    public static final int upush_notification_banner = 0x7f0801dc;
    public static final int useLogo = 0x7f0801dd;
    public static final int vertical_only = 0x7f0801de;
    public static final int view_transition = 0x7f0801df;
    public static final int view_tree_lifecycle_owner = 0x7f0801e0;
    public static final int view_tree_saved_state_registry_owner = 0x7f0801e1;
    public static final int view_tree_view_model_store_owner = 0x7f0801e2;
    public static final int visible = 0x7f0801e3;
    public static final int visible_removing_fragment_view_tag = 0x7f0801e4;
    public static final int west = 0x7f0801e5;
    public static final int wide = 0x7f0801e6;
    public static final int withText = 0x7f0801e7;
    public static final int wrap = 0x7f0801e8;
    public static final int wrap_content = 0x7f0801e9;
    public static final int wrap_content_constrained = 0x7f0801ea;
    public static final int x_left = 0x7f0801eb;
    public static final int x_right = 0x7f0801ec;
    /**
     * The zxing_ names take the final 13 entries, from 0x1ed to 0x1f9.
     */
    public static final int zxing_back_button = 0x7f0801ed;
    public static final int zxing_barcode_scanner = 0x7f0801ee;
    public static final int zxing_barcode_surface = 0x7f0801ef;
    public static final int zxing_camera_closed = 0x7f0801f0;
    public static final int zxing_camera_error = 0x7f0801f1;
    public static final int zxing_decode = 0x7f0801f2;
    public static final int zxing_decode_failed = 0x7f0801f3;
    public static final int zxing_decode_succeeded = 0x7f0801f4;
    public static final int zxing_possible_result_points = 0x7f0801f5;
    public static final int zxing_preview_failed = 0x7f0801f6;
    public static final int zxing_prewiew_size_ready = 0x7f0801f7;
    public static final int zxing_status_view = 0x7f0801f8;
    /**
     * This is the highest value in the class: 0x7f0801f9 is 0x7f080000 plus 505, confirming 506
     * entries. A name that sorted after it would take 0x7f0801fa.
     */
    public static final int zxing_viewfinder_view = 0x7f0801f9;
}
