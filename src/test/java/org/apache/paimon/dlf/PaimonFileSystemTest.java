/*
 * Exercises PaimonFileSystem as a Hadoop file system over a local temp directory, driving one file
 * through its whole life. It creates a directory and writes a file, then reads the file back by
 * seek and by position and checks its status and listing. It then renames the file, confirms that
 * append is refused and deletes the tree. Each step relies on the state left by the one before, so
 * the order of the steps matters.
 */
package org.apache.paimon.dlf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PaimonFileSystemTest {

    @TempDir File dir;

    @Test
    void createOpenListRenameDelete() throws Exception {
        Path root = new Path(dir.toURI().toString());
        PaimonFileSystem fs = new PaimonFileSystem(root, new Configuration());
        // The URI carries only the scheme and an empty authority, not the root directory passed to
        // the constructor.
        assertEquals("file:///", fs.getUri().toString());

        Path sub = new Path(root, "sub");
        assertTrue(fs.mkdirs(sub));
        Path file = new Path(sub, "a.txt");
        try (FSDataOutputStream out = fs.create(file, false)) {
            out.write("hello world".getBytes(StandardCharsets.UTF_8));
        }
        byte[] buf = new byte[5];
        try (FSDataInputStream in = fs.open(file)) {
            // Seeking to byte 6 of "hello world" lands on "w", so the next sequential five-byte
            // read yields "world".
            in.seek(6);
            in.readFully(buf);
            assertArrayEquals("world".getBytes(StandardCharsets.UTF_8), buf);
            // The positional read starts at offset 0 whatever the stream position is after the
            // previous read, so it returns "hello".
            in.readFully(0, buf);
            assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), buf);
        }
        FileStatus status = fs.getFileStatus(file);
        // 11 is the UTF-8 byte length of "hello world".
        assertEquals(11, status.getLen());
        assertFalse(status.isDirectory());
        assertTrue(fs.getFileStatus(sub).isDirectory());
        assertEquals(1, fs.listStatus(sub).length);

        Path moved = new Path(sub, "b.txt");
        // The rename stays within the same directory, so the listing still holds one entry, now
        // named b.txt.
        assertTrue(fs.rename(file, moved));
        assertFalse(fs.exists(file));
        assertEquals("b.txt", fs.listStatus(sub)[0].getPath().getName());

        assertThrows(UnsupportedOperationException.class, () -> fs.append(moved, 4096, null));
        // The recursive delete removes the directory together with b.txt, which is still inside
        // it.
        assertTrue(fs.delete(sub, true));
        assertFalse(fs.exists(sub));
    }
}
