/*
 * Holds settings for the whole process as mutable public statics, shared by every screen with no
 * locking. Strings start empty and ints at zero until other code assigns them; CallActivity reads
 * wsUrl and roomid from here.
 */
package com.lantalin.speaking.xyz;

public class Config_Var {
    public static String app_config = "http://localhost:8089/config";
    public static String user = "";
    public static String pass = "";
    public static String wsUrl = "";
    public static String turn = "";
    public static String appurl = "";
    public static String roomid = "";
    public static String interstitialAd = "";
    public static String nativeAd = "";
    public static String is_machine = "";
    public static int version;
    public static int ads_per;
    public static int client_min;
    public static int client_max;
    public static int ads_count;
}
