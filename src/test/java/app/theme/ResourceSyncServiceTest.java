/*
 * Checks the resource sync path end to end. A resource list dispatched to the RES task makes
 * ResourceSyncService request the listed archive from the task registered as OTA, and the archive
 * returned must end up unpacked where SessionUtils.findImageFile finds it. DownloadingOta answers
 * each request by writing a gzipped tar, built by tarOf and header, to a temporary file and
 * replying with a 200 response that names that file. The test then polls findImageFile until the
 * image appears.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import acorn.core.AcornManager;
import acorn.core.SessionUtils;

import app.http2.HttpMessage;
import app.messages.CusGraphicMsg;
import app.messages.ServerResponse;
import app.task.EventDispatcher;
import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;

import files.FirmwareFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import json.JsonArray;
import json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceSyncServiceTest {

    /** Answers each graphic request as the OTA task would, with a downloaded images.tar.gz. */
    private static class DownloadingOta extends ManagedTask {
        DownloadingOta() {
            super(TaskId.OTA);
        }

        @Override
        protected void handleUnknownMessage(TaskId source, Message2 msg) {
            try {
                // Each request gets a fresh temporary file, and the response carries only its
                // path.
                File download = File.createTempFile("images", ".tar.gz");
                try (OutputStream out = new GZIPOutputStream(new FileOutputStream(download))) {
                    // The content is the three ASCII bytes p, n and g, which is why the test
                    // expects the image to have length 3.
                    out.write(tarOf("icons", "logo.png", "png".getBytes(StandardCharsets.US_ASCII)));
                }
                HttpMessage body = new HttpMessage();
                body.setFileEntity(download.getPath());
                CusGraphicMsg request = (CusGraphicMsg) msg;
                // The response is built from the request itself, with status 200 and the file as
                // its body.
                ServerResponse response = request.createResponse(200, body);
                Method setId = ServerResponse.class.getDeclaredMethod("setTransactionId", long.class);
                setId.setAccessible(true);
                // Copies the request's transaction id onto the response. The method is looked up
                // as declared and made accessible, so the call works whatever its access level.
                setId.invoke(response, request.getTransactionId());
                // The reply goes to whichever task sent the request.
                sendMsg(source, response);
            } catch (Exception e) {
                // Failures are rethrown unchecked, because handleUnknownMessage declares no
                // checked exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    /** A ustar archive holding one directory and one file in it. */
    private static byte[] tarOf(String dir, String name, byte[] content) {
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        // Type flag '5' marks the directory entry and '0' the regular file. The directory's name
        // ends in a slash.
        tar.write(header(dir + "/", 0, '5'), 0, 512);
        tar.write(header(dir + "/" + name, content.length, '0'), 0, 512);
        tar.write(content, 0, content.length);
        // Pads the data to a whole 512-byte block, then adds the two zero blocks that end the
        // archive. For 3 bytes of content that is 509 + 1024 = 1533, giving 512 + 512 + 3 + 1533 =
        // 2560 bytes, or five blocks.
        int padding = 512 - content.length % 512 + 1024;
        tar.write(new byte[padding], 0, padding);
        return tar.toByteArray();
    }

    private static byte[] header(String name, int size, char type) {
        byte[] header = new byte[512];
        put(header, 0, name);
        // Fields sit at the fixed ustar offsets: name at 0, mode at 100, owner and group ids at
        // 108 and 116, size at 124, modification time at 136, checksum at 148, type at 156 and
        // magic at 257.
        put(header, 100, "0000755");
        put(header, 108, "0000000");
        put(header, 116, "0000000");
        // The size is eleven octal digits, so a 3-byte file is written as 00000000003.
        put(header, 124, String.format("%011o", size));
        put(header, 136, "00000000000");
        header[156] = (byte) type;
        put(header, 257, "ustar");
        // The checksum is the unsigned sum of all 512 bytes with its own eight-byte field counted
        // as spaces. The spaces therefore go in before summing, and the six octal digits overwrite
        // them afterwards.
        put(header, 148, "        ");
        int sum = 0;
        for (byte b : header) {
            sum += b & 0xff;
        }
        put(header, 148, String.format("%06o", sum));
        return header;
    }

    private static void put(byte[] header, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        // Copies only the text's bytes; the rest of each field keeps the zeros of the new array,
        // which end the string.
        System.arraycopy(bytes, 0, header, offset, bytes.length);
    }

    @Test
    public void resourceListIsDownloadedAndUnpackedWhereFindImageFileLooks() throws Exception {
        AcornManager.init(RuntimeEnvironment.getApplication());
        DownloadingOta ota = new DownloadingOta();
        ota.isOpen();
        ota.activate();
        ResourceSyncService sync = new ResourceSyncService();
        sync.isOpen();
        sync.activate();
        try {
            JsonObject images = new JsonObject();
            images.put("name", "images");
            images.put("url", "https://resources.example/images.tar.gz");
            images.put("md5", "0a1b2c");
            JsonArray list = new JsonArray();
            list.add(images);
            // The list is dispatched only after both tasks are active, so the sync service can
            // take it and the OTA task can answer the request that follows.
            EventDispatcher.getInstance().dispatch(TaskId.RES, new ResourceListMessage(list), TaskId.ANON);

            FirmwareFile logo = null;
            // Polls up to 50 times with 100 ms sleeps, about five seconds, because downloading and
            // unpacking happen on the task threads.
            for (int i = 0; i < 50 && logo == null; i++) {
                Thread.sleep(100);
                // The lookup uses the directory and the base name without its extension; the tar
                // stored the file as icons/logo.png.
                logo = SessionUtils.findImageFile("icons", "logo");
            }
            assertNotNull(logo);
            assertEquals("logo.png", logo.getName());
            assertEquals(3, logo.length());
        } finally {
            // Both tasks are closed even when an assertion fails, the sync service first.
            sync.close(true);
            ota.close(true);
        }
    }
}
