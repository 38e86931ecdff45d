package de.ep0.beta.mmc;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int app_icon3=0x7f020001;
        public static final int blutoothicon=0x7f020002;
        public static final int blutoothiconoff=0x7f020003;
        public static final int carbon=0x7f020004;
        public static final int hdcarrbon512x512=0x7f020005;
        public static final int transparent=0x7f020006;
    }
    public static final class id {
        public static final int Button01=0x7f09000a;
        public static final int Button02=0x7f09000b;
        public static final int ImageButton01=0x7f090012;
        public static final int LinearLayout=0x7f090009;
        public static final int ScrollView01=0x7f090007;
        public static final int TableLayout3=0x7f09001a;
        public static final int TextView01=0x7f090008;
        public static final int apply=0x7f090033;
        public static final int battTextView=0x7f09001f;
        public static final int battfullButton=0x7f090026;
        public static final int button_scan=0x7f090006;
        public static final int button_send=0x7f09000e;
        public static final int consumeTextView=0x7f090017;
        public static final int currentTextViewButton=0x7f090015;
        public static final int discoverable=0x7f090032;
        public static final int edit_text_out=0x7f09000d;
        public static final int exit=0x7f090030;
        public static final int firstline=0x7f090011;
        public static final int gesturescreen=0x7f09000f;
        public static final int height=0x7f090020;
        public static final int help=0x7f09002f;
        public static final int image=0x7f090029;
        public static final int in=0x7f09000c;
        public static final int kmTextViewButton=0x7f090021;
        public static final int lightButton=0x7f09001b;
        public static final int linearLayout2=0x7f090019;
        public static final int linear_horizontal=0x7f090016;
        public static final int linearall=0x7f090010;
        public static final int login=0x7f09002b;
        public static final int loginButton=0x7f090014;
        public static final int logout=0x7f09002c;
        public static final int monitorButton=0x7f090024;
        public static final int monitorButtontable=0x7f090022;
        public static final int new_devices=0x7f090005;
        public static final int notificationtext=0x7f09002a;
        public static final int paired_devices=0x7f090003;
        public static final int profil0Button=0x7f09001c;
        public static final int profil1Button=0x7f09001d;
        public static final int readMmcSettingsButton=0x7f090023;
        public static final int scan=0x7f090031;
        public static final int sendSettings=0x7f09002e;
        public static final int settings=0x7f09002d;
        public static final int speedTextView=0x7f090013;
        public static final int tableLayout1=0x7f09001e;
        public static final int tableLayout2=0x7f090025;
        public static final int title_left_text=0x7f090000;
        public static final int title_new_devices=0x7f090004;
        public static final int title_paired_devices=0x7f090002;
        public static final int title_right_text=0x7f090001;
        public static final int userButton1=0x7f090027;
        public static final int userButton2=0x7f090028;
        public static final int voltageTextViewButton=0x7f090018;
    }
    public static final class layout {
        public static final int custom_title=0x7f030000;
        public static final int device_list=0x7f030001;
        public static final int device_name=0x7f030002;
        public static final int gpsdialog=0x7f030003;
        public static final int helpdialog=0x7f030004;
        public static final int main=0x7f030005;
        public static final int main_screen=0x7f030006;
        public static final int message=0x7f030007;
        public static final int notification_layout=0x7f030008;
    }
    public static final class menu {
        public static final int mmc_options=0x7f080000;
        public static final int option_menu=0x7f080001;
        public static final int settings_menu=0x7f080002;
    }
    public static final class raw {
        public static final int gestures=0x7f050000;
    }
    public static final class string {
        public static final int app_name1=0x7f060000;
        public static final int app_name2=0x7f060001;
        public static final int apply=0x7f060013;
        public static final int batteryFull=0x7f06001f;
        public static final int bt_not_enabled_leaving=0x7f060004;
        public static final int button_scan=0x7f06000e;
        public static final int colorsettings=0x7f060019;
        public static final int connect=0x7f06000f;
        public static final int discoverable=0x7f060010;
        public static final int engineOff=0x7f06001e;
        public static final int engineOn=0x7f06001d;
        public static final int exit=0x7f060018;
        public static final int lightOff=0x7f06001c;
        public static final int lightOn=0x7f06001b;
        public static final int login=0x7f060017;
        public static final int logout=0x7f060016;
        public static final int mode0=0x7f060014;
        public static final int mode1=0x7f060015;
        public static final int none_found=0x7f06000b;
        public static final int none_paired=0x7f06000a;
        public static final int not_connected=0x7f060003;
        public static final int scanning=0x7f060008;
        public static final int select_device=0x7f060009;
        public static final int send=0x7f060002;
        public static final int sendSettings=0x7f06001a;
        public static final int settings=0x7f060011;
        public static final int title_connected_to=0x7f060006;
        public static final int title_connecting=0x7f060005;
        public static final int title_ep0=0x7f060012;
        public static final int title_not_connected=0x7f060007;
        public static final int title_other_devices=0x7f06000d;
        public static final int title_paired_devices=0x7f06000c;
    }
    public static final class style {
        public static final int PreferencesTheme=0x7f070001;
        public static final int mytheme=0x7f070000;
    }
    public static final class xml {
        public static final int preferences_screen=0x7f040000;
    }
}
