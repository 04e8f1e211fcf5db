package com.privitra;

/**
 * Has no members, so implementations are told apart by type alone.
 */
public interface WebChannel {
}
