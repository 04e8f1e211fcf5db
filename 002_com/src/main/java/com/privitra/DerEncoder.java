package com.privitra;

/**
 * The DER buffer under the name that part of the Kerberos encoders use; see DerWriter.
 */
public class DerEncoder extends DerWriter {
}
