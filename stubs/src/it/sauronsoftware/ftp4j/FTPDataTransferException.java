// Stand-in for the ftp4j library, which no registry serves here: only the members this app calls.
package it.sauronsoftware.ftp4j;

/** The data connection failed while a file was being sent or received. */
public class FTPDataTransferException extends Exception {

    public FTPDataTransferException(Throwable cause) {
        super(cause);
    }
}
