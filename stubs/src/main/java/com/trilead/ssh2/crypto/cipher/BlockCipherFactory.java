/*
 * Stand-in for com.trilead.ssh2.crypto.cipher.BlockCipherFactory of the vendor's trilead-ssh2 build, for its vendor addition
 * setDefaultCipherList (the gateway's sshCiphers setting): the names are checked by ch.ethz.ssh2.crypto.cipher.BlockCipherFactory
 * of the served ganymed-ssh2, and every stubs/ Connection made after it offers them, in that order, both ways.
 */
package com.trilead.ssh2.crypto.cipher;

public class BlockCipherFactory {
    private static volatile String[] defaultCipherList;

    public static void setDefaultCipherList(String[] list) {
        ch.ethz.ssh2.crypto.cipher.BlockCipherFactory.checkCipherList(list);
        defaultCipherList = list.clone();
    }

    /** The list set, or null: ganymed's own. */
    public static String[] getDefaultCipherList() {
        return defaultCipherList;
    }
}
