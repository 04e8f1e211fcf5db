/*
 * Stand-in for com.trilead.ssh2.packets.TypesReader of the vendor's trilead-ssh2 build: reads SSH wire types from a byte array,
 * as 004_com's StatVFS reads the fields of a statvfs reply; hands on to ch.ethz.ssh2.packets.TypesReader of the served ganymed-ssh2.
 */
package com.trilead.ssh2.packets;

import java.io.IOException;

public class TypesReader {
    private final ch.ethz.ssh2.packets.TypesReader reader;

    public TypesReader(byte[] data) {
        reader = new ch.ethz.ssh2.packets.TypesReader(data);
    }

    public long readUINT64() throws IOException {
        return reader.readUINT64();
    }
}
