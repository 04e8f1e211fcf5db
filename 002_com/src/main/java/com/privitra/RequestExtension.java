package com.privitra;

/**
 * Extensions of a KDC request body (KrbCredInfo's optional trailing fields); this client sends
 * none, so it has no content.
 */
public final class RequestExtension {
}
