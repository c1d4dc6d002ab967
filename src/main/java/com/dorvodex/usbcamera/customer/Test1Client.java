/*
 * Built by the factory for TEST1 and identified as "test1". Apart from that identifier, it behaves
 * exactly like TestClient and the other modules.
 */
package com.dorvodex.usbcamera.customer;

public class Test1Client extends ClientModuleBase {

    private static final String TEST_ID = "test1";
    private static final String ONE_WAY_MODULE = "one_way";
    private static final String DOUBLE_WAY_MODULE = "double_way";

    @Override
    public String clientID() {
        return TEST_ID;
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
