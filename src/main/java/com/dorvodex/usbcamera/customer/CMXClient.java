/*
 * Client module the factory builds for CMX. It reports "cmx" as its identifier and returns the
 * same one-way and double-way names as the other client modules.
 */
package com.dorvodex.usbcamera.customer;

public class CMXClient extends ClientModuleBase {

    private static final String CMX_ID = "cmx";
    private static final String ONE_WAY_MODULE = "one_way";
    private static final String DOUBLE_WAY_MODULE = "double_way";

    @Override
    public String clientID() {
        return CMX_ID;
    }

    @Override
    public String oneWay() {
        return ONE_WAY_MODULE;
    }

    @Override
    public String doubleWay() {
        return DOUBLE_WAY_MODULE;
    }
}
