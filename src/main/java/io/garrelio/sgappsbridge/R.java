package io.garrelio.sgappsbridge;

/**
 * Wrapper class for compile-time generated Android resources.
 */
public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f050020;

    public static int purple_200 = 0x7f050054;

    public static int purple_500 = 0x7f050055;

    public static int purple_700 = 0x7f050056;

    public static int teal_200 = 0x7f050063;

    public static int teal_700 = 0x7f050064;

    public static int white = 0x7f050069;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f070073;

    public static int ic_launcher_foreground = 0x7f070074;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d001c;

    public static int myWebView = 0x7f0d0039;

    public static int shortcut_settings = 0x7f0d0042;

    private string() {}
  }

  public static final class style {
    public static int Theme_GarreLioIOAndroidBridge = 0x7f0e010c;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f100000;

    public static int data_extraction_rules = 0x7f100001;

    public static int file_paths = 0x7f100002;

    public static int shortcuts = 0x7f100003;

    private xml() {}
  }
}
