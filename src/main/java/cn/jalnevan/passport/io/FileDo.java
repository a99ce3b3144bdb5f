/*
 * Groups static file helpers: stream copying, recursive deletion, zipping a file or folder tree,
 * unzipping with limits and rollback, and formatting sizes for display. On the zip side, addToZip
 * walks the tree and names entries relative to the parent of the starting path. On the unzip side,
 * each entry name goes through resolveEntryPath before anything is written, and any failure
 * deletes the whole destination. The nested classes share no state.
 */
package cn.jalnevan.passport.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileDo {

    public static class StreamCopier {
        /**
         * Copies in 1 KiB chunks, then closes the source; the output stream is left open for the
         * caller.
         */
        public static void copy(InputStream source, OutputStream outputStream) throws IOException {
            try {
                byte[] buf = new byte[1024];
                // The loop stops at end of stream (-1) and also on a read that returns 0.
                for (int i; 0 < (i = source.read(buf)); ) {
                    outputStream.write(buf, 0, i);
                }
                source.close();
            } finally {
                source.close();
            }
        }

    }
    /**
     * Children are deleted before their directory, because a non-empty directory cannot be
     * deleted. A path that is neither a file nor a directory, such as a missing one, is left
     * alone, and delete results are ignored.
     */
    public static void deleteRecursively(File file) {
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
            file.delete();
        }
    }

    /**
     * 调用该方法时需指定ZIP文件路径
     */
    public final static class ZipCompressor {
        /**
         * Creates a new archive at zipFilePath holding path; entry names start at the last path
         * component, so zipping /a/b gives entries under b.
         */
        public static void zipFile(String path, String zipFilePath)
                throws IOException {
            // ZIP 输出流
            ZipOutputStream outputStream = new ZipOutputStream(
                    new FileOutputStream(zipFilePath));

            File file = new File(path);

            // 压缩
            addToZip(file.getParent() + File.separator, file.getName(), outputStream);

            // 完成和关闭
            outputStream.finish();
            outputStream.close();
        }

        /**
         * 循环遍历文件路径
         */
        public static void addToZip(String basePath, String fileName, ZipOutputStream zipOutputStream)
                throws IOException {
            if (zipOutputStream == null) return;
            // basePath plus fileName rebuilds the real path, while fileName alone becomes the
            // entry name, which keeps entries relative.
            File file = new File(basePath + fileName);

            if (file.isFile()) {
                ZipEntry zipEntry = new ZipEntry(fileName);
                FileInputStream inputStream = new FileInputStream(file);
                zipOutputStream.putNextEntry(zipEntry);

                int len;
                byte[] buffer = new byte[4096];

                while ((len = inputStream.read(buffer)) != -1) {
                    zipOutputStream.write(buffer, 0, len);
                }
                inputStream.close();

                zipOutputStream.closeEntry();
            } else {
                /**
                 * 文件夹
                 */
                String[] fileList = file.list();

                //如果没有子文件，则添加进去即可
                if (fileList.length <= 0) {
                    // An empty folder still needs its own entry to appear in the archive; the
                    // trailing separator marks it as a directory entry.
                    ZipEntry zipEntry = new ZipEntry(fileName + File.separator);
                    zipOutputStream.putNextEntry(zipEntry);
                    zipOutputStream.closeEntry();
                }

                // 如果有子文件，遍历子文件
                for (String s : fileList) {
                    // For example, child c of folder b is visited with fileName b/c and the same
                    // basePath.
                    addToZip(basePath, fileName + File.separator + s, zipOutputStream);
                }
            }
        }
    }

    public final static class UnZipUtil {
        public static void unzip(File zipFile, File destination)
                throws UnzipException {
            // Defaults to at most 1024 entries and 64 MiB of output in total.
            unzipWithLimits(zipFile, destination, 1024, 64 * 1024 * 1024);
        }

        /**
         * Both limits apply to the whole archive, not to each entry. Any failure, including a
         * broken limit, deletes the destination tree and is rethrown wrapped in UnzipException.
         */
        public static void unzipWithLimits(File zipFile, File destination, int maxEntries, int maxBytesToWrite)
                throws UnzipException {
            try {
                ZipInputStream zipfile
                        = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
                try {
                    long bytesWritten = 0;
                    int entries = 0;

                    for (ZipEntry entry; (entry = zipfile.getNextEntry()) != null; ) {
                        byte[] buf = new byte[16 * 1024];

                        // Names such as ../x are rejected here, before any file or folder is
                        // created for that entry.
                        String entryDestination = resolveEntryPath(entry.getName(), destination);

                        if (entry.isDirectory()) {
                            new File(entryDestination).mkdirs();
                        } else {
                            File file = new File(entryDestination);
                            File parent = file.getParentFile();
                            // Parent folders are created on demand, since a file entry may come
                            // without a directory entry before it.
                            parent.mkdirs();

                            FileOutputStream fos = new FileOutputStream(entryDestination);
                            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fos, 16 * 1024);
                            int bytesReadFromEntry;


                            // Reading stops one buffer short of the limit: with 64 MiB and a 16
                            // KiB buffer, a read is tried only while bytesWritten is at most 64
                            // MiB minus 16 KiB, so total output never exceeds the limit.
                            while ((bytesWritten + buf.length <= maxBytesToWrite) && (bytesReadFromEntry = zipfile.read(buf, 0, buf.length)) != -1) {
                                bufferedOutputStream.write(buf, 0, bytesReadFromEntry);
                                bytesWritten += bytesReadFromEntry;
                            }
                            bufferedOutputStream.flush();
                            // Forces the written bytes to storage before the stream is closed.
                            fos.getFD().sync();
                            bufferedOutputStream.close();

                            // Coming within one buffer of the limit counts as overflow, even when
                            // the entry happened to end exactly there.
                            if (bytesWritten + buf.length > maxBytesToWrite) {
                                throw new IllegalStateException("Too much output from ZIP");
                            }
                        }

                        zipfile.closeEntry();

                        entries++;
                        // The check comes after the increment, so with the default limit the
                        // 1025th entry is fully written before the failure.
                        if (entries > maxEntries) {
                            throw new IllegalStateException(
                                    "Too many entries in ZIP");
                        }
                    }
                } finally {
                    zipfile.close();
                }
            } catch (Throwable t) {
                // Rollback removes the whole destination directory, including anything that was in
                // it before the unzip.
                if (destination.exists()) {
                    deleteTree(destination);
                }
                throw new UnzipException("Problem in unzip operation, rolling back", t);
            }

        }

        public static String resolveEntryPath(String entryPath, File destination) throws IOException {
            // getCanonicalPath resolves .. segments and symbolic links, so the prefix test sees
            // the real target.
            String destinationPath = new File(destination, entryPath).getCanonicalPath();

            // The added separator stops a sibling such as /dest-other from passing as inside
            // /dest; an entry that resolves to the destination itself also fails.
            if (!destinationPath.startsWith(destination.getCanonicalPath() + File.separator)) {
                throw new IllegalStateException("ZIP entry tried to write outside destination directory");
            }
            return destinationPath;
        }

        static public class UnzipException extends Exception {
            public UnzipException(String specificMessage, Throwable nestedException) {
                super(specificMessage, nestedException);
            }
        }

        /**
         * Stops at the first child that cannot be deleted and returns false, leaving the rest in
         * place.
         */
        public static boolean deleteTree(File directory) {
            if (directory.isDirectory()) {
                for (File child : directory.listFiles()) {
                    if (!deleteTree(child)) {
                        return (false);
                    }
                }
            }

            return (directory.delete());
        }

    }

    public final static class FileSizeFormatter {
        public final static String formatSize(long size) {
            // The #.00 pattern always prints two decimals.
            DecimalFormat decimalFormat = new DecimalFormat("#.00");
            if (size == 0L) {
                return "0B";
            } else if (size < 1024L) {
                return decimalFormat.format((double) size) + "B";
            } else if (size < 1048576L) {
                return decimalFormat.format((double) size / 1024.0) + "KB";
            } else {
                // Sizes from 1 GiB upward stay in GB, however large they are.
                return size < 1073741824L ? decimalFormat.format((double) size / 1048576.0) + "MB" : decimalFormat.format((double) size / 1.073741824E9) + "GB";
            }
        }
    }
}
