/*
 * Adapts a Paimon FileIO to the Hadoop FileSystem API, so Hadoop code can open, create, list,
 * rename, delete and make directories through the FileIO that Paimon resolves for a path. The
 * constructor copies every Hadoop configuration entry into Paimon options and resolves the FileIO
 * once. Flink's loader is used as the fallback when its classes are present. Each operation turns
 * the Hadoop path into a Paimon path through its string form, calls the FileIO and turns any
 * statuses back into Hadoop ones. Append and the working-directory calls throw
 * UnsupportedOperationException.
 */
package org.apache.paimon.dlf;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.Progressable;
import org.apache.paimon.catalog.CatalogContext;
import org.apache.paimon.fs.FileIO;
import org.apache.paimon.fs.FileIOLoader;
import org.apache.paimon.fs.SeekableInputStream;
import org.apache.paimon.options.Options;

public class PaimonFileSystem extends FileSystem {

    /**
     * Only its scheme and authority are read, in getUri.
     */
    private final URI uri;

    /**
     * Resolved once from the constructor's path and used for every later call, whatever path that
     * call gets.
     */
    private final FileIO inner;

    public PaimonFileSystem(Path f, Configuration conf) throws IOException {
        // FileSystem's short forms of open and create read their defaults from getConf().
        setConf(conf);
        Map<String, String> options = new HashMap<>();
        // Configuration iterates as key/value entries; each one becomes a Paimon option of the
        // same name.
        for (Map.Entry<String, String> entry : conf) {
            options.put(entry.getKey(), entry.getValue());
        }
        this.uri = f.toUri();
        // If getFallbackLoader returns null, the context gets no fallback loader.
        this.inner =
                FileIO.get(
                        toPaimonPath(f),
                        CatalogContext.create(Options.fromMap(options), conf, null, getFallbackLoader()));
    }

    @Nullable
    private static FileIOLoader getFallbackLoader() {
        try {
            return FlinkFileIOLoaderUtils.get();
        } catch (NoClassDefFoundError e) {
            // flink is not on the classpath
            return null;
        }
    }

    @Override
    public URI getUri() {
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equals("file")) {
            // always use file:/// for local files
            return URI.create("file:///");
        } else {
            return URI.create(uri.getScheme() + "://" + uri.getAuthority());
        }
    }

    @Override
    public FSDataInputStream open(Path f, int bufferSize) throws IOException {
        // Seeking, position, reads and close on the returned stream are all forwarded to this
        // Paimon stream.
        SeekableInputStream in = inner.newInputStream(toPaimonPath(f));
        // FSDataInputStream needs a Seekable and PositionedReadable stream: FSInputStream adds
        // positioned reads on top of seek.
        return new FSDataInputStream(
                new FSInputStream() {
                    @Override
                    public void seek(long pos) throws IOException {
                        in.seek(pos);
                    }

                    @Override
                    public long getPos() throws IOException {
                        return in.getPos();
                    }

                    @Override
                    public boolean seekToNewSource(long targetPos) {
                        // There is no other copy of the data to switch to, so false tells the
                        // caller to keep reading from the current source.
                        return false;
                    }

                    @Override
                    public int read() throws IOException {
                        return in.read();
                    }

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        return in.read(b, off, len);
                    }

                    @Override
                    public void close() throws IOException {
                        in.close();
                    }
                });
    }

    @Override
    public FSDataOutputStream create(
            Path f,
            FsPermission permission,
            boolean overwrite,
            int bufferSize,
            short replication,
            long blockSize,
            Progressable progress)
            throws IOException {
        // Only the path and the overwrite flag reach FileIO; passing the FileSystem's statistics
        // lets FSDataOutputStream count the bytes written.
        return new FSDataOutputStream(inner.newOutputStream(toPaimonPath(f), overwrite), statistics);
    }

    @Override
    public FSDataOutputStream append(Path f, int bufferSize, Progressable progress)
            throws IOException {
        throw new UnsupportedOperationException("append is not supported.");
    }

    @Override
    public boolean rename(Path src, Path dst) throws IOException {
        // Returns FileIO's result as it is; false means the rename did not happen.
        return inner.rename(toPaimonPath(src), toPaimonPath(dst));
    }

    @Override
    public boolean delete(Path f, boolean recursive) throws IOException {
        return inner.delete(toPaimonPath(f), recursive);
    }

    @Override
    public FileStatus[] listStatus(Path f) throws FileNotFoundException, IOException {
        // Each Paimon status is converted with toHadoopFileStatus; an empty directory gives an
        // empty array.
        return Arrays.stream(inner.listStatus(toPaimonPath(f)))
                .map(PaimonFileSystem::toHadoopFileStatus)
                .toArray(FileStatus[]::new);
    }

    @Override
    public void setWorkingDirectory(Path newDir) {
        throw new UnsupportedOperationException("setWorkingDirectory is not supported.");
    }

    @Override
    public Path getWorkingDirectory() {
        throw new UnsupportedOperationException("getWorkingDirectory is not supported.");
    }

    @Override
    public boolean mkdirs(Path f, FsPermission permission) throws IOException {
        return inner.mkdirs(toPaimonPath(f));
    }

    @Override
    public FileStatus getFileStatus(Path f) throws IOException {
        return toHadoopFileStatus(inner.getFileStatus(toPaimonPath(f)));
    }

    private static org.apache.paimon.fs.Path toPaimonPath(Path path) {
        // The string form carries the scheme, authority and path over as written.
        return new org.apache.paimon.fs.Path(path.toString());
    }

    private static Path toHadoopPath(org.apache.paimon.fs.Path paimonPath) {
        return new Path(paimonPath.toString());
    }

    private static FileStatus toHadoopFileStatus(org.apache.paimon.fs.FileStatus paimonFileStatus) {
        // Only length, the directory flag, modification time and path come from Paimon;
        // replication, block size and access time are 0, and permission, owner and group are null.
        return new FileStatus(
                paimonFileStatus.getLen(),
                paimonFileStatus.isDir(),
                0,
                0,
                paimonFileStatus.getModificationTime(),
                0,
                null,
                null,
                null,
                toHadoopPath(paimonFileStatus.getPath()));
    }
}
