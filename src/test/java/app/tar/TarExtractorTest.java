/*
 * Builds tar archives byte by byte and checks TarExtractor against them. entry() writes a ustar
 * header with its checksum, then the data padded to whole 512-byte blocks, and tar() saves the
 * bytes in the temporary folder. One test extracts a directory and two files and expects the
 * archive to be deleted. The other expects an IOException, with nothing written, for a damaged
 * header and for a name leading outside the destination.
 */
package app.tar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TarExtractorTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** One ustar header block followed by the data padded to 512 bytes. */
    private static void entry(ByteArrayOutputStream out, String name, char type, byte[] data) {
        byte[] h = new byte[512];
        put(h, 0, name);
        put(h, 100, "0000644");
        put(h, 108, "0000000");
        put(h, 116, "0000000");
        // The size is written as 11 octal digits; for 3000 bytes that is 00000005670.
        put(h, 124, String.format("%011o", data.length));
        put(h, 136, "00000000000");
        h[156] = (byte) type;
        put(h, 257, "ustar");
        put(h, 263, "00");
        // The checksum is the unsigned sum of all 512 bytes with the eight checksum bytes counted
        // as spaces, which is why they are replaced here and written afterwards.
        int sum = 0;
        for (int i = 0; i < 512; i++) {
            sum += (i >= 148 && i < 156) ? ' ' : h[i] & 0xff;
        }
        // Six octal digits, the zero byte left at offset 154 and a space at 155 together fill the
        // eight-byte field.
        put(h, 148, String.format("%06o", sum));
        h[155] = ' ';
        out.write(h, 0, 512);
        out.write(data, 0, data.length);
        // Pads to the next block boundary: 3000 bytes get 72 more to reach 3072, and an empty
        // entry gets none, because the outer modulo turns 512 into 0.
        out.write(new byte[(512 - data.length % 512) % 512], 0, (512 - data.length % 512) % 512);
    }

    private static void put(byte[] h, int offset, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        // No terminator is written. Fields end at the array's zero bytes, so each string must fit
        // its field.
        System.arraycopy(b, 0, h, offset, b.length);
    }

    private File tar(byte[] bytes) throws IOException {
        File file = new File(temp.getRoot(), "resources.tar");
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void extractsFilesAndDirectoriesThenDeletesTheArchive() throws IOException {
        byte[] big = new byte[3000];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) i;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entry(out, "images/", '5', new byte[0]);
        entry(out, "images/logo.bin", '0', big);
        entry(out, "theme.json", '0', "{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        // Two zero blocks, 1024 bytes in all, mark the end of the archive.
        out.write(new byte[1024], 0, 1024);
        File archive = tar(out.toByteArray());
        String dest = temp.getRoot() + "/out/";

        new TarExtractor().extract(archive.getPath(), dest);

        assertTrue(new File(dest, "images").isDirectory());
        assertArrayEquals(big, Files.readAllBytes(new File(dest, "images/logo.bin").toPath()));
        assertArrayEquals("{\"a\":1}".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(dest, "theme.json").toPath()));
        assertFalse(archive.exists());
    }

    @Test
    public void corruptHeaderOrEscapingEntryFails() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entry(out, "theme.json", '0', "{}".getBytes(StandardCharsets.UTF_8));
        byte[] corrupt = out.toByteArray();
        // Flipping one bit of the name leaves the stored checksum wrong, so the header must be
        // rejected before any file is created.
        corrupt[3] ^= 0x20;
        String dest = temp.getRoot() + "/out/";
        try {
            new TarExtractor().extract(tar(corrupt).getPath(), dest);
            fail();
        } catch (IOException expected) {
        }
        assertFalse(new File(dest, "theme.json").exists());

        out.reset();
        entry(out, "../escaped.txt", '0', "x".getBytes(StandardCharsets.UTF_8));
        try {
            new TarExtractor().extract(tar(out.toByteArray()).getPath(), dest);
            fail();
        } catch (IOException expected) {
        }
        assertFalse(new File(temp.getRoot(), "escaped.txt").exists());
    }
}
