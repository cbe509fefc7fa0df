package xyz.brinotro.ouimot.app;

public final class R {
  private R() {}

  public static final class color {
    public static int page = 0x7f020006;
    private color() {}
  }

  public static final class font {
    public static int inter = 0x7f050000;
    public static int newsreader = 0x7f050001;
    public static int nunito = 0x7f050002;
    private font() {}
  }

  public static final class raw {
    public static int symbol_paths = 0x7f090000;
    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f0a0003;
    private string() {}
  }

  public static final class style {
    public static int Theme_Ouimot = 0x7f0b0007;
    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0d0000;
    public static int data_extraction_rules = 0x7f0d0001;
    private xml() {}
  }
}
