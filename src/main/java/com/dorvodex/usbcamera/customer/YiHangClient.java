/*
 * Client module created by the factory for YI_HANG, reporting "yihang". Its one-way and double-way
 * names are the shared strings that all client modules return.
 */
package com.dorvodex.usbcamera.customer;

public class YiHangClient extends ClientModuleBase {

    private static final String YI_HANG_ID = "yihang";
    private static final String ONE_WAY_MODULE = "one_way";
    private static final String DOUBLE_WAY_MODULE = "double_way";

    @Override
    public String clientID() {
        return YI_HANG_ID;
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
