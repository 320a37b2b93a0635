/*
 * Contract for turning an object into bytes and filling an object back from them.
 */
package com.bellevan.wifi;

public interface CustomSerializable {
    public byte[] serialize(Object object);

    public Object unSerialize(byte[] source,Object object);
}
