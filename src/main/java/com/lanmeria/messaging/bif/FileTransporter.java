/*
 * Transporter bound to one file name: receive returns a new File for that name without touching
 * the disk. send only rejects, with TransporterException, any argument that is not a File, null
 * included.
 */
package com.lanmeria.messaging.bif;

import java.io.File;

/**
 * Transporter that receives the file specified in the constructor.
 */
public class FileTransporter implements Transporter
{
    private String _filename;

    public FileTransporter(String filename)
    {
        _filename = filename;
    }

    public void send(Object obj) throws TransporterException
    {
        if(!(obj instanceof File))
        {
            throw new TransporterException("Object is not of type File");
        }
    }

    public Object receive() throws TransporterException
    {
        return new File(_filename);
    }
}
