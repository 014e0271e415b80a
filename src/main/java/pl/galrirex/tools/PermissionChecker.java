/*
 * Asks PackageManager for the app's own package with GET_PERMISSIONS to see which permissions its
 * manifest requests. CheckPermissionIsAvailable tests whether one exact name is among them, which
 * reflects the manifest request, not a runtime grant. ListPermissionInManifest returns the raw
 * array.
 */
package pl.galrirex.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionChecker {

	public static boolean CheckPermissionIsAvailable(Context context, String permissionToBeChecked) {
		Boolean result = false;

		PackageManager pkgManager = context.getPackageManager();

		PackageInfo receivedPackage = null;
		try {
			receivedPackage = pkgManager.getPackageInfo(
					context.getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		String[] requestedPermissions = null;
		if (receivedPackage != null) {
			requestedPermissions = receivedPackage.requestedPermissions;
		}

		// Missing package info or an absent array gives false; matching uses exact, case-sensitive
		// equals.
		if (requestedPermissions != null && requestedPermissions.length > 0) {
			// przerób na listę
			List<String> origPermsList = Arrays.asList(requestedPermissions);

			ArrayList<String> requestedPermissionsList = new ArrayList<String>();
			requestedPermissionsList.addAll(origPermsList);

			for (String permissionName : requestedPermissionsList) {
				if (permissionName.equals(permissionToBeChecked))
					result = true;
			}
		}
		return result;
	}

	public static String[] ListPermissionInManifest(Context context) {
		PackageManager pkgManager = context.getPackageManager();

		PackageInfo receivedPackage = null;
		try {
			receivedPackage = pkgManager.getPackageInfo(
					context.getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();

			// A lookup failure gives an empty array, but requestedPermissions can itself be null
			// for a package that requests none, so callers must handle both.
			return new String[0];
		}

		String[] requestedPermissions = null;
		if (receivedPackage != null) {
			requestedPermissions = receivedPackage.requestedPermissions;
		}

		return requestedPermissions;
	}

}
