package com.alsara.tm.utils;

/**
 * Global values and variables.
 */
public class TMGlobals {

    /**
     * Process-wide mutable flags. Both start false.
     */
    public static boolean development = false;
    public static boolean preFillPassword = false;

}
