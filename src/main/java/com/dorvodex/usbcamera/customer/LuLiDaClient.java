/*
 * Created by ClientModuleFactory for LU_LI_DA. Its one-way and double-way names are the same as
 * those of the other client classes, so callers can tell the modules apart only through clientID.
 */
package com.dorvodex.usbcamera.customer;

/**
 * Client module whose identifier is "lulida".
 */
public class LuLiDaClient extends ClientModuleBase {

    private static final String LU_LI_DA_ID = "lulida";
    private static final String ONE_WAY_MODULE = "one_way";
    private static final String DOUBLE_WAY_MODULE = "double_way";

    @Override
    public String clientID() {
        return LU_LI_DA_ID;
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
