/*
 * Declares an empty utility class with no members.
 */
package pl.galrirex.tuit;

public class TuitUtils {
}
