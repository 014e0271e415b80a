// Stand-in for the ftp4j library, which no registry serves here: only the members this app calls.
package it.sauronsoftware.ftp4j;

/** The server's reply could not be understood. */
public class FTPIllegalReplyException extends Exception {

    public FTPIllegalReplyException(String message) {
        super(message);
    }
}
