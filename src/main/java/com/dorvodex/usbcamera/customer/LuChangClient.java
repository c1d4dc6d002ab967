/*
 * Supplies a fixed client identifier and two module name strings by overriding three
 * ClientModuleBase accessors, each returning its own constant.
 */
package com.dorvodex.usbcamera.customer;

public class LuChangClient extends ClientModuleBase {

    private static final String ID = "luchang";

    /**
     * oneWay() returns this value, and doubleWay() returns the constant below.
     */
    private static final String ONE_WAY_MODULE = "one_way";

    private static final String DOUBLE_WAY_MODULE = "double_way";

    @Override
    public String clientID() {
        return ID;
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
