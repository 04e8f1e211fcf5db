/*
 * Stand-in for the maker's cache toolkit (com.zoho.toolkit, not served by any registry):
 * turns keys and values into bytes for the RocksDB cache. Only the members the gateway calls.
 */
package com.zoho.toolkit.marshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;

public interface BinaryMarshaller<T> {

    byte[] toBytes(T value);

    T fromBytes(byte[] bytes);

    /**
     * Java serialization of the value.
     */
    static <T> BinaryMarshaller<T> javaSerializationMarshaller() {
        return new BinaryMarshaller<T>() {
            @Override
            public byte[] toBytes(T value) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                    out.writeObject(value);
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                }
                return bytes.toByteArray();
            }

            @Override
            @SuppressWarnings("unchecked")
            public T fromBytes(byte[] bytes) {
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                    return (T) in.readObject();
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                } catch (ClassNotFoundException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        };
    }
}
