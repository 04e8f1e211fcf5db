package com.privitra;

/**
 * MD4 as a {@link java.security.MessageDigest}, for the NT hash of a password.
 */
public final class Md4Digest extends org.bouncycastle.jcajce.provider.digest.MD4.Digest {
}
