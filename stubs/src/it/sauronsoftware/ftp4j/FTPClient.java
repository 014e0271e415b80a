// Stand-in for the ftp4j library, which no registry serves here: only the members this app calls.
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An FTP client handing the work on to commons-net's FTPClient, in passive mode. Transfers are
 * ASCII (FTP's default) until setType(TYPE_BINARY).
 */
public class FTPClient {

    public static final int TYPE_BINARY = 2;

    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
    /**
     * Starts at 0, and any value other than TYPE_BINARY gives ASCII transfers. ftp4j instead
     * starts at TYPE_AUTO and picks textual or binary mode from the file's extension.
     */
    private int type;

    public void setType(int type) {
        this.type = type;
    }

    public boolean isConnected() {
        return ftp.isConnected();
    }

    public void connect(String host) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        if (ftp.isConnected()) {
            throw new IllegalStateException("Client already connected to a server");
        }
        ftp.connect(host);
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            FTPException e = replyException();
            ftp.disconnect();
            throw e;
        }
        ftp.enterLocalPassiveMode();
    }

    public void login(String user, String password) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        checkConnected();
        if (!ftp.login(user, password)) {
            throw replyException();
        }
    }

    public void changeDirectory(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        checkConnected();
        if (!ftp.changeWorkingDirectory(path)) {
            throw replyException();
        }
    }

    /** Stores the file under its own name in the current directory. */
    public void upload(File file) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
        checkConnected();
        applyType();
        InputStream in = new FileInputStream(file);
        try {
            if (!ftp.storeFile(file.getName(), in)) {
                throw replyException();
            }
        } catch (CopyStreamException e) {
            throw new FTPDataTransferException(e);
        } finally {
            in.close();
        }
    }

    public void download(String remoteFileName, File localFile) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException, FTPDataTransferException, FTPAbortedException {
        checkConnected();
        applyType();
        OutputStream out = new FileOutputStream(localFile);
        try {
            if (!ftp.retrieveFile(remoteFileName, out)) {
                throw replyException();
            }
        } catch (CopyStreamException e) {
            throw new FTPDataTransferException(e);
        } finally {
            out.close();
        }
    }

    /** The size the server reports (SIZE) for the file. */
    public long fileSize(String path) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        checkConnected();
        String size = ftp.getSize(path);
        if (size == null) {
            throw replyException();
        }
        try {
            return Long.parseLong(size.trim());
        } catch (NumberFormatException e) {
            throw new FTPIllegalReplyException("Bad SIZE reply: " + size);
        }
    }

    /** Sends QUIT first when asked to, then closes the connection. */
    public void disconnect(boolean sendQuitCommand) throws IllegalStateException, IOException, FTPIllegalReplyException, FTPException {
        checkConnected();
        try {
            if (sendQuitCommand) {
                ftp.logout();
            }
        } finally {
            ftp.disconnect();
        }
    }

    private void checkConnected() {
        if (!ftp.isConnected()) {
            throw new IllegalStateException("Client not connected");
        }
    }

    private void applyType() throws IOException, FTPException {
        if (!ftp.setFileType(type == TYPE_BINARY ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE)) {
            throw replyException();
        }
    }

    private FTPException replyException() {
        return new FTPException(ftp.getReplyCode(), ftp.getReplyString().trim());
    }
}
