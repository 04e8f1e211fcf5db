package com.adventnet.ds.query;

/** Stand-in for the framework's Query type. */
public interface Query {
}
