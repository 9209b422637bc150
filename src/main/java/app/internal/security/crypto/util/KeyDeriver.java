/*
 * Declares an empty public class with no fields or methods of its own.
 */
package app.internal.security.crypto.util;

public class KeyDeriver {
}
