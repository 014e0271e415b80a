/*
 * Holds one data entry as ten fields that ksoap2 serializes through the KvmSerializable interface.
 * getPropertyCount fixes the indexes at 0 to 9, and getProperty, getPropertyInfo and setProperty
 * map each index to the same field, so the serializer takes name and type from getPropertyInfo and
 * the value from getProperty, and fills fields through setProperty. Adding or reordering a field
 * means changing all three switches and the count together.
 */
package pl.galrirex.tuit;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class RowItem implements KvmSerializable {
    /**
     * Fields are listed in the same order as their property indexes 0 to 9.
     */
    String id;
    String date;
    /**
     * Kept as an int, so it is 0 until set; it is exposed as the integer property at index 2.
     */
    int number;
    String textIButton;
    String textIIButton;
    String textISettings;
    String textIISettings;
    String createdDate; //data dodania wpisu
    String noDevice;
    String createdDateTimeDevice; //data i czas dodania wpisu do pamięci urządzenia

    public String getCreatedDateTimeDevice() {
        return createdDateTimeDevice;
    }

    public void setCreatedDateTimeDevice(String createdDateTimeDevice) {
        this.createdDateTimeDevice = createdDateTimeDevice;
    }

    public RowItem() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getTextIButton() {
        return textIButton;
    }

    public void setTextIButton(String textIButton) {
        this.textIButton = textIButton;
    }

    public String getTextIIButton() {
        return textIIButton;
    }

    public void setTextIIButton(String textIIButton) {
        this.textIIButton = textIIButton;
    }

    public String getTextISettings() {
        return textISettings;
    }

    public void setTextISettings(String textISettings) {
        this.textISettings = textISettings;
    }

    public String getTextIISettings() {
        return textIISettings;
    }

    public void setTextIISettings(String textIISettings) {
        this.textIISettings = textIISettings;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getNoDevice() {
        return noDevice;
    }

    public void setNoDevice(String noDevice) {
        this.noDevice = noDevice;
    }

    @Override
    public Object getProperty(int propertyIndex) {
        // Any index outside 0 to 9 falls through the switch and returns null.
        Object o = null;
        switch (propertyIndex) {
            case 0:
                o = this.id;
                break;
            case 1:
                o = this.date;
                break;
            case 2:
                // The int is boxed to an Integer here.
                o = this.number;
                break;
            case 3:
                o = this.textIButton;
                break;
            case 4:
                o = this.textIIButton;
                break;
            case 5:
                o = this.textISettings;
                break;
            case 6:
                o = this.textIISettings;
                break;
            case 7:
                o = this.createdDate;
                break;
            case 8:
                o = this.noDevice;
                break;
            case 9:
                o = this.createdDateTimeDevice;
                break;
        }
        return o;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {

        // Only the type and name of the caller's info are set; the properties table is not
        // touched, and an unknown index leaves info unchanged.
        switch (index) {
            case 0:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "id";
                break;
            case 1:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "date";
                break;
            case 2:
                // Must stay INTEGER_CLASS to match the int returned at index 2 and parsed in
                // setProperty.
                info.type = PropertyInfo.INTEGER_CLASS;
                info.name = "number";
                break;
            case 3:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "textIButton";
                break;
            case 4:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "textIIButton";
                break;
            case 5:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "textISettings";
                break;
            case 6:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "textIISettings";
                break;
            case 7:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "createdDate";
                break;
            case 8:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "noDevice";
                break;
            case 9:
                info.type = PropertyInfo.STRING_CLASS;
                info.name = "createdDateTimeDevice";
                break;

        }
    }

    @Override
    public void setProperty(int index, Object value) {

        // Every index except 2 casts the value to String, so a non-String value throws
        // ClassCastException while null is stored as is.
        switch (index) {
            case 0:
                this.id = (String) value;
                break;
            case 1:
                this.date = (String) value;
                break;
            case 2:
                // Goes through toString and parseInt so both an Integer and numeric text work, for
                // example "42" gives 42; non-numeric text throws NumberFormatException and null
                // throws NullPointerException.
                this.number = Integer.parseInt(value.toString());
                break;
            case 3:
                this.textIButton = (String) value;
                break;
            case 4:
                this.textIIButton = (String) value;
                break;
            case 5:
                this.textISettings = (String) value;
                break;
            case 6:
                this.textIISettings = (String) value;
                break;
            case 7:
                this.createdDate = (String) value;
                break;
            case 8:
                this.noDevice = (String) value;
                break;
            case 9:
                this.createdDateTimeDevice = (String) value;
                break;

        }
    }

    @Override
    public int getPropertyCount() {
        // Must equal the number of cases handled above; a higher count would make the serializer
        // ask for indexes that return null.
        return 10;
    }

}
