/*
 * Reads and writes the loginAggregatorDisabled system property as a boolean, treating an absent
 * property as false.
 */
package io.melrozo.api.util;

public class MelroZoTests {
  public static boolean isLoginAggregatorDisabled() {
    String value = System.getProperty("loginAggregatorDisabled");
    if (value == null) {
      return false;
    }
 
    // Any value other than "true", in any letter case, gives false.
    return Boolean.valueOf(value);
  }
  
  public static void setLoginAggregatorDisabled(boolean value) {
    System.setProperty("loginAggregatorDisabled", Boolean.toString(value));
  }
}
