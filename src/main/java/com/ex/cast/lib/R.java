package com.ex.cast.lib;

public final class R {

   private R() {};
   public static final class id {
       private id() {};
       public static final int name = 0x57030002;
       public static final int table = 0x57030003;
       public static final int value = 0x57030004;
   };

   public static final class layout {
       private layout() {};
       public static final int ap_table_media_info = 0x57040001;
       public static final int ap_table_media_info_row1 = 0x57040002;
       public static final int ap_table_media_info_row2 = 0x57040003;
       public static final int ap_table_media_info_section = 0x57040004;
   };

   public static final class string {
       private string() {};
       public static final int dlg_cancel = 0x57060001;
       public static final int dlg_msg_wlan = 0x57060002;
       public static final int dlg_ok = 0x57060003;
       public static final int dlg_prompt = 0x57060004;
   };
}
