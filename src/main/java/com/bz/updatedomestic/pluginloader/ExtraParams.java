/*
 * Holds one public static, non-final game identifier string that any class can read or reassign.
 */
package com.bz.updatedomestic.pluginloader;

public class ExtraParams {
   public static String gameId ="YOUR_GAME_ID";

}
