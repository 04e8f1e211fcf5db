/*
 * Declares an empty final class with no fields or methods.
 */
package com.privitra;

public final class ReservedHolder{
}
