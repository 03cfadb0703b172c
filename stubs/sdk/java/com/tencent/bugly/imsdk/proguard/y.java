// Stand-in for the chat SDK crash log's text helpers.
package com.tencent.bugly.imsdk.proguard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

public final class y {
    // The throwable's stack trace as text
    public static String b(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    // The file's bytes (when given) followed by the text's, UTF-8
    public static byte[] a(File file, String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (file != null) {
            out.write(Files.readAllBytes(file.toPath()));
        }
        out.write(text.getBytes("UTF-8"));
        return out.toByteArray();
    }
}
