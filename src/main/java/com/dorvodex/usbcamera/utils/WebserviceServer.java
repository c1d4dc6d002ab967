/*
 * Sends SOAP 1.0 requests to a fixed web service with ksoap2 and returns the first property of the
 * reply as text. Each method builds the same systemID header with userID and password elements. It
 * adds the method name and any named parameters to the body, then calls the endpoint with
 * namespace plus method name as the SOAP action. callWebserviceNo lets transport errors propagate
 * and returns nothing. The other methods catch those errors and return null when no SoapObject
 * reply arrives.
 */
package com.dorvodex.usbcamera.utils;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class WebserviceServer {

    public static final String imgPingUrl = "http://203.0.113.10:8080/portal/images/";
    final String nameSpace = "http://serviceInterface.example/";
    /**
     * Read once when the instance is created. The second argument is the address used when the
     * usbcamera.webservice system property is not set.
     */
    final String endPoint = System.getProperty("usbcamera.webservice", "http://203.0.113.10:8080/portal/services/Service");
    final String uesr_name = "YOUR_USER_ID";
    final String uesr_password = "YOUR_PASSWORD";

    public String callWebservice(String methodName) {
        String result = null;
        // 指定WebService的命名空间和调用的方法名
        SoapObject rpc = new SoapObject(nameSpace, methodName);
        // 生成调用WebService方法的SOAP请求信息,并指定SOAP的版本
        Element[] header = new Element[1];
        // The header is a kxml2 element tree: systemID wraps userID and password text children and
        // is sent as the SOAP header.
        header[0] = new Element();
        header[0].setName("systemID");
        Element userName = new Element();
        userName.setName("userID");
        userName.addChild(Node.TEXT, uesr_name);
        header[0].addChild(Node.ELEMENT, userName);

        Element ps = new Element();
        ps.setName("password");
        ps.addChild(Node.TEXT, uesr_password);
        header[0].addChild(Node.ELEMENT, ps);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
        envelope.headerOut = header;
        envelope.bodyOut = rpc;
        // Turns on ksoap2's .NET-compatible encoding of the request body. Every method in this
        // class sets it the same way.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);

        // 创建HttpTransportSE对象，传递WebService服务器地址
        HttpTransportSE transport = new HttpTransportSE(endPoint);
        // 调用WebService
        try {
            // 使用call方法调用WebService方法
            transport.call(nameSpace + methodName, envelope);
        } catch (Exception e) {
            Log.i("exception", "访问无参数的webservice接口抛出异常信息!");
            e.printStackTrace();
        }
        // 使用getResponse方法获得WebService方法的返回结果
        try {
            // The value returned by getResponse is discarded. The call only logs a SOAP fault, and
            // the reply is read from bodyIn below.
            SoapObject object = (SoapObject) envelope.getResponse();
        } catch (Exception e) {
            e.printStackTrace();

        }
        // 服务器返回SOAP Fault时bodyIn不是SoapObject
        SoapObject object = envelope.bodyIn instanceof SoapObject ? (SoapObject) envelope.bodyIn : null;
        // After a failed call bodyIn is not a SoapObject, so result stays null. Otherwise the
        // reply's first property is returned via toString.
        if (object != null && !"".equals(object)) {
            result = object.getProperty(0).toString();
        }
        return result;
    }

    public void callWebserviceNo(String methodName, List<String> paraName, List<String> paraValue)
            throws IOException, XmlPullParserException {
        // 指定WebService的命名空间和调用的方法名
        SoapObject rpc = new SoapObject(nameSpace, methodName);

        Element[] header = new Element[1];
        header[0] = new Element();
        header[0].setName("systemID");
        Element userName = new Element();
        userName.setName("userID");
        userName.addChild(Node.TEXT, uesr_name);
        header[0].addChild(Node.ELEMENT, userName);

        Element ps = new Element();
        ps.setName("password");
        ps.addChild(Node.TEXT, uesr_password);
        header[0].addChild(Node.ELEMENT, ps);

        // 生成调用WebService方法的SOAP请求信息,并指定SOAP的版本
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
        envelope.headerOut = header;
        // Names and values are paired by index, so paraValue needs at least as many entries as
        // paraName. A null paraName throws here, before any request is sent.
        for (int i = 0; i < paraName.size(); i++) {
            rpc.addProperty(paraName.get(i), paraValue.get(i));
        }

        envelope.bodyOut = rpc;
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);

        // 创建HttpTransportSE对象，传递WebService服务器地址
        HttpTransportSE transport = new HttpTransportSE(endPoint);

        // 使用call方法调用WebService方法
        transport.call(nameSpace + methodName, envelope);

    }

    /**
     * Same request as callWebservice(String), plus optional string parameters. It returns the
     * first reply property, or null on failure.
     */
    public String callWebservice(String methodName, List<String> paraName, List<String> paraValue) {
        String result = null;
        // 指定WebService的命名空间和调用的方法名
        SoapObject rpc = new SoapObject(nameSpace, methodName);
        // 生成调用WebService方法的SOAP请求信息,并指定SOAP的版本
        Element[] header = new Element[1];
        header[0] = new Element();
        header[0].setName("systemID");
        Element userName = new Element();
        userName.setName("userID");
        userName.addChild(Node.TEXT, uesr_name);
        header[0].addChild(Node.ELEMENT, userName);

        Element ps = new Element();
        ps.setName("password");
        ps.addChild(Node.TEXT, uesr_password);
        header[0].addChild(Node.ELEMENT, ps);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
        envelope.headerOut = header;
        // A null paraName sends the method with no parameters.
        if (paraName != null) {
            for (int i = 0; i < paraName.size(); i++) {
                rpc.addProperty(paraName.get(i), paraValue.get(i));
            }
        }
        envelope.bodyOut = rpc;
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);

        // 创建HttpTransportSE对象，传递WebService服务器地址
        HttpTransportSE transport = new HttpTransportSE(endPoint);
        // 调用WebService
        try {
            // 使用call方法调用WebService方法
            transport.call(nameSpace + methodName, envelope);
        } catch (Exception e) {
            Log.i("exception", "访问有参数有返回值的webservice接口抛出异常信息!");
            e.printStackTrace();
        }
        // 获得WebService方法的返回结果
        SoapObject object;
        try {
            // A SOAP fault in bodyIn makes this cast throw. The exception is caught and null is
            // returned.
            object = (SoapObject) envelope.bodyIn;
        } catch (Exception e) {
            e.printStackTrace();
            return result;

        }
        if (object != null && !"".equals(object)) {
            result = object.getProperty(0).toString();
        }
        return result;
    }

    //  新的方法用于传入一个List<Object>
    public String callWebserviceNew(String methodName, List<String> paraName, List<Object> paraValue) {
        String result = null;
        // 指定WebService的命名空间和调用的方法名
        SoapObject rpc = new SoapObject(nameSpace, methodName);
        // 生成调用WebService方法的SOAP请求信息,并指定SOAP的版本
        Element[] header = new Element[1];
        header[0] = new Element();
        header[0].setName("systemID");
        Element userName = new Element();
        userName.setName("userID");
        userName.addChild(Node.TEXT, uesr_name);
        header[0].addChild(Node.ELEMENT, userName);

        Element ps = new Element();
        ps.setName("password");
        ps.addChild(Node.TEXT, uesr_password);
        header[0].addChild(Node.ELEMENT, ps);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
        envelope.headerOut = header;

        // Values are Objects, so ksoap2 serializes each one by its runtime type. paraName must not
        // be null, and paraValue is matched to it by index.
        for (int i = 0; i < paraName.size(); i++) {
            rpc.addProperty(paraName.get(i), paraValue.get(i));
        }
        envelope.bodyOut = rpc;
        envelope.dotNet = true;
        envelope.setOutputSoapObject(rpc);

        // 创建HttpTransportSE对象，传递WebService服务器地址
        HttpTransportSE transport = new HttpTransportSE(endPoint);
        // 调用WebService
        try {
            // 使用call方法调用WebService方法
            transport.call(nameSpace + methodName, envelope);
        } catch (Exception e) {
            Log.i("exception", "访问有参数有返回值的webservice接口抛出异常信息!");
            e.printStackTrace();
        }
        // 服务器返回SOAP Fault时bodyIn不是SoapObject
        SoapObject object = envelope.bodyIn instanceof SoapObject ? (SoapObject) envelope.bodyIn : null;
        // As in callWebservice(String): a non-SoapObject reply, such as a fault, or a failed call
        // gives null. Otherwise the first property is returned as text.
        if (object != null && !"".equals(object)) {
            result = object.getProperty(0).toString();
        }
        return result;
    }
}
