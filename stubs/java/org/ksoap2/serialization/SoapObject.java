/*
 * Stand-in for ksoap2-android's org.ksoap2.serialization.SoapObject, written from the app's callers
 * (utils/WebserviceServer), not from the library's code: a namespaced, named element with an ordered
 * list of named properties (the method call sent, or a parsed response element).
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    private final String namespace;
    private final String name;
    final List<String> names = new ArrayList<>();
    final List<Object> values = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace == null ? "" : namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public int getPropertyCount() {
        return values.size();
    }

    /** The index-th property: a String, a nested SoapObject, or null (xsi:nil). */
    public Object getProperty(int index) {
        return values.get(index);
    }

    /**
     * An unknown name gives null in this stub, unlike ksoap2, which throws a RuntimeException.
     */
    Object getProperty(String name) {
        int i = names.indexOf(name);
        return i < 0 ? null : values.get(i);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(name).append('{');
        for (int i = 0; i < names.size(); i++) b.append(names.get(i)).append('=').append(values.get(i)).append("; ");
        return b.append('}').toString();
    }
}
