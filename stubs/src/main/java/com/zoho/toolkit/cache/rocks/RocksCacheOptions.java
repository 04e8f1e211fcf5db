/*
 * Stand-in for the maker's cache toolkit (com.zoho.toolkit, not served by any registry):
 * the store and the marshallers a RocksCache uses.
 */
package com.zoho.toolkit.cache.rocks;

import com.zoho.toolkit.marshaller.BinaryMarshaller;
import com.zoho.toolkit.rocksdb.RocksStore;

public class RocksCacheOptions<K, V> {

    final RocksStore rocksStore;
    final BinaryMarshaller<K> keyMarshaller;
    final BinaryMarshaller<V> valueMarshaller;

    private RocksCacheOptions(RocksStore rocksStore, BinaryMarshaller<K> keyMarshaller, BinaryMarshaller<V> valueMarshaller) {
        this.rocksStore = rocksStore;
        this.keyMarshaller = keyMarshaller;
        this.valueMarshaller = valueMarshaller;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private RocksStore rocksStore;
        private BinaryMarshaller<?> keyMarshaller;
        private BinaryMarshaller<?> valueMarshaller;

        public Builder rocksStore(RocksStore rocksStore) {
            this.rocksStore = rocksStore;
            return this;
        }

        public Builder keyMarshaller(BinaryMarshaller<?> keyMarshaller) {
            this.keyMarshaller = keyMarshaller;
            return this;
        }

        public Builder valueMarshaller(BinaryMarshaller<?> valueMarshaller) {
            this.valueMarshaller = valueMarshaller;
            return this;
        }

        @SuppressWarnings("unchecked")
        public <K, V> RocksCacheOptions<K, V> build() {
            return new RocksCacheOptions<>(rocksStore, (BinaryMarshaller<K>) keyMarshaller, (BinaryMarshaller<V>) valueMarshaller);
        }
    }
}
