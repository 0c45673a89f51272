/*
 * Shared byte sequences for network messages: a two-byte TAG, message codes of one to six bytes,
 * and path-type codes.
 */
package com.dravator.presenter_control;

/**
 * Convenience class for byte codes used in
 * passing network messages
 */

public final class Bytes {
    /**
     * These are arrays, so compare them by content, for example with Arrays.equals, not with ==.
     */
    public static byte[] TAG = {0x55, (byte) 0xAA};
    public static byte[] NULL = {                 0x00};
    public static byte[] DISCONNECT = {           0x04};
    public static byte[] CREATE_START = {         0x01, 0x01};
    public static byte[] CREATE_END = {     0x00, 0x01, 0x00, 0x00};
    public static byte[] JOINED = {         0x00, 0x01, 0x00, 0x00, 0x00, 0x01};
    public static byte[] LEFT = {           0x02, 0x01, 0x00, 0x00, 0x00, 0x01};
    public static byte[] MEETING_LIST = {   0x03, 0x01, 0x00, 0x00, 0x00, 0x01};
    public static byte[] MEETING_CHANGE = { 0x01};
    public static byte[] MEETING_NEW = {    0x04, 0x01, 0x00, 0x00, 0x00};
    public static byte[] MEETING_OLD = {    0x05, 0x01, 0x00, 0x00, 0x00};
    public static byte[] STATUS = {         0x06, 0x01, 0x00, 0x00, 0x00, 0x01};

    //Path types
    public static byte[] CLEAR =  {0x00, 0x01, 0x00, 0x01};
    public static byte[] UNDO =   {0x00, 0x01, 0x00, 0x03};
    /**
     * TYPE_CLEAR equals the last byte of CLEAR, and TYPE_UNDO equals the last byte of UNDO.
     */
    public static byte[] TYPE_TRACE = {0x00};
    public static byte[] TYPE_CLEAR = {0x01};
    public static byte[] TYPE_IMAGE = {0x02};
    public static byte[] TYPE_UNDO =  {0x03};
}
