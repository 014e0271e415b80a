/*
 * Plain holder for one stored entry (button number, texts from button and global settings, id,
 * status and date parts), which sorts by its date string and breaks ties with the device creation
 * timestamp.
 */
package pl.galrirex.tuit;

public class FileRow implements Comparable<FileRow> {

    String status;

    int buttonNumber;
    String textIFromButtonSettings;
    String textIIFromButtonSettings;

    String textIFromGlobalSettings;
    String textIIFromGlobalSettings;

    String _ID;
    String createdDateTimeDevice;

    /**
     * Compared as a plain string in compareTo, so ordering is lexicographic: "9" sorts after "10"
     * unless the stored format pads its digits.
     */
    String date;
    String day;
    String month;
    String year;

    int buttonNumberInGrid;

    public int getButtonNumberInGrid() {
        return buttonNumberInGrid;
    }

    public void setButtonNumberInGrid(int buttonNumberInGrid) {
        this.buttonNumberInGrid = buttonNumberInGrid;
    }

    public String getCreatedDateTimeDevice() {
        return createdDateTimeDevice;
    }

    public void setCreatedDateTimeDevice(String createdDateTimeDevice) {
        this.createdDateTimeDevice = createdDateTimeDevice;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public int getButtonNumber() {
        return buttonNumber;
    }

    public void setButtonNumber(int buttonNumber) {
        this.buttonNumber = buttonNumber;
    }

    public String getTextIFromButtonSettings() {
        return textIFromButtonSettings;
    }

    public void setTextIFromButtonSettings(String textIFromButtonSettings) {
        this.textIFromButtonSettings = textIFromButtonSettings;
    }

    public String getTextIIFromButtonSettings() {
        return textIIFromButtonSettings;
    }

    public void setTextIIFromButtonSettings(String textIIFromButtonSettings) {
        this.textIIFromButtonSettings = textIIFromButtonSettings;
    }

    public String getTextIFromGlobalSettings() {
        return textIFromGlobalSettings;
    }

    public void setTextIFromGlobalSettings(String textIFromGlobalSettings) {
        this.textIFromGlobalSettings = textIFromGlobalSettings;
    }

    public String getTextIIFromGlobalSettings() {
        return textIIFromGlobalSettings;
    }

    public void setTextIIFromGlobalSettings(String textIIFromGlobalSettings) {
        this.textIIFromGlobalSettings = textIIFromGlobalSettings;
    }

    public String get_ID() {
        return _ID;
    }

    public void set_ID(String _ID) {
        this._ID = _ID;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Both date and createdDateTimeDevice must be non-null on every row that gets sorted, or
     * String.compareTo throws NullPointerException.
     */
    @Override
    public int compareTo(FileRow other) {
        int dateComparison = this.date.compareTo(other.date);
        // Two rows with equal date strings are ordered by their createdDateTimeDevice strings,
        // again lexicographically.
        if(dateComparison==0) return this.createdDateTimeDevice.compareTo(other.createdDateTimeDevice);
        else return dateComparison;
    }
}
