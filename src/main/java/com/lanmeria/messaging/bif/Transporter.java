/*
 * Contract for passing objects out with send and back in with receive.
 */
package com.lanmeria.messaging.bif;

/**
 * Sends and receives objects.
 */
public interface Transporter {
    public void send(Object obj) throws TransporterException;

    public Object receive() throws TransporterException;
}
