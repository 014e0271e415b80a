/*
 * Callback contract for handing a new integer value to an implementing editor.
 */
package pl.galrirex.interfaces;

public interface DataEditor {

    public void setNewNumber(int number);

}
