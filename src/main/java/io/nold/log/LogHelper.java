/*
 * Static log helpers. They pack a string into a zip in the temp directory, upload a file as a
 * multipart form, and keep an in-memory buffer that getLog reads and clearLog empties. logDebug,
 * logInfo and logWarning have empty bodies, so calls to them produce no output and never touch the
 * buffer.
 */
package io.nold.log;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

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
     * Writes logString to a temporary .txt file in the platform default charset. It copies that
     * file in 1 KB chunks into one entry of a new temporary .zip named after the text file, then
     * deletes the text file. The returned zip is left for the caller to remove.
     */
    public static File createLogArchive(String logString) throws IOException {
        File logFile = File.createTempFile("logs", ".txt");
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(logFile))) {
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
     * Blocks on a synchronous OkHttp call. The server root comes from the keychain.server property
     * with "upload/index.php" appended directly, so the property needs a trailing slash.
     */
    public static void uploadLogs(File logFile) {
        OkHttpClient client = new OkHttpClient();

        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", logFile.getName(), RequestBody.create(MediaType.parse("application/zip"), logFile))
                .build();

        Request request = new Request.Builder()
                .url(System.getProperty("keychain.server", "https://logs.example/") + "upload/index.php")
                .post(multipartBody)
                .build();

        Response response = null;
        try {
            response = client.newCall(request).execute();
            // A non-2xx status becomes an IOException so it shares the catch below. Failures are
            // only printed and never reach the caller.
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            String responseData = response.body().string();
            System.out.println("Upload successful. Response: " + responseData);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the body releases the connection after either success or a status failure.
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }
    }

    // Logging is a no-op in this build.
    public static void logDebug(Class _class, String message, Object... args) {
    }

    public static void logInfo(Class _class, String message, Object... args)
    {
    }

    public static void logWarning(Class _class, String message, Object... args)
    {
    }

    public static void clearLog() {
        logBuffer.setLength(0);
    }
}
