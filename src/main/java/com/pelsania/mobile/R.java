package com.pelsania.mobile;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary=2131099698;

    public static int iconBackground=2131099752;

    public static int splashscreen_background=2131100594;

    private color() {}
  }

  public static final class drawable {
    public static int assets_brandmarkblue=2131230839;

    public static int ic_launcher_background=2131230872;

    public static int rn_edit_text_material=2131230963;

    public static int splashscreen_logo=2131230964;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port=2131361861;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher=2131689472;

    public static int ic_launcher_foreground=2131689473;

    public static int ic_launcher_monochrome=2131689474;

    public static int ic_launcher_round=2131689475;

    private mipmap() {}
  }

  public static final class raw {
    public static int __node_modules_pnpm_expovectoricons1502_e_0a1c1b1ba81dd6e37a0532e5465f087e_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign=2131820544;

    public static int __node_modules_pnpm_expovectoricons1502_e_0a1c1b1ba81dd6e37a0532e5465f087e_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo=2131820545;

    public static int __node_modules_pnpm_expovectoricons1502_e_0a1c1b1ba81dd6e37a0532e5465f087e_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons=2131820546;

    public static int __node_modules_pnpm_expovectoricons1502_e_0a1c1b1ba81dd6e37a0532e5465f087e_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather=2131820547;

    public static int __node_modules_pnpm_expovectoricons1502_e_0a1c1b1ba81dd6e37a0532e5465f087e_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome=2131820548;

    public static int __node_modules_pnpm_expovectoricons1502_e_0a1c1b1ba81dd6e37a0532e5465f087e_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands=2131820549;

    public static int __node_modules_pnpm_expovectoricons1502_e_0a1c1b1ba81dd6e37a0532e5465f087e_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular=2131820550;

    public static int __node_modules_pnpm_expovectoricons1502_e_0a1c1b1ba81dd6e37a0532e5465f087e_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid=2131820551;

    public static int __node_modules_pnpm_expovectoricons1502_e_0a1c1b1ba81dd6e37a0532e5465f087e_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands=2131820552;

    public static int __node_modules_pnpm_expovectoricons1502_e_0a1c1b1ba81dd6e37a0532e5465f087e_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular=2131820553;

    public static int __node_modules_pnpm_expovectoricons1502_e_0a1c1b1ba81dd6e37a0532e5465f087e_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid=2131820554;

    public static int __node_modules_pnpm_expovectoricons1502_e_0a1c1b1ba81dd6e37a0532e5465f087e_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto=2131820555;

    public static int __node_modules_pnpm_expovectoricons1502_e_0a1c1b1ba81dd6e37a0532e5465f087e_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation=2131820556;

    public static int __node_modules_pnpm_expovectoricons1502_e_0a1c1b1ba81dd6e37a0532e5465f087e_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons=2131820557;

    public static int __node_modules_pnpm_expovectoricons1502_e_0a1c1b1ba81dd6e37a0532e5465f087e_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons=2131820558;

    public static int __node_modules_pnpm_expovectoricons1502_e_0a1c1b1ba81dd6e37a0532e5465f087e_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons=2131820559;

    public static int __node_modules_pnpm_expovectoricons1502_e_0a1c1b1ba81dd6e37a0532e5465f087e_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons=2131820560;

    public static int __node_modules_pnpm_expovectoricons1502_e_0a1c1b1ba81dd6e37a0532e5465f087e_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons=2131820561;

    public static int __node_modules_pnpm_expovectoricons1502_e_0a1c1b1ba81dd6e37a0532e5465f087e_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial=2131820562;

    public static int assets_bricolagegrotesque=2131820563;

    public static int assets_instrumentsans=2131820564;

    public static int keep=2131820565;

    private raw() {}
  }

  public static final class string {
    public static int app_name=2131886109;

    public static int expo_system_ui_user_interface_style=2131886170;

    public static int react_native_dev_server_ip=2131886316;

    private string() {}
  }

  public static final class style {
    public static int AppTheme=2131951629;

    public static int Theme_App_SplashScreen=2131952218;

    private style() {}
  }
}
