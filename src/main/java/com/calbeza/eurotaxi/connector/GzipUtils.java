/*
 * Static helpers that gzip a string into bytes, inflate gzip bytes back into a string, and check
 * whether a byte array begins with the gzip header. compress and decompress round-trip a string
 * when both run with the same platform default charset.
 */
package com.calbeza.eurotaxi.connector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {
    public static byte[] compress(String str) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(str.length());
        GZIPOutputStream gzip = new GZIPOutputStream(outputStream);
        try {
            gzip.write(str.getBytes());
        } finally {
            // Closing the gzip stream flushes the remaining deflated data and writes the trailer,
            // so toByteArray has to run after it or the result is truncated.
            gzip.close();
            outputStream.close();
        }
        return outputStream.toByteArray();
    }

    public static String decompress(byte[] data) throws IOException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        GZIPInputStream gzip = new GZIPInputStream(inputStream, 1024);
        InputStreamReader reader = new InputStreamReader(gzip);
        try {
            return org.apache.commons.io.IOUtils.toString(reader);
        } finally {
            reader.close();
            gzip.close();
            inputStream.close();
        }
    }

    public static boolean isGzipped(byte[] data) {
        if (data == null || data.length < 2) {
            return false;
        } else {
            // GZIP_MAGIC keeps the header low byte first, so data[0] is compared with its low byte
            // and data[1] with the shifted high byte.
            return (data[0] == (byte) (GZIPInputStream.GZIP_MAGIC)) && (data[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8));
        }
    }
}
