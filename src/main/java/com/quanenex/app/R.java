package com.quanenex.app;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg_card = 0x7f050021;

    public static int bg_card_light = 0x7f050022;

    public static int bg_dark = 0x7f050023;

    public static int blue = 0x7f050024;

    public static int divider = 0x7f050033;

    public static int gold = 0x7f050038;

    public static int green = 0x7f050039;

    public static int green_bg = 0x7f05003a;

    public static int red = 0x7f050053;

    public static int red_bg = 0x7f050054;

    public static int text_dim = 0x7f050061;

    public static int text_primary = 0x7f050062;

    public static int yellow = 0x7f050067;

    public static int yellow_bg = 0x7f050068;
  }

  public static final class drawable {
    private drawable() {}

    public static int card_bg = 0x7f070057;

    public static int card_green_bg = 0x7f070058;

    public static int card_red_bg = 0x7f070059;

    public static int card_yellow_bg = 0x7f07005a;

    public static int forecast_pill_blue = 0x7f07005b;

    public static int ic_notification = 0x7f070062;

    public static int pill_green = 0x7f070070;

    public static int pill_red = 0x7f070071;

    public static int widget_bg_gradient = 0x7f070075;

    public static int widget_preview = 0x7f070076;
  }

  public static final class id {
    private id() {}

    public static int cascadeProb = 0x7f080043;

    public static int cascadeRow = 0x7f080044;

    public static int cascadeSide = 0x7f080045;

    public static int changeText = 0x7f080047;

    public static int cvdText = 0x7f080052;

    public static int forecastConf = 0x7f08005c;

    public static int forecastText = 0x7f08005d;

    public static int hubDetail = 0x7f080066;

    public static int hubRow = 0x7f080067;

    public static int hubScore = 0x7f080068;

    public static int hubStance = 0x7f080069;

    public static int liveBadge = 0x7f080076;

    public static int longLiqNotional = 0x7f080077;

    public static int longLiqPrice = 0x7f080078;

    public static int ofiText = 0x7f080084;

    public static int oiPct = 0x7f080085;

    public static int oiRegime = 0x7f080086;

    public static int preCascadeRow = 0x7f08008a;

    public static int preCascadeSide = 0x7f08008b;

    public static int preCascadeSignals = 0x7f08008c;

    public static int priceText = 0x7f08008d;

    public static int rsiText = 0x7f080094;

    public static int shortLiqNotional = 0x7f0800a4;

    public static int shortLiqPrice = 0x7f0800a5;

    public static int vmcDetail = 0x7f0800d3;

    public static int vmcState = 0x7f0800d4;
  }

  public static final class layout {
    private layout() {}

    public static int widget_full = 0x7f0b0029;

    public static int widget_loading = 0x7f0b002a;

    public static int widget_medium = 0x7f0b002b;

    public static int widget_small = 0x7f0b002c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001c;

    public static int widget_description = 0x7f0d0073;
  }

  public static final class style {
    private style() {}

    public static int Theme_QuaneNex = 0x7f0e010f;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f100000;

    public static int quanenex_widget_info = 0x7f100001;
  }
}
