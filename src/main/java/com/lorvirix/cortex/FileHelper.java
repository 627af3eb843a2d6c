package com.lorvirix.cortex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helper methods.
 */
public class FileHelper
{
    /**
     * Not meant to be instantiated.
     */
    public FileHelper()
    {
        // Always throws, so the class is usable only through its static methods. The constructor
        // is public, but any instance creation fails at run time.
        throw new AssertionError();
    }

    /**
     * Retrieves a byte[] from a given {InputStream}.
     *
     * @param inputStream the {InputStream} from which the bytes should be retrieved.
     * @return the byte[] containing all the parsed bytes.
     * @throws IOException in case of an error while reading the {InputStream}.
     */
    public static byte[] getBytesFromStream(InputStream inputStream) throws IOException
    {
        // Reads at most 1024 bytes per call until read returns -1. For example, a 2500-byte stream
        // needs at least three reads, such as 1024, 1024 and 452. The stream is left open, so
        // closing it stays with the caller.
        ByteArrayOutputStream byteBufferOutputStream = new ByteArrayOutputStream();
        int readBytes;
        byte[] rawBuffer = new byte[1024];

        while ((readBytes = inputStream.read(rawBuffer, 0, rawBuffer.length)) != -1)
            byteBufferOutputStream.write(rawBuffer, 0, readBytes);

        return byteBufferOutputStream.toByteArray();
    }

    /**
     * Saves some raw bytes to a file at a given path.
     *
     * @param byteArray   the raw bytes.
     * @param absolutePath the path to the file.
     * @return whether all the bytes were written.
     */
    public static boolean saveBytesToFile(byte[] byteArray, String absolutePath)
    {
        // An existing file at absolutePath is overwritten. IOException is printed, not thrown, the
        // partial file is removed, and the stream is closed in finally whether or not the write
        // succeeded.
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(absolutePath);
            fos.write(byteArray);
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            new File(absolutePath).delete();
            return false;
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
