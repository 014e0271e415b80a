/*
 * Callback through which the date picker passes the chosen date back to its caller.
 */
package pl.galrirex.tuit;

import java.util.Calendar;

interface ChangeDateListener {
    void changeDate(Calendar calendar);
}
