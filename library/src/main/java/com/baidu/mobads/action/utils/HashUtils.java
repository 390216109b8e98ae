package com.baidu.mobads.action.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class HashUtils {
    /**
     * Gzips the payload before Signer.encrypt; the server gunzips it after decrypting.
     */
    public static byte[] digest(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        return out.toByteArray();
    }
}
