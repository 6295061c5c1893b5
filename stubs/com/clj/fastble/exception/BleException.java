/*
 * Holds only a description. FastBle's also carries an error code.
 */
package com.clj.fastble.exception;

/** Stand-in for FastBle's BleException, which no registry serves. */
public class BleException extends Exception {

    public BleException(String description) {
        super(description);
    }
}
