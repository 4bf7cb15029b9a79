package com.obtavio.actitime;

/**
 * holds the cached message resource of the web application; ATConfig.reset() clears it
 */
public class FilterMessageResource {

    public static Object messageResource = null;

}
