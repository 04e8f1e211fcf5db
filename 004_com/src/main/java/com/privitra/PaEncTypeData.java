/*
 * A MethodData used for KRB-ERROR e-data. Its getEncryptionTypes override repeats the parent's
 * loop, gathering non-null etypes from every type-19 EncKeyList entry in list order.
 */
package com.privitra;

import java.util.ArrayList;
import java.util.List;

import net.renvatec.kerberos.internal.EncryptionType;

public final class PaEncTypeData extends MethodData {
	public PaEncTypeData() {
		super();
	}

	@Override
	public final List<EncryptionType> getEncryptionTypes() {
		final List<EncryptionType> list = new ArrayList<EncryptionType>();

		for(final PaData paData : this.entries) {
			if(paData.type == 19) {
				for(final EncKey encKey : ((EncKeyList) paData.value).entries) {
					if(encKey.etype != null) {
						list.add(encKey.etype);
					}
				}
			}
		}

		return list;
	}
}
