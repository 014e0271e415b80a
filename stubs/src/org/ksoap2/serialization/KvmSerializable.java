// Stand-in for the ksoap2 library, which no registry serves here: only the members this app calls.
package org.ksoap2.serialization;

import java.util.Hashtable;

/** An object that exposes its fields as indexed SOAP properties. */
public interface KvmSerializable {

    Object getProperty(int index);

    int getPropertyCount();

    void setProperty(int index, Object value);

    void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
