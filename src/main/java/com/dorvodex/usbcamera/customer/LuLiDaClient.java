package com.dorvodex.usbcamera.customer;

/**
 * Client module whose identifier is "lulida", held in a constant that keeps the name YI_HANG_ID.
 */
public class LuLiDaClient extends ClientModuleBase {

    private static final String YI_HANG_ID = "lulida";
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
