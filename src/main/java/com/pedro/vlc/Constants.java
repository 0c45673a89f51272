/*
 * Holds one shared value, a buffer setting of 2000.
 */
package com.pedro.vlc;

public class Constants {

    public static final int BUFFER = 2000;

}
