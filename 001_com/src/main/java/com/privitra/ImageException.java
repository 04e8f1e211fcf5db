/*
 * Checked exception with no fields or constructors beyond the default one.
 */
package com.privitra;

public final class ImageException extends Exception {

}
