/*
 * Declares no members; final, so it cannot be extended.
 */
package com.privitra;

public final class ProtocolConstants
{

}
