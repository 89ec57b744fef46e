package com.talroza.bistrochatmanager;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 2131034181;

    public static int colorPrimaryDark = 2131034182;

    public static int iconBackground = 2131034292;

    public static int splashscreen_background = 2131035036;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131165368;

    public static int node_modules_reactnativecalendars_src_calendar_img_next = 2131165445;

    public static int node_modules_reactnativecalendars_src_calendar_img_previous = 2131165446;

    public static int node_modules_reactnativecalendars_src_img_down = 2131165447;

    public static int node_modules_reactnativecalendars_src_img_up = 2131165448;

    public static int node_modules_reactnativecountrypickermodal_lib_module_assets_images_close = 2131165449;

    public static int node_modules_reactnativeelementdropdown_src_assets_close = 2131165450;

    public static int node_modules_reactnativeelementdropdown_src_assets_down = 2131165451;

    public static int node_modules_reactnativeelements_node_modules_reactnativeratings_dist_images_airbnbstar = 2131165452;

    public static int node_modules_reactnativeelements_node_modules_reactnativeratings_dist_images_airbnbstarselected = 2131165453;

    public static int node_modules_reactnativeelements_node_modules_reactnativeratings_dist_images_bell = 2131165454;

    public static int node_modules_reactnativeelements_node_modules_reactnativeratings_dist_images_heart = 2131165455;

    public static int node_modules_reactnativeelements_node_modules_reactnativeratings_dist_images_rocket = 2131165456;

    public static int node_modules_reactnativeelements_node_modules_reactnativeratings_dist_images_star = 2131165457;

    public static int node_modules_reactnativegoogleplacesautocomplete_images_powered_by_google_on_white = 2131165458;

    public static int node_modules_reactnativepellricheditor_img_blockquote = 2131165459;

    public static int node_modules_reactnativepellricheditor_img_bold = 2131165460;

    public static int node_modules_reactnativepellricheditor_img_checkbox = 2131165461;

    public static int node_modules_reactnativepellricheditor_img_code = 2131165462;

    public static int node_modules_reactnativepellricheditor_img_fontsize = 2131165463;

    public static int node_modules_reactnativepellricheditor_img_heading1 = 2131165464;

    public static int node_modules_reactnativepellricheditor_img_image = 2131165465;

    public static int node_modules_reactnativepellricheditor_img_indent = 2131165466;

    public static int node_modules_reactnativepellricheditor_img_italic = 2131165467;

    public static int node_modules_reactnativepellricheditor_img_justify_center = 2131165468;

    public static int node_modules_reactnativepellricheditor_img_justify_full = 2131165469;

    public static int node_modules_reactnativepellricheditor_img_justify_left = 2131165470;

    public static int node_modules_reactnativepellricheditor_img_justify_right = 2131165471;

    public static int node_modules_reactnativepellricheditor_img_keyboard = 2131165472;

    public static int node_modules_reactnativepellricheditor_img_line = 2131165473;

    public static int node_modules_reactnativepellricheditor_img_link = 2131165474;

    public static int node_modules_reactnativepellricheditor_img_ol = 2131165475;

    public static int node_modules_reactnativepellricheditor_img_outdent = 2131165476;

    public static int node_modules_reactnativepellricheditor_img_redo = 2131165477;

    public static int node_modules_reactnativepellricheditor_img_remove_format = 2131165478;

    public static int node_modules_reactnativepellricheditor_img_strikethrough = 2131165479;

    public static int node_modules_reactnativepellricheditor_img_subscript = 2131165480;

    public static int node_modules_reactnativepellricheditor_img_superscript = 2131165481;

    public static int node_modules_reactnativepellricheditor_img_table = 2131165482;

    public static int node_modules_reactnativepellricheditor_img_ul = 2131165483;

    public static int node_modules_reactnativepellricheditor_img_underline = 2131165484;

    public static int node_modules_reactnativepellricheditor_img_undo = 2131165485;

    public static int node_modules_reactnativepellricheditor_img_video = 2131165486;

    public static int node_modules_reactnativephonenumberinput_node_modules_reactnativecountrypickermodal_lib_assets_images_close = 2131165487;

    public static int node_modules_reactnativephonenumberinput_node_modules_reactnativecountrypickermodal_lib_assets_images_closeios = 2131165488;

    public static int node_modules_reactnativeratings_dist_images_airbnbstar = 2131165489;

    public static int node_modules_reactnativeratings_dist_images_airbnbstarselected = 2131165490;

    public static int node_modules_reactnativeratings_dist_images_bell = 2131165491;

    public static int node_modules_reactnativeratings_dist_images_heart = 2131165492;

    public static int node_modules_reactnativeratings_dist_images_rocket = 2131165493;

    public static int node_modules_reactnativeratings_dist_images_star = 2131165494;

    public static int node_modules_reactnavigation_drawer_lib_module_views_assets_toggledrawericon = 2131165495;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131165496;

    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131165497;

    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131165498;

    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131165499;

    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131165500;

    public static int notification_icon = 2131165508;

    public static int rn_edit_text_material = 2131165523;

    public static int splashscreen_logo = 2131165533;

    public static int src_assets_image_addblockw = 2131165534;

    public static int src_assets_image_addstampsnew = 2131165535;

    public static int src_assets_image_addtowaitlistw = 2131165536;

    public static int src_assets_image_afiniti = 2131165537;

    public static int src_assets_image_aiw = 2131165538;

    public static int src_assets_image_aiwhite = 2131165539;

    public static int src_assets_image_anonymous = 2131165540;

    public static int src_assets_image_appicon = 2131165541;

    public static int src_assets_image_archive = 2131165542;

    public static int src_assets_image_bistrochatwhitetransparent = 2131165543;

    public static int src_assets_image_bistrochatwhitetransparent3 = 2131165544;

    public static int src_assets_image_bookmar_shade = 2131165545;

    public static int src_assets_image_bookmark = 2131165546;

    public static int src_assets_image_camera = 2131165547;

    public static int src_assets_image_card = 2131165548;

    public static int src_assets_image_card_amex = 2131165549;

    public static int src_assets_image_card_discover = 2131165550;

    public static int src_assets_image_card_jcb = 2131165551;

    public static int src_assets_image_card_mastercard = 2131165552;

    public static int src_assets_image_card_unionpay = 2131165553;

    public static int src_assets_image_card_visa = 2131165554;

    public static int src_assets_image_cash = 2131165555;

    public static int src_assets_image_channels = 2131165556;

    public static int src_assets_image_chat = 2131165557;

    public static int src_assets_image_chatcustomerrequestw = 2131165558;

    public static int src_assets_image_checkeredbg = 2131165559;

    public static int src_assets_image_checkin = 2131165560;

    public static int src_assets_image_chope_2 = 2131165561;

    public static int src_assets_image_clientapplogo = 2131165562;

    public static int src_assets_image_consolidationw = 2131165563;

    public static int src_assets_image_customernote = 2131165564;

    public static int src_assets_image_date = 2131165565;

    public static int src_assets_image_dateaddw = 2131165566;

    public static int src_assets_image_dealitem = 2131165567;

    public static int src_assets_image_dealitem2 = 2131165568;

    public static int src_assets_image_dietw = 2131165569;

    public static int src_assets_image_diningcity = 2131165570;

    public static int src_assets_image_doc = 2131165571;

    public static int src_assets_image_downpaymentnotpaid = 2131165572;

    public static int src_assets_image_downpaymentpaid = 2131165573;

    public static int src_assets_image_downpaymentpaidw = 2131165574;

    public static int src_assets_image_eatigo = 2131165575;

    public static int src_assets_image_eber_logo = 2131165576;

    public static int src_assets_image_eventwidget = 2131165577;

    public static int src_assets_image_facebook = 2131165578;

    public static int src_assets_image_file = 2131165579;

    public static int src_assets_image_firstnamefilter = 2131165580;

    public static int src_assets_image_fps = 2131165581;

    public static int src_assets_image_funnow = 2131165582;

    public static int src_assets_image_fusiongogo = 2131165583;

    public static int src_assets_image_giftgreen = 2131165584;

    public static int src_assets_image_globalpayments = 2131165585;

    public static int src_assets_image_google = 2131165586;

    public static int src_assets_image_googleads = 2131165587;

    public static int src_assets_image_googleanalytics = 2131165588;

    public static int src_assets_image_googletagmanager = 2131165589;

    public static int src_assets_image_googlewhite = 2131165590;

    public static int src_assets_image_group = 2131165591;

    public static int src_assets_image_guest = 2131165592;

    public static int src_assets_image_guest30 = 2131165593;

    public static int src_assets_image_guesttypew = 2131165594;

    public static int src_assets_image_headerimg = 2131165595;

    public static int src_assets_image_hk01 = 2131165596;

    public static int src_assets_image_humanqueue = 2131165597;

    public static int src_assets_image_humanqueueadd = 2131165598;

    public static int src_assets_image_icon1 = 2131165599;

    public static int src_assets_image_icon10 = 2131165600;

    public static int src_assets_image_icon11 = 2131165601;

    public static int src_assets_image_icon12 = 2131165602;

    public static int src_assets_image_icon2 = 2131165603;

    public static int src_assets_image_icon3 = 2131165604;

    public static int src_assets_image_icon4 = 2131165605;

    public static int src_assets_image_icon5 = 2131165606;

    public static int src_assets_image_icon6 = 2131165607;

    public static int src_assets_image_icon7 = 2131165608;

    public static int src_assets_image_icon8 = 2131165609;

    public static int src_assets_image_icon9 = 2131165610;

    public static int src_assets_image_informationcircled = 2131165611;

    public static int src_assets_image_instagram = 2131165612;

    public static int src_assets_image_instagramchat = 2131165613;

    public static int src_assets_image_integration = 2131165614;

    public static int src_assets_image_kkday = 2131165615;

    public static int src_assets_image_klook = 2131165616;

    public static int src_assets_image_lastvisitfilter = 2131165617;

    public static int src_assets_image_latearrival = 2131165618;

    public static int src_assets_image_leave = 2131165619;

    public static int src_assets_image_leavetimew = 2131165620;

    public static int src_assets_image_lifetimeloyaltyfilter = 2131165621;

    public static int src_assets_image_lifetimespendfilter = 2131165622;

    public static int src_assets_image_line = 2131165623;

    public static int src_assets_image_linkedinwhite = 2131165624;

    public static int src_assets_image_loginbg = 2131165625;

    public static int src_assets_image_logo = 2131165626;

    public static int src_assets_image_logobg = 2131165627;

    public static int src_assets_image_logout = 2131165628;

    public static int src_assets_image_logowithname = 2131165629;

    public static int src_assets_image_loyality = 2131165630;

    public static int src_assets_image_loyality2 = 2131165631;

    public static int src_assets_image_loyaltycard = 2131165632;

    public static int src_assets_image_loyaltycardbistrobg = 2131165633;

    public static int src_assets_image_maya = 2131165634;

    public static int src_assets_image_messenger = 2131165635;

    public static int src_assets_image_metapixelid = 2131165636;

    public static int src_assets_image_michelin = 2131165637;

    public static int src_assets_image_mira_logo = 2131165638;

    public static int src_assets_image_miramar_loyalty = 2131165639;

    public static int src_assets_image_msgblue = 2131165640;

    public static int src_assets_image_nfc = 2131165641;

    public static int src_assets_image_nfcblueicon = 2131165642;

    public static int src_assets_image_nfcicon = 2131165643;

    public static int src_assets_image_noai = 2131165644;

    public static int src_assets_image_notif_icon = 2131165645;

    public static int src_assets_image_notif_icon_outline = 2131165646;

    public static int src_assets_image_okibook = 2131165647;

    public static int src_assets_image_onlinebooking = 2131165648;

    public static int src_assets_image_openrice_2 = 2131165649;

    public static int src_assets_image_openricepay = 2131165650;

    public static int src_assets_image_orderpaid = 2131165651;

    public static int src_assets_image_partiallyarrived = 2131165652;

    public static int src_assets_image_partiallyseated = 2131165653;

    public static int src_assets_image_payme = 2131165654;

    public static int src_assets_image_pdf = 2131165655;

    public static int src_assets_image_penaltyfeecharged = 2131165656;

    public static int src_assets_image_person_shade = 2131165657;

    public static int src_assets_image_person_white = 2131165658;

    public static int src_assets_image_pm_acss_debit = 2131165659;

    public static int src_assets_image_pm_affirm = 2131165660;

    public static int src_assets_image_pm_afterpay_clearpay = 2131165661;

    public static int src_assets_image_pm_alipay = 2131165662;

    public static int src_assets_image_pm_amazon_pay = 2131165663;

    public static int src_assets_image_pm_apple_pay = 2131165664;

    public static int src_assets_image_pm_bacs_debit = 2131165665;

    public static int src_assets_image_pm_bancontact = 2131165666;

    public static int src_assets_image_pm_blik = 2131165667;

    public static int src_assets_image_pm_boleto = 2131165668;

    public static int src_assets_image_pm_cashapp = 2131165669;

    public static int src_assets_image_pm_customer_balance = 2131165670;

    public static int src_assets_image_pm_eps = 2131165671;

    public static int src_assets_image_pm_fpx = 2131165672;

    public static int src_assets_image_pm_giropay = 2131165673;

    public static int src_assets_image_pm_google_pay = 2131165674;

    public static int src_assets_image_pm_grabpay = 2131165675;

    public static int src_assets_image_pm_ideal = 2131165676;

    public static int src_assets_image_pm_kakao_pay = 2131165677;

    public static int src_assets_image_pm_klarna = 2131165678;

    public static int src_assets_image_pm_konbini = 2131165679;

    public static int src_assets_image_pm_masterpass = 2131165680;

    public static int src_assets_image_pm_mb_way = 2131165681;

    public static int src_assets_image_pm_mobilepay = 2131165682;

    public static int src_assets_image_pm_multibanco = 2131165683;

    public static int src_assets_image_pm_naver_pay = 2131165684;

    public static int src_assets_image_pm_oxxo = 2131165685;

    public static int src_assets_image_pm_p24 = 2131165686;

    public static int src_assets_image_pm_payco = 2131165687;

    public static int src_assets_image_pm_paynow = 2131165688;

    public static int src_assets_image_pm_paypal = 2131165689;

    public static int src_assets_image_pm_paypay = 2131165690;

    public static int src_assets_image_pm_payto = 2131165691;

    public static int src_assets_image_pm_pix = 2131165692;

    public static int src_assets_image_pm_promptpay = 2131165693;

    public static int src_assets_image_pm_revolut_pay = 2131165694;

    public static int src_assets_image_pm_samsung_pay = 2131165695;

    public static int src_assets_image_pm_sepa_debit = 2131165696;

    public static int src_assets_image_pm_swish = 2131165697;

    public static int src_assets_image_pm_twint = 2131165698;

    public static int src_assets_image_pm_upi = 2131165699;

    public static int src_assets_image_pm_us_bank_account = 2131165700;

    public static int src_assets_image_pm_visa_checkout = 2131165701;

    public static int src_assets_image_pm_wechat_pay = 2131165702;

    public static int src_assets_image_pm_zip = 2131165703;

    public static int src_assets_image_posdummyorder = 2131165704;

    public static int src_assets_image_posorder = 2131165705;

    public static int src_assets_image_ppt = 2131165706;

    public static int src_assets_image_priority = 2131165707;

    public static int src_assets_image_qlub = 2131165708;

    public static int src_assets_image_qrcode = 2131165709;

    public static int src_assets_image_qricon = 2131165710;

    public static int src_assets_image_qriconblue = 2131165711;

    public static int src_assets_image_quandoo = 2131165712;

    public static int src_assets_image_reconfirmed = 2131165713;

    public static int src_assets_image_reward = 2131165714;

    public static int src_assets_image_reward2 = 2131165715;

    public static int src_assets_image_reward2blueicon = 2131165716;

    public static int src_assets_image_scmp = 2131165717;

    public static int src_assets_image_sideicons = 2131165718;

    public static int src_assets_image_specialattentionw = 2131165719;

    public static int src_assets_image_statsleft = 2131165720;

    public static int src_assets_image_stripelogo = 2131165721;

    public static int src_assets_image_table = 2131165722;

    public static int src_assets_image_tablew = 2131165723;

    public static int src_assets_image_tagbirthdayw = 2131165724;

    public static int src_assets_image_tagdogw = 2131165725;

    public static int src_assets_image_tagproposalw = 2131165726;

    public static int src_assets_image_tagstrollerw = 2131165727;

    public static int src_assets_image_tagw = 2131165728;

    public static int src_assets_image_tagwheelchairw = 2131165729;

    public static int src_assets_image_telegram = 2131165730;

    public static int src_assets_image_telnyxlogo = 2131165731;

    public static int src_assets_image_tickingtimer = 2131165732;

    public static int src_assets_image_tiktokpixelid = 2131165733;

    public static int src_assets_image_timeb = 2131165734;

    public static int src_assets_image_timeredit = 2131165735;

    public static int src_assets_image_timew = 2131165736;

    public static int src_assets_image_totalguestcrm = 2131165737;

    public static int src_assets_image_totalguestfilter = 2131165738;

    public static int src_assets_image_totalnoshowfilter = 2131165739;

    public static int src_assets_image_totalvisitfilter = 2131165740;

    public static int src_assets_image_translation = 2131165741;

    public static int src_assets_image_trashnew = 2131165742;

    public static int src_assets_image_tripadvisor = 2131165743;

    public static int src_assets_image_twiliologo = 2131165744;

    public static int src_assets_image_txt = 2131165745;

    public static int src_assets_image_usermock = 2131165746;

    public static int src_assets_image_vip = 2131165747;

    public static int src_assets_image_vipnew = 2131165748;

    public static int src_assets_image_vipw = 2131165749;

    public static int src_assets_image_walkinaddw = 2131165750;

    public static int src_assets_image_warning = 2131165751;

    public static int src_assets_image_warningfullw = 2131165752;

    public static int src_assets_image_wechat = 2131165753;

    public static int src_assets_image_whatsapp = 2131165754;

    public static int src_assets_image_whatsappalt = 2131165755;

    public static int src_assets_image_whatsappbackground = 2131165756;

    public static int src_assets_image_widget = 2131165757;

    public static int src_assets_image_xls = 2131165758;

    public static int src_assets_image_zalo = 2131165759;

    public static int src_resources_img_cocktailw = 2131165760;

    public static int src_resources_img_dietaryw = 2131165761;

    public static int src_resources_img_dietw = 2131165762;

    public static int src_resources_img_dishw = 2131165763;

    public static int src_resources_img_drinkspreferencesw = 2131165764;

    public static int src_resources_img_seatingpreferencesw = 2131165765;

    public static int src_resources_img_specialattentionw = 2131165766;

    public static int src_resources_img_spiritsw = 2131165767;

    public static int src_resources_img_winew = 2131165768;

    public static int src_screens_main_tablemap_resources_img_cocktailw = 2131165769;

    public static int src_screens_main_tablemap_resources_img_dietaryw = 2131165770;

    public static int src_screens_main_tablemap_resources_img_dietw = 2131165771;

    public static int src_screens_main_tablemap_resources_img_dishw = 2131165772;

    public static int src_screens_main_tablemap_resources_img_drinkspreferencesw = 2131165773;

    public static int src_screens_main_tablemap_resources_img_seatingpreferencesw = 2131165774;

    public static int src_screens_main_tablemap_resources_img_specialattentionw = 2131165775;

    public static int src_screens_main_tablemap_resources_img_spiritsw = 2131165776;

    public static int src_screens_main_tablemap_resources_img_winew = 2131165777;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131361859;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;

    public static int ic_launcher_foreground = 2131689473;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131820545;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131820546;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131820547;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131820548;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131820549;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131820550;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131820551;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131820552;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131820553;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131820554;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131820555;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131820556;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131820557;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131820558;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131820559;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131820560;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131820561;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131820562;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131820563;

    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131820564;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131886111;

    public static int default_web_client_id = 2131886187;

    public static int expo_runtime_version = 2131886191;

    public static int expo_system_ui_user_interface_style = 2131886192;

    public static int firebase_database_url = 2131886200;

    public static int gcm_defaultSenderId = 2131886201;

    public static int google_api_key = 2131886202;

    public static int google_app_id = 2131886203;

    public static int google_crash_reporting_api_key = 2131886204;

    public static int google_storage_bucket = 2131886205;

    public static int project_id = 2131886334;

    public static int react_native_dev_server_ip = 2131886338;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131951629;

    public static int Theme_App_SplashScreen = 2131952157;
  }
}
