package app.most.phone;

public final class R {
  private R() {}

  public static final class color {
    public static int h2_icon_background = 0x7f020004;

    private color() {}
  }

  public static final class drawable {
    public static int h2_bulb = 0x7f040000;

    public static int h2_logo = 0x7f040001;

    public static int h2_tv_banner = 0x7f040002;

    public static int ic_back = 0x7f040003;

    public static int ic_bridge = 0x7f040004;

    public static int ic_delete = 0x7f04000b;

    public static int ic_edit = 0x7f04000c;

    public static int ic_reconnect = 0x7f04000d;

    public static int ic_search_clear = 0x7f04000e;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;

    private mipmap() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0b0000;

    public static int AppThemeBase = 0x7f0b0001;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0d0000;

    public static int update_paths = 0x7f0d0001;

    private xml() {}
  }
}
