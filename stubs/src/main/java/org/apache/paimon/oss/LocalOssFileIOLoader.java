/*
 * Stand-in for the OSS object store: a Paimon FileIOLoader for the scheme oss whose FileIO keeps
 * the objects of oss://bucket/key in the local folder named by the catalog option fs.oss.local-dir,
 * as the file <folder>/bucket/key.
 */
package org.apache.paimon.oss;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.paimon.catalog.CatalogContext;
import org.apache.paimon.fs.FileIO;
import org.apache.paimon.fs.FileIOLoader;
import org.apache.paimon.fs.FileStatus;
import org.apache.paimon.fs.Path;
import org.apache.paimon.fs.local.LocalFileIO;

/** Loads {@link LocalOssFileIO} for oss:// paths. */
public class LocalOssFileIOLoader implements FileIOLoader {

    private static final long serialVersionUID = 1L;

    public static final String LOCAL_DIR = "fs.oss.local-dir";

    @Override
    public String getScheme() {
        return "oss";
    }

    @Override
    public FileIO load(Path path) {
        return new LocalOssFileIO();
    }

    /** A local file system view of OSS buckets; the paths it reports stay oss:// paths. */
    public static class LocalOssFileIO extends LocalFileIO {

        private static final long serialVersionUID = 1L;

        private String localDir;

        @Override
        public void configure(CatalogContext context) {
            localDir = context.options().get(LOCAL_DIR);
            if (localDir == null) {
                throw new IllegalArgumentException(
                        "Set " + LOCAL_DIR + " to the folder that holds the OSS buckets.");
            }
        }

        @Override
        public File toFile(Path path) {
            URI uri = path.toUri();
            return new File(new File(localDir, uri.getAuthority()), uri.getPath());
        }

        @Override
        public FileStatus getFileStatus(Path path) throws IOException {
            return status(path, super.getFileStatus(path));
        }

        @Override
        public FileStatus[] listStatus(Path path) throws IOException {
            FileStatus[] statuses = super.listStatus(path);
            for (int i = 0; i < statuses.length; i++) {
                statuses[i] = status(new Path(path, statuses[i].getPath().getName()), statuses[i]);
            }
            return statuses;
        }

        private static FileStatus status(Path path, FileStatus local) {
            return new FileStatus() {
                @Override
                public long getLen() {
                    return local.getLen();
                }

                @Override
                public boolean isDir() {
                    return local.isDir();
                }

                @Override
                public Path getPath() {
                    return path;
                }

                @Override
                public long getModificationTime() {
                    return local.getModificationTime();
                }
            };
        }
    }
}
