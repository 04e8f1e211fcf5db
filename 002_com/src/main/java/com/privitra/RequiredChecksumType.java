package com.privitra;

import net.renvatec.kerberos.internal.EncryptionType;
import net.renvatec.kerberos.internal.encryption.ChecksumType;

/**
 * The keyed checksum that goes with an encryption type (RFC 3961 "required checksum
 * mechanism"), as the Kerberos requests and MIC tokens pick it.
 */
public final class RequiredChecksumType {
	private RequiredChecksumType() {
	}

	public static ChecksumType checksumTypeFor(EncryptionType type) {
		switch (type) {
			case AES128_CTS_HMAC_SHA1_96:
				return ChecksumType.HMAC_SHA1_96_AES128;
			case AES256_CTS_HMAC_SHA1_96:
				return ChecksumType.HMAC_SHA1_96_AES256;
			case CAMELLIA128_CTS_CMAC:
				return ChecksumType.CMAC_CAMELLIA128;
			case CAMELLIA256_CTS_CMAC:
				return ChecksumType.CMAC_CAMELLIA256;
			case DES3_CBC_SHA1_KD:
				return ChecksumType.HMAC_SHA1_DES3_KD;
			case RC4_HMAC:
			case RC4_HMAC_EXP:
				return ChecksumType.HMAC_MD5_ARCFOUR;
			default:
				return ChecksumType.RSA_MD5;
		}
	}
}
