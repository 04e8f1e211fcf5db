package com.adventnet.db.adapter;

/** Stand-in for the framework's DBInitializer: starts and stops the database server the product runs with. */
public interface DBInitializer {
}
