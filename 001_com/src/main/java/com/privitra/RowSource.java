package com.privitra;

import java.util.List;

/**
 * The object a data store keeps on disk: a list of rows and whatever else its class holds.
 */
public interface RowSource {
	List<? extends Identifiable> getRows();
}
