/*
 * Mutable static settings read across the app: the chosen handset period (1 or 2, default 1), the
 * current main tab index and the bulk photo import flag.
 */
package com.bellevan.Util;

public class GlobeDefine 
{
    public static int HANDSET_PERIOD_1 = 1;
    public static int HANDSET_PERIOD_2 = 2;
    
    public static int USE_FOR_HANDSET_PERIOD = HANDSET_PERIOD_1;
   
    /*当前主标签索引*/
    public static int CURRENT_MAIN_TAB_INDEX = 1;
    
    /*批量导入照片*/
    public static boolean IMPORT_IMAGE_MANY = true;
}
