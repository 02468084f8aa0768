package sc.eidolon.nativeapp;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int backdrop = 2131034141;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 2131165277;
    public static int ic_notification = 2131165278;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131492892;
    public static int call_cta = 2131492893;
    public static int gift_shop_cta = 2131492894;
    public static int menu_cta = 2131492895;
    public static int menu_new_conversation = 2131492896;
    public static int menu_history = 2131492897;
    public static int achievements_menu_her = 2131492898;
  }

  public static final class style {
    private style() {}

    public static int Theme_Eidolon_Native = 2131558671;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131689472;
  }
}
