// Stand-in for the ksoap2 library, which no registry serves here: only the members this app calls.
package org.ksoap2.serialization;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Writes the output SoapObject as the Body of a SOAP 1.1 envelope, with xsi:type on string, int
 * and boolean values, and reads the value returned in the reply.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /** When true the property elements are qualified with the request's namespace. */
    public boolean dotNet;

    private Object bodyOut;
    private Object response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first child of the response element: its text, or null when it is absent or nil. */
    public Object getResponse() {
        // Gives a String, or for a complex element all of its text run together, and only ever the
        // first child. ksoap2 gives a SoapPrimitive or a SoapObject, and a Vector when the
        // response element has several children.
        return response;
    }

    @Override
    public byte[] createRequestData() throws IOException {
        SoapObject request = (SoapObject) bodyOut;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlSerializer writer = Xml.newSerializer();
        writer.setOutput(out, "UTF-8");
        writer.startDocument("UTF-8", null);
        writer.setPrefix("i", XSI);
        writer.setPrefix("d", XSD);
        writer.setPrefix("c", ENC);
        writer.setPrefix("v", ENV);
        writer.startTag(ENV, "Envelope");
        writer.startTag(ENV, "Header");
        writer.endTag(ENV, "Header");
        writer.startTag(ENV, "Body");
        writer.setPrefix("n0", request.getNamespace());
        writer.startTag(request.getNamespace(), request.getName());
        writeProperties(writer, request);
        writer.endTag(request.getNamespace(), request.getName());
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
        writer.endDocument();
        return out.toByteArray();
    }

    private void writeProperties(XmlSerializer writer, SoapObject soapObject) throws IOException {
        String namespace = dotNet ? soapObject.getNamespace() : null;
        for (PropertyInfo info : soapObject.getProperties()) {
            Object value = info.getValue();
            writer.startTag(namespace, info.name);
            if (value instanceof SoapObject) {
                writeProperties(writer, (SoapObject) value);
            } else if (value == null) {
                writer.attribute(XSI, "nil", "true");
            } else {
                String type = xsdType(info.type != null ? info.type : value.getClass());
                if (type != null) {
                    writer.attribute(XSI, "type", "d:" + type);
                }
                writer.text(value.toString());
            }
            writer.endTag(namespace, info.name);
        }
    }

    private static String xsdType(Object type) {
        if (type == String.class) {
            return "string";
        }
        if (type == Integer.class || type == int.class) {
            return "int";
        }
        if (type == Boolean.class || type == boolean.class) {
            return "boolean";
        }
        return null;
    }

    @Override
    public void parseResponse(InputStream in) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Unreadable SOAP reply: " + e.getMessage(), e);
        }
        Element body = firstChild(document.getDocumentElement(), "Body");
        if (body == null) {
            throw new IOException("SOAP reply without a Body");
        }
        Element element = firstChild(body, null);
        if (element != null && "Fault".equals(element.getLocalName())) {
            Element faultString = firstChild(element, "faultstring");
            // Thrown here, during the transport call, as a plain IOException. ksoap2 keeps the
            // fault and throws it as a SoapFault from getResponse.
            throw new IOException("SOAP Fault: " + (faultString != null ? faultString.getTextContent() : element.getTextContent()));
        }
        Element value = element != null ? firstChild(element, null) : null;
        if (value == null || "true".equals(value.getAttributeNS(XSI, "nil"))) {
            response = null;
        } else {
            response = value.getTextContent();
        }
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && (localName == null || localName.equals(node.getLocalName()))) {
                return (Element) node;
            }
        }
        return null;
    }
}
