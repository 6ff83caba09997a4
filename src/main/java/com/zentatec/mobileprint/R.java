package com.zentatec.mobileprint;

public final class R {
  private R() {
  }

  public static final class color {
    public static int black = 2131034145;

    public static int purple_500 = 2131035043;

    public static int purple_700 = 2131035044;

    public static int teal_200 = 2131035057;

    public static int teal_700 = 2131035058;

    public static int white = 2131035061;

    private color() {
    }
  }

  public static final class id {
    public static int btnAddPrinter = 2131230822;

    public static int btnDelete = 2131230823;

    public static int btnScan = 2131230824;

    public static int progressBar = 2131231085;

    public static int recyclerViewNewPrinters = 2131231091;

    public static int recyclerViewPrinters = 2131231092;

    public static int tvEmptyState = 2131231216;

    public static int tvNoDevices = 2131231217;

    public static int tvPrinterAddress = 2131231218;

    public static int tvPrinterName = 2131231219;

    public static int tvTitle = 2131231220;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_add_printers = 2131427356;

    public static int activity_settings = 2131427357;

    public static int item_printer = 2131427376;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {
    }
  }

  public static final class string {
    public static int addNewPrinter = 2131689499;

    public static int addedPrinters = 2131689500;

    public static int deleteDevice = 2131689519;

    public static int macAddress = 2131689545;

    public static int notFoundDeviceDescription = 2131689636;

    public static int pageDescription = 2131689637;

    public static int printerName = 2131689643;

    public static int scanDevice = 2131689644;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_ZentaTecMobilePrint = 2131755704;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;

    public static int printservice = 2131886086;

    private xml() {
    }
  }
}
