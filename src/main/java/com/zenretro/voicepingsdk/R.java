package com.zenretro.voicepingsdk;

/** Application resources. */
public final class R {
  private R() {}

  /** Color resources. */
  public static final class color {
    public static final int black = 0x7f050021;
    public static final int colorAccent = 0x7f050030;
    public static final int colorPrimary = 0x7f050036;
    public static final int colorPrimaryDark = 0x7f050037;
    public static final int grey = 0x7f050073;
    public static final int transparent = 0x7f0503e8;
    public static final int white = 0x7f0503e9;
    public static final int yellow = 0x7f0503ea;

    private color() {}
  }

  /** Drawable resources. */
  public static final class drawable {
    public static final int bg_oval_outline = 0x7f07007c;
    public static final int bg_rounded_grey = 0x7f07007d;
    public static final int bg_rounded_primary = 0x7f07007e;
    public static final int bg_rounded_yellow = 0x7f07007f;
    public static final int ic_baseline_mic_48 = 0x7f0700aa;

    private drawable() {}
  }

  /** View ID resources. */
  public static final class id {
    public static final int image_vp_button = 0x7f0801ca;
    public static final int layout_vp_button = 0x7f0801dd;

    private id() {}
  }

  /** Layout file resources. */
  public static final class layout {
    public static final int view_voice_ping_button = 0x7f0b00f5;

    private layout() {}
  }

  /** String resources. */
  public static final class string {
    public static final int app_name = 0x7f110022;

    private string() {}
  }
}
