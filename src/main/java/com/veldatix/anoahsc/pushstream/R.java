package com.veldatix.anoahsc.pushstream;

public final class R
{
  private R()
  {
  }
  
  public static final class attr
  {
    public static final int alpha = 2130903079;
    public static final int font = 2130903200;
    public static final int fontProviderAuthority = 2130903202;
    public static final int fontProviderCerts = 2130903203;
    public static final int fontProviderFetchStrategy = 2130903204;
    public static final int fontProviderFetchTimeout = 2130903205;
    public static final int fontProviderPackage = 2130903206;
    public static final int fontProviderQuery = 2130903207;
    public static final int fontStyle = 2130903208;
    public static final int fontWeight = 2130903209;
    
    private attr() {}
  }
  
  public static final class color
  {
    public static final int notification_action_color_filter = 2131034247;
    public static final int notification_icon_bg_color = 2131034248;
    public static final int notification_material_background_media_default_color = 2131034249;
    public static final int primary_text_default_material_dark = 2131034257;
    public static final int ripple_material_light = 2131034264;
    public static final int secondary_text_default_material_dark = 2131034290;
    public static final int secondary_text_default_material_light = 2131034291;
    
    private color() {}
  }
  
  public static final class dimen
  {
    public static final int compat_button_inset_horizontal_material = 2131099745;
    public static final int compat_button_inset_vertical_material = 2131099746;
    public static final int compat_button_padding_horizontal_material = 2131099747;
    public static final int compat_button_padding_vertical_material = 2131099748;
    public static final int compat_control_corner_material = 2131099749;
    public static final int notification_action_icon_size = 2131099820;
    public static final int notification_action_text_size = 2131099821;
    public static final int notification_big_circle_margin = 2131099822;
    public static final int notification_content_margin_start = 2131099823;
    public static final int notification_large_icon_height = 2131099824;
    public static final int notification_large_icon_width = 2131099825;
    public static final int notification_main_column_padding_top = 2131099826;
    public static final int notification_media_narrow_margin = 2131099827;
    public static final int notification_right_icon_size = 2131099828;
    public static final int notification_right_side_padding_top = 2131099829;
    public static final int notification_small_icon_background_padding = 2131099830;
    public static final int notification_small_icon_size_as_large = 2131099831;
    public static final int notification_subtext_size = 2131099832;
    public static final int notification_top_pad = 2131099833;
    public static final int notification_top_pad_large_text = 2131099834;
    
    private dimen() {}
  }
  
  public static final class drawable
  {
    public static final int ic_push_stream_notification;
    public static final int notification_action_background = 2131165520;
    public static final int notification_bg = 2131165521;
    public static final int notification_bg_low = 2131165522;
    public static final int notification_bg_low_normal = 2131165523;
    public static final int notification_bg_low_pressed = 2131165524;
    public static final int notification_bg_normal = 2131165525;
    public static final int notification_bg_normal_pressed = 2131165526;
    public static final int notification_icon_background = 2131165527;
    public static final int notification_template_icon_bg = 2131165528;
    public static final int notification_template_icon_low_bg = 2131165529;
    public static final int notification_tile_bg = 2131165530;
    public static final int notify_panel_notification_icon_bg = 2131165531;
    
    static
    {
      ic_push_stream_notification = 2131165449;
    }
    
    private drawable() {}
  }
  
  public static final class id
  {
    public static final int action0 = 2131230728;
    public static final int action_container = 2131230736;
    public static final int action_divider = 2131230738;
    public static final int action_image = 2131230739;
    public static final int action_text = 2131230745;
    public static final int actions = 2131230746;
    public static final int async = 2131230753;
    public static final int blocking = 2131230759;
    public static final int bottom = 2131230761;
    public static final int cancel_action = 2131230781;
    public static final int chronometer = 2131230788;
    public static final int end = 2131230842;
    public static final int end_padder = 2131230844;
    public static final int forever = 2131230848;
    public static final int icon = 2131230920;
    public static final int icon_group = 2131230921;
    public static final int info = 2131230931;
    public static final int italic = 2131230932;
    public static final int line1 = 2131230980;
    public static final int line3 = 2131230981;
    public static final int media_actions = 2131231006;
    public static final int none = 2131231015;
    public static final int normal = 2131231016;
    public static final int notification_background = 2131231017;
    public static final int notification_main_column = 2131231022;
    public static final int notification_main_column_container = 2131231023;
    public static final int right_icon = 2131231052;
    public static final int right_side = 2131231053;
    public static final int status_bar_latest_event_content = 2131231194;
    public static final int text = 2131231202;
    public static final int text2 = 2131231203;
    public static final int time = 2131231208;
    public static final int title = 2131231210;
    public static final int top = 2131231213;
    
    private id() {}
  }
  
  public static final class integer
  {
    public static final int cancel_button_image_alpha = 2131296258;
    public static final int status_bar_notification_info_maxnum = 2131296260;
    
    private integer() {}
  }
  
  public static final class layout
  {
    public static final int notification_action = 2131361883;
    public static final int notification_action_tombstone = 2131361884;
    public static final int notification_media_action = 2131361885;
    public static final int notification_media_cancel_action = 2131361886;
    public static final int notification_template_big_media = 2131361887;
    public static final int notification_template_big_media_custom = 2131361888;
    public static final int notification_template_big_media_narrow = 2131361889;
    public static final int notification_template_big_media_narrow_custom = 2131361890;
    public static final int notification_template_custom_big = 2131361891;
    public static final int notification_template_icon_group = 2131361892;
    public static final int notification_template_lines_media = 2131361893;
    public static final int notification_template_media = 2131361894;
    public static final int notification_template_media_custom = 2131361895;
    public static final int notification_template_part_chronometer = 2131361896;
    public static final int notification_template_part_time = 2131361897;
    
    private layout() {}
  }
  
  public static final class raw
  {
    public static final int normal_per_pixel_fragment_shader;
    public static final int normal_per_pixel_vertex_shader;
    
    static
    {
      normal_per_pixel_fragment_shader = 2131558410;
      normal_per_pixel_vertex_shader = 2131558411;
    }
    
    private raw() {}
  }
  
  public static final class string
  {
    public static final int app_name = 2131623985;
    public static final int status_bar_notification_info_overflow = 2131624233;
    
    private string() {}
  }
  
  public static final class style
  {
    public static final int AppBaseTheme = 2131689477;
    public static final int AppTheme = 2131689478;
    public static final int MediaProjectionActivityTheme = 2131689660;
    public static final int TextAppearance_Compat_Notification = 2131689751;
    public static final int TextAppearance_Compat_Notification_Info = 2131689752;
    public static final int TextAppearance_Compat_Notification_Info_Media = 2131689753;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131689754;
    public static final int TextAppearance_Compat_Notification_Line2_Media = 2131689755;
    public static final int TextAppearance_Compat_Notification_Media = 2131689756;
    public static final int TextAppearance_Compat_Notification_Time = 2131689757;
    public static final int TextAppearance_Compat_Notification_Time_Media = 2131689758;
    public static final int TextAppearance_Compat_Notification_Title = 2131689759;
    public static final int TextAppearance_Compat_Notification_Title_Media = 2131689760;
    public static final int Widget_Compat_NotificationActionContainer = 2131689867;
    public static final int Widget_Compat_NotificationActionText = 2131689868;
    
    private style() {}
  }
  
  public static final class styleable
  {
    public static final int ColorStateListItem_alpha = 2;
    public static final int ColorStateListItem_android_alpha = 1;
    public static final int ColorStateListItem_android_color = 0;
    public static final int FontFamilyFont_font = 0;
    public static final int FontFamilyFont_fontStyle = 1;
    public static final int FontFamilyFont_fontWeight = 2;
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFetchStrategy = 2;
    public static final int FontFamily_fontProviderFetchTimeout = 3;
    public static final int FontFamily_fontProviderPackage = 4;
    public static final int FontFamily_fontProviderQuery = 5;
    public static final int[] ColorStateListItem = { 16843173, 16843551, 2130903079 };
    public static final int[] FontFamily = { 2130903202, 2130903203, 2130903204, 2130903205, 2130903206, 2130903207 };
    public static final int[] FontFamilyFont = { 2130903200, 2130903208, 2130903209 };
    
    private styleable() {}
  }
}
