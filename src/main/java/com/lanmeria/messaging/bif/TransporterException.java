/*
 * Failure reported by Transporter methods; each of the four constructors passes its message,
 * parent exception or both unchanged to ChainedException.
 */
package com.lanmeria.messaging.bif;

import com.lanmeria.util.ChainedException;

/**
 * Transporter exception
 */
public class TransporterException extends ChainedException {
    public TransporterException() {
        super();
    }

    public TransporterException(String reason) {
        super(reason);
    }

    public TransporterException(Exception parent) {
        super(parent);
    }

    public TransporterException(String reason,
                                Exception parent) {
        super(reason, parent);
    }
}
