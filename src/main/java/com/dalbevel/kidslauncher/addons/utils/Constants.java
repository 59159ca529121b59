package com.dalbevel.kidslauncher.addons.utils;

public class Constants {
    public static String receive_data = "com.dalbevel.kidslauncher.addons.receive_data";
    public static String answer_data = "com.dalbevel.kidslauncher.addons.answer_data";
    /**
     * Fully qualified class name inside the launcher package, given as a string.
     */
    public static String launcherAddonsReceiver = "com.dalbevel.kidslauncher.dexprotected.receiver.AddonsAnswerReceiver";
    public static String launcherPackageName = "com.dalbevel.kidslauncher";
    /**
     * Parameter keys; getData is the only command value defined here.
     */
    public static String params_command = "command";
    public static String params_data = "data";
    public static String command_get_data = "getData";
}
