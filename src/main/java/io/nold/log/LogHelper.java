package io.nold.log;

import d.aa;
import d.ab;
import d.u;
import d.v;
import d.w;
import d.z;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogHelper {
    private static final StringBuilder logBuffer = new StringBuilder();
    /**
     * Writes logString to a temp text file, zips it as a single entry named after that file, then
     * deletes the text file. The caller owns the returned zip and must delete it.
     */
    public static File createLogArchive(String logString) throws IOException {
        File logFile = File.createTempFile("logs", ".txt");
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(logFile))) {
            // The bytes use the platform default charset.
            bos.write(logString.getBytes());
        }
        File zipFile = File.createTempFile("logs", ".zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
             BufferedInputStream bis = new BufferedInputStream(new FileInputStream(logFile))) {
            ZipEntry zipEntry = new ZipEntry(logFile.getName());
            zos.putNextEntry(zipEntry);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = bis.read(buffer)) != -1) {
                zos.write(buffer, 0, len);
            }
            zos.closeEntry();
        }
        logFile.delete();
        return zipFile;
    }

    public static String getLog() {
        return logBuffer.toString();
    }

    /**
     * IO failures are printed and swallowed, so the caller gets no signal that the upload failed.
     */
    public static void uploadLogs(File logFile) {
        w client = new w();

        v multipartBody = new v.a_2()
                .a(v.e_4)
                .a("file", logFile.getName(), aa.a(u.a("application/zip"), logFile))
                .a();

        z request = new z.a_2()
                .a("https://logs.example/upload/index.php")
                .a(multipartBody)
                .b();

        ab response = null;
        try {
            response = client.a(request).a();
            if (!response.c()) {
                throw new IOException("Unexpected code " + response);
            }
            String responseData = response.g().e();
            System.out.println("Upload successful. Response: " + responseData);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (response != null && response.g() != null) {
                response.g().close();
            }
        }
    }

    // Logging is a no-op in this build.
    public static void logDebug(Class _class, String message, Object... args) {
    }

    /**
     * Callers still build the arguments, for example the toString() in callWithBundle, even though
     * nothing is logged.
     */
    public static void logInfo(Class _class, String message, Object... args)
    {
    }

    public static void logWarning(Class _class, String message, Object... args)
    {
    }

    /**
     * This empties the buffer that getLog returns.
     */
    public static void clearLog() {
        logBuffer.setLength(0);
    }
}
