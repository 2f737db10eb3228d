package com.telvevex.beanboozled;

/**
 * Version definition.
 */
public class VersionDefinition {


  /* debug Logging */

  // Log all debug output to internal SdCard file?
  public static boolean WRITE_LOG_TO_SD = false;


  /* Build controllable Edition support */

  // Fiery5
  public static boolean FIERY5_ENABLED = true;
  // Minions
  public static boolean MINIONS_ENABLED = true;
  // Sixth
  public static boolean SIXTH_ENABLED = true;


  /* Multiplayer */

  // enable multiplay
  public static boolean MULTIPLAYER_ENABLED = true;


  /* logcat tag */

  public static String TAG = "beanboozled";

  /* signature */
  public static String SIGNATURE = "babbbe90-13b1-4e69-9675-65f1788127ce";

}
