// Stand-in for the ksoap2 library, which no registry serves here: only the members this app calls.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** A named element in a namespace, holding an ordered list of properties. */
public class SoapObject {

    private final String namespace;
    private final String name;
    private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public void addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.setName(name);
        info.setValue(value);
        properties.add(info);
    }

    public void addProperty(PropertyInfo info) {
        properties.add(info);
    }

    /** Adds the object as a child element named after it. */
    public void addSoapObject(SoapObject soapObject) {
        addProperty(soapObject.name, soapObject);
    }

    String getNamespace() {
        return namespace;
    }

    String getName() {
        return name;
    }

    List<PropertyInfo> getProperties() {
        return properties;
    }
}
