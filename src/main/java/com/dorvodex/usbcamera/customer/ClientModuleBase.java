/*
 * Declares the identifier and two module names that each client subclass must return.
 */
package com.dorvodex.usbcamera.customer;

public abstract  class ClientModuleBase {

    public abstract String clientID();

    public abstract String oneWay();

    public abstract String doubleWay();


}
