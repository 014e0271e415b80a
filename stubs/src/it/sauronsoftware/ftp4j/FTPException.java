// Stand-in for the ftp4j library, which no registry serves here: only the members this app calls.
package it.sauronsoftware.ftp4j;

/** The server answered a command with a reply that is not a positive completion. */
public class FTPException extends Exception {

    private final int code;

    public FTPException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
