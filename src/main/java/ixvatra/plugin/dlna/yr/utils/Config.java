/*
 * Holds one mutable static flag, isHighFrame, initially false.
 */
package ixvatra.plugin.dlna.yr.utils;

public class Config {
    public static boolean isHighFrame = false;
}
