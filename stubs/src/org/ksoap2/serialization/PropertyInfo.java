// Stand-in for the ksoap2 library, which no registry serves here: only the members this app calls.
package org.ksoap2.serialization;

/** Name, type and value of one SOAP property. The type decides the xsi:type written. */
public class PropertyInfo {

    public static final Class STRING_CLASS = String.class;
    public static final Class INTEGER_CLASS = Integer.class;

    public String name;
    public Object type;
    private Object value;

    public void setName(String name) {
        this.name = name;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
