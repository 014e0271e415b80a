/*
 * Static, public and mutable FTP settings (host, root path, login and password) for a main server
 * and a NAS; MatrixFileAccess.writeValueToFileOnServer reads the main ones.
 */
package pl.galrirex.tools;

public class FtpConfiguration {

	public static String FTP_HOST = "ftp.vendor.example";
	public static String FTP_HOST_NAS = "203.0.113.10";
	public static String FTP_PATH_TO_ROOT = "vendor.example/";
	public static String FTP_PATH_TO_ROOT_NAS = "Web/vendor/";
	public static String FTP_LOGIN = "app@vendor.example";
	public static String FTP_LOGIN_NAS = "nas_user";
	public static String FTP_PASS = "<FTP_PASSWORD>";
	public static String FTP_PASS_NAS = "<NAS_FTP_PASSWORD>";

}
