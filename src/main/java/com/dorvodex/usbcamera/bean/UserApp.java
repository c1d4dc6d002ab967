package com.dorvodex.usbcamera.bean;

import java.io.Serializable;

/**
 * A user of the app as the web service stores it (sent and read as JSON).
 */
public class UserApp implements Serializable {

    /**
     * Both fields start null; nothing checks that an id belongs with a name.
     */
    private String user_id;
    private String user_name;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }
}
