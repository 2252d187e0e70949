package com.dravovel.yfwelllid;

public final class R {
  private R() {}

  public static final class color {
    public static final int black = 0x7f050021;

    public static final int blue_200 = 0x7f050022;

    public static final int blue_700 = 0x7f050023;

    public static final int blue_light = 0x7f050024;

    public static final int error = 0x7f050068;

    public static final int error_dark = 0x7f05006b;

    public static final int error_light = 0x7f05006c;

    public static final int gradient_end = 0x7f05006f;

    public static final int gradient_start = 0x7f050070;

    public static final int green_200 = 0x7f050071;

    public static final int green_700 = 0x7f050072;

    public static final int green_light = 0x7f050073;

    public static final int neutral = 0x7f050301;

    public static final int neutral_dark = 0x7f050302;

    public static final int neutral_light = 0x7f050303;

    public static final int orange = 0x7f050307;

    public static final int primary = 0x7f050308;

    public static final int primary_dark = 0x7f050309;

    public static final int primary_light = 0x7f05030c;

    public static final int purple = 0x7f050313;

    public static final int purple_200 = 0x7f050314;

    public static final int purple_500 = 0x7f050315;

    public static final int purple_700 = 0x7f050316;

    public static final int red = 0x7f050317;

    public static final int secondary = 0x7f05031a;

    public static final int secondary_dark = 0x7f05031b;

    public static final int secondary_light = 0x7f05031c;

    public static final int spinner_popup_background = 0x7f050321;

    public static final int teal_200 = 0x7f050328;

    public static final int teal_700 = 0x7f050329;

    public static final int transparency = 0x7f05032c;

    public static final int white = 0x7f05032d;

    public static final int yellow = 0x7f05032e;

    private color() {}
  }

  public static final class drawable {
    public static final int bg = 0x7f07007a;

    public static final int gradient_background = 0x7f07009d;

    public static final int ic_launcher_background = 0x7f0700a8;

    public static final int ic_launcher_foreground = 0x7f0700a9;

    public static final int logo_256 = 0x7f0700b2;

    public static final int spinner_background = 0x7f0700fb;

    public static final int warning = 0x7f0700ff;

    public static final int well_lid = 0x7f070100;

    private drawable() {}
  }

  public static final class id {
    public static final int TextViewWarning = 0x7f08000e;

    public static final int accLayout = 0x7f08000f;

    public static final int accTextView = 0x7f080010;

    public static final int accsTextViewValue = 0x7f080033;

    public static final int accxTextViewValue = 0x7f080034;

    public static final int accyTextViewValue = 0x7f080035;

    public static final int acczTextViewValue = 0x7f080036;

    public static final int addressQueryButton = 0x7f08004f;

    public static final int addressTextView = 0x7f080050;

    public static final int all = 0x7f080055;

    public static final int bg = 0x7f080068;

    public static final int cardView = 0x7f080074;

    public static final int ch4TextView = 0x7f08007b;

    public static final int ch4TextViewValue = 0x7f08007c;

    public static final int co2TextView = 0x7f080089;

    public static final int co2TextViewValue = 0x7f08008a;

    public static final int displayText = 0x7f0800b1;

    public static final int distenceTextView = 0x7f0800b2;

    public static final int fengexian1 = 0x7f0800ce;

    public static final int fengexian2 = 0x7f0800cf;

    public static final int gyrLayout = 0x7f0800e8;

    public static final int gyrTextView = 0x7f0800e9;

    public static final int gyrsTextViewValue = 0x7f0800ea;

    public static final int gyrxTextViewValue = 0x7f0800eb;

    public static final int gyryTextViewValue = 0x7f0800ec;

    public static final int gyrzTextViewValue = 0x7f0800ed;

    public static final int imageView = 0x7f0800fc;

    public static final int imageView2 = 0x7f0800fd;

    public static final int infoCard = 0x7f080102;

    public static final int infoLayout = 0x7f080103;

    public static final int latitudeTextView = 0x7f08010b;

    public static final int longitudeTextView = 0x7f080116;

    public static final int mapButton = 0x7f080118;

    public static final int mapChooseButton = 0x7f080119;

    public static final int mapLatLayout = 0x7f08011a;

    public static final int mapLonLayout = 0x7f08011b;

    public static final int mapRangeLayout = 0x7f08011c;

    public static final int mapSwitch1 = 0x7f08011d;

    public static final int mapWebView = 0x7f08011e;

    public static final int modifyThresholdButton = 0x7f08013c;

    public static final int pressureTextView = 0x7f080191;

    public static final int pressureTextViewValue = 0x7f080192;

    public static final int setAirLayout = 0x7f0801b7;

    public static final int setMapLayout = 0x7f0801b8;

    public static final int setPostureLayout = 0x7f0801b9;

    public static final int setPressureLayout = 0x7f0801ba;

    public static final int setTempLayout = 0x7f0801bb;

    public static final int setTextView = 0x7f0801bc;

    public static final int spinnerId = 0x7f0801ce;

    public static final int spinnerId2 = 0x7f0801cf;

    public static final int spinnerLayout = 0x7f0801d0;

    public static final int tempTextView = 0x7f0801f5;

    public static final int tempTextViewValue = 0x7f0801f6;

    public static final int thresholdButton = 0x7f080207;

    public static final int thresholdButtonCh4 = 0x7f080208;

    public static final int thresholdButtonCo2 = 0x7f080209;

    public static final int thresholdButtonTvoc = 0x7f08020a;

    public static final int thresholdEditTextNumberAcc = 0x7f08020b;

    public static final int thresholdEditTextNumberCh4 = 0x7f08020c;

    public static final int thresholdEditTextNumberCo2 = 0x7f08020d;

    public static final int thresholdEditTextNumberGyr = 0x7f08020e;

    public static final int thresholdEditTextNumberMap = 0x7f08020f;

    public static final int thresholdEditTextNumberMapLat = 0x7f080210;

    public static final int thresholdEditTextNumberMapLng = 0x7f080211;

    public static final int thresholdEditTextNumberPressure = 0x7f080212;

    public static final int thresholdEditTextNumberTempH = 0x7f080213;

    public static final int thresholdEditTextNumberTempL = 0x7f080214;

    public static final int thresholdEditTextNumberTvoc = 0x7f080215;

    public static final int tvocTextView = 0x7f080226;

    public static final int tvocTextViewValue = 0x7f080227;

    public static final int warningLayout = 0x7f080236;

    public static final int waterDistenceTextView = 0x7f080237;

    public static final int waterDistenceTextViewValue = 0x7f080238;

    public static final int wellLidId = 0x7f080239;

    public static final int yuzhiLayout = 0x7f080244;

    private id() {}
  }

  public static final class layout {
    public static final int activity_main = 0x7f0b001c;

    public static final int activity_threshold = 0x7f0b001d;

    public static final int test = 0x7f0b0076;

    private layout() {}
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f0d0000;

    public static final int ic_launcher_round = 0x7f0d0001;

    private mipmap() {}
  }

  public static final class string {
    public static final int app_name = 0x7f0f001c;

    public static final int iotTopic = 0x7f0f0048;

    public static final int todo = 0x7f0f00ba;

    private string() {}
  }

  public static final class style {
    public static final int Theme_WellLid = 0x7f100278;

    private style() {}
  }

  public static final class xml {
    public static final int backup_rules = 0x7f120000;

    public static final int data_extraction_rules = 0x7f120001;

    private xml() {}
  }
}
