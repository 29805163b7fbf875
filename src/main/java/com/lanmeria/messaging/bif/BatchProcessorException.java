/*
 * Exception raised by batch processors during setup, job processing and cleanup; each constructor
 * passes its message, parent exception or both unchanged to ChainedException.
 */
package com.lanmeria.messaging.bif;

import com.lanmeria.util.ChainedException;

/**
 * BatchProcessor exception
 */
public class BatchProcessorException extends ChainedException
{
    public BatchProcessorException()
    {
        super();
    }

    public BatchProcessorException(String reason)
    {
        super(reason);
    }

    public BatchProcessorException(Exception parent)
    {
        super(parent);
    }

    public BatchProcessorException(String reason,
                                   Exception parent)
    {
        super(reason, parent);
    }
}
