package com.brivano.weather.lib.client.okhttp;

public final class R {
  private R() {
  }

  public static final class string {
    public static final int weather_text_000 = 2131558583;

    public static final int weather_text_001 = 2131558584;

    public static final int weather_text_002 = 2131558585;

    public static final int weather_text_003 = 2131558586;

    public static final int weather_text_004 = 2131558587;

    public static final int weather_text_005 = 2131558588;

    public static final int weather_text_006 = 2131558589;

    public static final int weather_text_007 = 2131558590;

    public static final int weather_text_008 = 2131558591;

    public static final int weather_text_009 = 2131558592;

    public static final int weather_text_010 = 2131558593;

    public static final int weather_text_011 = 2131558594;

    public static final int weather_text_012 = 2131558595;

    public static final int weather_text_013 = 2131558596;

    public static final int weather_text_014 = 2131558597;

    public static final int weather_text_015 = 2131558598;

    public static final int weather_text_016 = 2131558599;

    public static final int weather_text_017 = 2131558600;

    public static final int weather_text_018 = 2131558601;

    public static final int weather_text_019 = 2131558602;

    public static final int weather_text_020 = 2131558603;

    public static final int weather_text_021 = 2131558604;

    public static final int weather_text_022 = 2131558605;

    public static final int weather_text_023 = 2131558606;

    public static final int weather_text_024 = 2131558607;

    public static final int weather_text_025 = 2131558608;

    public static final int weather_text_026 = 2131558609;

    public static final int weather_text_027 = 2131558610;

    public static final int weather_text_028 = 2131558611;

    public static final int weather_text_029 = 2131558612;

    public static final int weather_text_030 = 2131558613;

    public static final int weather_text_031 = 2131558614;

    public static final int weather_text_032 = 2131558615;

    public static final int weather_text_033 = 2131558616;

    public static final int weather_text_034 = 2131558617;

    public static final int weather_text_035 = 2131558618;

    public static final int weather_text_036 = 2131558619;

    public static final int weather_text_037 = 2131558620;

    public static final int weather_text_038 = 2131558621;

    public static final int weather_text_039 = 2131558622;

    public static final int weather_text_040 = 2131558623;

    public static final int weather_text_041 = 2131558624;

    public static final int weather_text_042 = 2131558625;

    public static final int weather_text_044 = 2131558626;

    public static final int weather_text_045 = 2131558627;

    public static final int weather_text_046 = 2131558628;

    public static final int weather_text_047 = 2131558629;

    public static final int weather_text_1000 = 2131558630;

    public static final int app_name = 2131558445;

    private string() {
    }
  }
}
