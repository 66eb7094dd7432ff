package hn.tevisat.tslivetv;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int activityBackground = 0x7f06001b;
    public static int colorPrimary = 0x7f060034;
    public static int iconBackground = 0x7f060077;
    public static int notification_icon_color = 0x7f0603b3;
    public static int splashscreen_background = 0x7f0603c3;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_iconos_ajustes = 0x7f080077;
    public static int assets_iconos_ayuda = 0x7f080078;
    public static int assets_iconos_buscar = 0x7f080079;
    public static int assets_iconos_calendario = 0x7f08007a;
    public static int assets_iconos_camara = 0x7f08007b;
    public static int assets_iconos_estrella = 0x7f08007c;
    public static int assets_iconos_guia = 0x7f08007d;
    public static int assets_iconos_imagen = 0x7f08007e;
    public static int assets_iconos_inicio = 0x7f08007f;
    public static int assets_iconos_luna = 0x7f080080;
    public static int assets_iconos_pausa = 0x7f080081;
    public static int assets_iconos_peliculas = 0x7f080082;
    public static int assets_iconos_perfil = 0x7f080083;
    public static int assets_iconos_pistas = 0x7f080084;
    public static int assets_iconos_play = 0x7f080085;
    public static int assets_iconos_reloj = 0x7f080086;
    public static int assets_iconos_saltoadelante = 0x7f080087;
    public static int assets_iconos_saltoatras = 0x7f080088;
    public static int assets_iconos_seguir = 0x7f080089;
    public static int assets_iconos_series = 0x7f08008a;
    public static int assets_iconos_sinsonido = 0x7f08008b;
    public static int assets_iconos_sonido = 0x7f08008c;
    public static int assets_iconos_teclado = 0x7f08008d;
    public static int assets_iconos_tv = 0x7f08008e;
    public static int assets_iconos_wifi = 0x7f08008f;
    public static int assets_logooscuro = 0x7f080090;
    public static int ic_launcher_background = 0x7f080117;
    public static int rn_edit_text_material = 0x7f0801bd;
    public static int splashscreen_logo = 0x7f0801c4;
    public static int tv_banner = 0x7f0801c8;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0049;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_foreground = 0x7f0f0001;
    public static int ic_launcher_round = 0x7f0f0002;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 0x7f110001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f12001d;
    public static int expo_runtime_version = 0x7f1200b4;
    public static int expo_splash_screen_resize_mode = 0x7f1200b5;
    public static int expo_system_ui_user_interface_style = 0x7f1200b6;
    public static int react_native_dev_server_ip = 0x7f120147;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f13000d;
    public static int Theme_App_SplashScreen = 0x7f130287;
  }

  public static final class xml {
    private xml() {}

    public static int tslive_red_local = 0x7f150009;
  }
}
