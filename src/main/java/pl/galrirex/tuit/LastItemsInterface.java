/*
 * Lets a last-items view be redrawn from a new list of file rows.
 */
package pl.galrirex.tuit;

import java.util.ArrayList;

public interface LastItemsInterface {

    public void refreshData(ArrayList<FileRow> listFileRowArg);
}
