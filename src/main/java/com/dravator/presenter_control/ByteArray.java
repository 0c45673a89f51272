/*
 * Wraps a byte array and records its length when built; get returns the array itself or one byte
 * at an index.
 */
package com.dravator.presenter_control;

/**
 * Wrapper class for byte arrays
 */
public class ByteArray{
    private byte[] bytes;
    public int length;
    public ByteArray(byte[] data){
        bytes = data;
        this.length = data.length;
    }

    public byte[] get(){
        return bytes;
    }

    public byte get(int i){
        return bytes[i];
    }
}
