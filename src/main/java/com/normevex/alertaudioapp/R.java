package com.normevex.alertaudioapp;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131034145;

    public static int ic_logo_rbm_background = 2131034170;

    public static int purple_200 = 2131034193;

    public static int purple_500 = 2131034194;

    public static int purple_700 = 2131034195;

    public static int teal_200 = 2131034208;

    public static int teal_700 = 2131034209;

    public static int white = 2131034214;
  }

  public static final class drawable {
    private drawable() {}

    public static int banner_background = 2131165264;

    public static int banner_bg = 2131165265;

    public static int circle_bg = 2131165274;

    public static int circle_black = 2131165275;

    public static int circle_blue = 2131165276;

    public static int circle_green = 2131165277;

    public static int circle_red = 2131165278;

    public static int circle_yellow = 2131165279;

    public static int ic_audio = 2131165280;

    public static int ic_audio_empty = 2131165281;

    public static int ic_home = 2131165288;

    public static int ic_launcher_background = 2131165289;

    public static int ic_launcher_foreground = 2131165290;

    public static int ic_menu = 2131165291;

    public static int ic_pause = 2131165292;

    public static int ic_play = 2131165293;

    public static int ic_search = 2131165294;

    public static int ic_stop = 2131165295;

    public static int ic_whatsapp = 2131165296;

    public static int ic_whatsapp_vector = 2131165297;

    public static int round_button_bg = 2131165311;

    public static int round_button_home_bg = 2131165312;

    public static int round_button_whatsapp_bg = 2131165313;

    public static int search_bg = 2131165314;
  }

  public static final class id {
    private id() {}

    public static int bannerNewAudios = 2131230804;

    public static int btnHome = 2131230817;

    public static int btnPause = 2131230818;

    public static int btnPlay = 2131230819;

    public static int btnShare = 2131230820;

    public static int btnStop = 2131230821;

    public static int btnWhatsapp = 2131230822;

    public static int footerLayout = 2131230879;

    public static int headerLayout = 2131230889;

    public static int ivLogo = 2131230911;

    public static int ivMenu = 2131230912;

    public static int llColors = 2131230923;

    public static int progressBar = 2131230954;

    public static int progressBarHorizontal = 2131230955;

    public static int recyclerView = 2131230961;

    public static int seekBar = 2131230982;

    public static int tvContent = 2131231042;

    public static int tvDate = 2131231043;

    public static int tvEmpty = 2131231044;

    public static int tvProgress = 2131231045;

    public static int tvStatus = 2131231046;

    public static int tvTimer = 2131231047;

    public static int tvTitle = 2131231048;
  }

  public static final class layout {
    private layout() {}

    public static int activity_about = 2131427356;

    public static int activity_main = 2131427357;

    public static int item_audio_card = 2131427361;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_cloche = 2131492864;

    public static int ic_cloche_background = 2131492865;

    public static int ic_cloche_foreground = 2131492866;

    public static int ic_cloche_round = 2131492867;

    public static int ic_launcher = 2131492868;

    public static int ic_launcher_round = 2131492869;

    public static int ic_logo_rbm = 2131492870;

    public static int ic_logo_rbm_foreground = 2131492871;

    public static int ic_logo_rbm_round = 2131492872;
  }

  public static final class raw {
    private raw() {}

    public static int conditions = 2131558400;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131623964;
  }

  public static final class style {
    private style() {}

    public static int Theme_AlertAudioApp = 2131689723;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131820544;

    public static int data_extraction_rules = 2131820545;

    public static int file_provider_paths = 2131820546;
  }
}
