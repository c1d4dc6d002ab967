/*
 * Holds one client version record as plain strings: client identifier, current and previous
 * version, size, description, type code and name, and a version URL. Getters and setters pass
 * values through unchanged, with no checks. Being Serializable, a whole record can be written to
 * object streams or placed in Android bundles.
 */
package com.dorvodex.usbcamera.bean;

import java.io.Serializable;

public class ClientVersion implements Serializable {

    /**
     * Every field starts null and stays null until its setter runs; no getter supplies a default.
     */
    private String client_id;
    private String version;
    private String old_version;
    /**
     * Size is kept as a String, so any arithmetic on it needs parsing by the caller.
     */
    private String version_size;
    private String description;
    private String type_code;
    private String type_name;
    private String version_url;

    public String getType_code() {
        return type_code;
    }

    public void setType_code(String type_code) {
        this.type_code = type_code;
    }

    public String getType_name() {
        return type_name;
    }

    public void setType_name(String type_name) {
        this.type_name = type_name;
    }

    public String getVersion_url() {
        return version_url;
    }

    public void setVersion_url(String version_url) {
        this.version_url = version_url;
    }

    public String getOld_version() {
        return old_version;
    }

    public void setOld_version(String old_version) {
        this.old_version = old_version;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getVersion_size() {
        return version_size;
    }

    public void setVersion_size(String version_size) {
        this.version_size = version_size;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
