/*
 * Builds a client module for a ClientStrategy constant, and each call returns a fresh instance.
 */
package com.dorvodex.usbcamera.customer;

public class ClientModuleFactory {

    public enum ClientStrategy {
        /**
         * Each constant maps to exactly one ClientModuleBase subclass in createClientModule.
         */
        CMX, YI_HANG, LU_LI_DA, Nuo_Wei_Da, TEST, TEST1,HCT,HBS
    }

    public static ClientModuleBase createClientModule(ClientStrategy strategy) {
        // Every current constant has a case below, so null is returned only for a constant added
        // later without a case. A null strategy throws NullPointerException at the switch.
        ClientModuleBase clientModule = null;

        switch (strategy) {
            case CMX:
                clientModule = new CMXClient();
                break;
            case YI_HANG:
                clientModule = new YiHangClient();
                break;
            case LU_LI_DA:
                clientModule = new LuLiDaClient();
                break;
            case Nuo_Wei_Da:
                clientModule = new NuoWeiDaClient();
                break;

            case TEST:
                clientModule = new TestClient();
                break;
            case TEST1:
                clientModule = new Test1Client();
                break;
            case HCT:
                clientModule = new HCTClient();
                break;
            case HBS:
                clientModule = new HBSClient();
                break;


        }
        return clientModule;
    }
}
