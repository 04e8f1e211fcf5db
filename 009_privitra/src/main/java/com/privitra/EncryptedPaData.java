package com.privitra;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * encrypted-pa-data of EncKDCRepPart (RFC 6806 section 11): METHOD-DATA, a SEQUENCE OF PA-DATA
 * { padata-type [1] Int32, padata-value [2] OCTET STRING }, kept as type to value.
 */
public final class EncryptedPaData {
    public final Map<Integer, byte[]> values = new LinkedHashMap<>();

    public final void decode(AsnConstructed methodData) {
        Enumeration entries = methodData.getObjects();
        while (entries.hasMoreElements()) {
            Enumeration fields = AsnSequence.getInstance(entries.nextElement()).getObjects();
            int type = -1;
            byte[] value = null;
            while (fields.hasMoreElements()) {
                AsnElement field = AsnElementParser.parse(fields.nextElement());
                if (field.tagNo == 1) {
                    type = AsnInteger.getInstance(field).getValue().intValue();
                } else if (field.tagNo == 2) {
                    value = AsnBytes.getInstance(field).bytes;
                }
            }
            values.put(type, value);
        }
    }
}
