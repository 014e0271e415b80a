// Stand-in for the ftp4j library, which no registry serves here: only the members this app calls.
package it.sauronsoftware.ftp4j;

/** A transfer was aborted. Declared by the app's callers; this stand-in has no abort, so it never throws it. */
public class FTPAbortedException extends Exception {
}
