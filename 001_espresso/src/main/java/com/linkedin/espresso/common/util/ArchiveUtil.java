package com.linkedin.espresso.common.util;

import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;
import com.ice.tar.TarOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

/**
 * Tar and gzip helpers. Copies go through 1 MiB buffers and can be throttled or cancelled through
 * a shared CopyState.
 */
public class ArchiveUtil {
    private static final Logger LOG = Logger.getLogger(ArchiveUtil.class.getName());

    // Page size for copying file into memory
    private static final int MEMORY_COPY_PAGE_SIZE = 1024 * 1024;

    /**
     * Wrapper around createArchive that removes the interface for setting an additional prefix path.
     */
    public static void createArchive(File inputPath, File outputPath) throws IOException {
        // A relative path is resolved against the current directory, which then serves as root, so
        // entry names stay relative. An absolute path gets no root, and entries keep the names
        // TarEntry gives them.
        createArchive(inputPath.isAbsolute() ? null : new File("."), inputPath, outputPath);
    }

    /**
     * Create a tar archive of the given path.  Works for files and directories.
     *
     * @param root The root path for all files.  If not specified then inputPath will be used for
     * all entries.
     * @param inputPath The input file or directory to archive.
     * @param outputPath The output tar file.
     *
     * @throws IOException Thrown if a file cannot be read or written.  The archive content is not
     * deleted on error.
     */
    public static void createArchive(File root, File inputPath, File outputPath) throws IOException {
        // Create the tar file
        OutputStream os = new FileOutputStream(outputPath);

        try {
            createArchive(root, inputPath, os, 0, new CopyState());
        } finally {
            os.close();
        }
    }

    /**
     * Wrapper around createArchive that removes the interface for setting an additional prefix path.
     */
    public static void createArchive(File inputPath, OutputStream outputStream, long targetRateBps, CopyState state)
            throws IOException {
        createArchive(inputPath.isAbsolute() ? null : new File("."), inputPath, outputStream, targetRateBps, state);
    }

    /**
     * Create a tar archive of the given path.  Works for files and directories.
     *
     * @param root The root path for all files.  If not specified then inputPath will be used for
     * all entries.
     * @param inputPath The input file or directory to archive.
     * @param outputStream The OutputStream to write the tar archive to.
     *
     * @throws IOException Thrown if a file cannot be read or written.
     */
    public static void createArchive(File root, File inputPath, OutputStream outputStream, long targetRateBps,
                                     CopyState state) throws IOException {

        // Create the tar file
        TarOutputStream tarOS = new TarOutputStream(new BufferedOutputStream(outputStream));
        try {
            if (root != null) {
                // Root is prefixed with its canonical path so that addArchiveEntries can strip
                // exactly that many characters from each entry name. When root is given, inputPath
                // must be relative to it.
                inputPath = new File(root.getCanonicalPath() + File.separator + inputPath.getPath());
            }
            addArchiveEntries(root, "", inputPath, tarOS, targetRateBps, state);
        } finally {
            // Runs on error and on cancellation too, so a cancelled call still leaves a closed,
            // shorter archive.
            tarOS.close();
        }
    }

    /**
     * Create a tar archive of the given path.  Works for files and directories.
     *
     * @param root The root path for all files.  If not specified then inputPath will be used for
     * all entries.
     * @param prefix An optional prefix to be prepended to the all entry names.
     * @param inputPath The input file or directory to archive.
     * @param tarStream The TarOutputStream to write the tar archive to.
     *
     * @throws IOException Thrown if a file cannot be read or written.
     */
    public static void addToTarStream(File root, String prefix, File inputPath, TarOutputStream tarStream,
                                      long targetRateBps, CopyState state) throws IOException {
        if (root != null) {
            inputPath = new File(root.getCanonicalPath() + File.separator + inputPath.getPath());
        }
        addArchiveEntries(root, prefix, inputPath, tarStream, targetRateBps, state);
    }

    /**
     * Add the content given by fileContent to the tar archive given by tarStream with the name given by entryName.
     *
     * @param entryName The name of the entry in the tar
     * @param tarStream The tar stream to write the bytes to
     * @param fileContent A byte[] representing the new content of this entry.
     * @throws IOException
     */
    public static void addToTarStream(String entryName, TarOutputStream tarStream, byte[] fileContent)
            throws IOException {
        TarEntry te = new TarEntry(entryName);
        // The declared size must equal the bytes written below, or the tar stream rejects the
        // entry.
        te.setSize(fileContent.length);

        tarStream.putNextEntry(te);
        tarStream.write(fileContent);
        tarStream.closeEntry();
    }

    /**
     * Compress a tar file to a tgz file
     *
     * @param inputFile The input tar file to be compressed
     * @param outputFile The compressed tgz file to be created
     *
     * @throws IOException Thrown if a tar file cannot be read or written.  The archive content is not
     * deleted on error.
     */
    public static void compressArchive(File inputFile, File outputFile) throws IOException {
        // Compress a tar file to a tar.gz file
        compressTarFile(inputFile, outputFile);
    }

    /**
     * Decompress a tgz file to a tar file
     *
     * @param srcTgzFile The source tgz file to be decompressed
     * @param destTarFile The destination tar file to be created
     *
     * @throws IOException Thrown if a tgz or tar file cannot be read or written.  The archive content is not
     * deleted on error.
     */
    public static void decompressArchive(File srcTgzFile, File destTarFile) throws IOException {
        // Decompress a tar.gz file to a tar file
        decompressTarGzFile(srcTgzFile, destTarFile);
    }

    /**
     * Extract a tar archive from a file and place the content in another directory.
     *
     * @param inputFile The tar file to extract.
     * @param outputDir The output directory to place the extracted content.
     *
     * @return The number of bytes copied on success, or -1 on cancelation.
     *
     * @throws IOException Thrown if a tar file cannot be read or the content cannot be written to outputDir. The
     * content already written to outputDir is not deleted on error.
     */
    public static long extractArchive(File inputFile, File outputDir) throws IOException {
        InputStream is = new FileInputStream(inputFile);
        try {
            return extractArchive(is, outputDir);
        } finally {
            is.close();
        }
    }

    /**
     * Extract a tar archive from input stream and place the content in another directory.
     *
     * @param inputStream The InputStream to read from.
     * @param outputDir The output directory to place the extracted content.
     *
     * @return The number of bytes copied on success, or -1 on cancelation.
     *
     * @throws IOException Thrown if a tar file cannot be read or the content cannot be written to outputDir. The
     * content already written to outputDir is not deleted on error.
     */
    public static long extractArchive(InputStream inputStream, File outputDir) throws IOException {
        // No throttling. A fresh state means the return value counts only this archive's bytes.
        return extractArchive(inputStream, outputDir, 0L, new CopyState());
    }

    /**
     * Extract a tar archive from input stream and place the content in another directory.
     *
     * @param inputStream The InputStream to read from.
     * @param outputDir The output directory to place the extracted content.
     * @param targetRateBps Optional rate to limit the extraction.
     * @param state The state object tracking progress and cancellation.
     *
     * @return The number of bytes copied on success, or -1 on cancelation.
     *
     * @throws IOException Thrown if a tar file cannot be read or the content cannot be written to outputDir. The
     * content already written to outputDir is not deleted on error.
     */
    public static long extractArchive(InputStream inputStream, File outputDir, long targetRateBps, CopyState state)
            throws IOException {
        // The directory is not created here; the caller must create it first.
        if (!outputDir.exists()) {
            throw new FileNotFoundException("Output directory " + outputDir.getCanonicalPath() + " does not exist.");
        }

        TarInputStream tis = new TarInputStream(new BufferedInputStream(inputStream));
        TarEntry entry;

        // One 1 MiB buffer is reused for every entry.
        byte[] data = new byte[MEMORY_COPY_PAGE_SIZE];

        while ((entry = tis.getNextEntry()) != null) {
            // Cancellation is checked before each entry and before each chunk. Files written so
            // far stay on disk.
            if (state.isCancelled()) {
                return -1;
            }

            File file = new File(outputDir.getPath() + File.separator + entry.getName());
            // refuse entries that would be written outside of outputDir
            String outputDirPath = outputDir.getCanonicalPath();
            String entryPath = file.getCanonicalPath();
            // Paths are compared in canonical form, so ".." segments and links are resolved first.
            // Adding the separator stops "/out2/x" from passing as inside "/out".
            if (!entryPath.equals(outputDirPath) && !entryPath.startsWith(outputDirPath + File.separator)) {
                throw new IOException("Tar entry " + entry.getName() + " is outside of the output directory.");
            }
            if (entry.isDirectory()) {
                boolean mkdirResult = file.mkdirs();
                LOG.debug("mkdirs returned " + mkdirResult);
            } else {
                // The parent is never null here, because the check above keeps the file inside
                // outputDir. mkdirs returns false when the directory already exists, so the result
                // is only logged.
                boolean mkdirResult = file.getParentFile().mkdirs();
                LOG.debug("mkdirs for " + file.getParentFile().getCanonicalPath() + " returned " + mkdirResult);

                // write file
                int bytesRead;
                BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(file));
                try {
                    // Reads end at the end of the current entry, not the end of the archive.
                    while ((bytesRead = tis.read(data)) != -1) {
                        if (state.isCancelled()) {
                            return -1;
                        }
                        dest.write(data, 0, bytesRead);
                        state.incrementBytesCopied(bytesRead);
                        // target rate in bytes/sec, so use seconds for calculation
                        throttle(targetRateBps, state.getStartTime(), state.getBytesCopied());
                    }
                } finally {
                    dest.close();
                }
            }
        }

        tis.close();

        // Total on the state, including any bytes counted on it before this call.
        return state.getBytesCopied();
    }

    /**
     * Add all files under the given File file to the TarOutputStream.
     * If file is a directory add all files under the directory recursively.
     *
     * @param root The root path to remove from the tar entires.
     * @param prefix An optional prefix to be prepended to the all entry names.
     * @param file The file to add to the tar.
     * @param tarOS The TarOutputStream to add the files to.
     *
     * @throws IOException Thrown if a tar file cannot be read or the content cannot be written to outputDir. The
     * content already written to outputDir is not deleted on error.
     */
    private static void addArchiveEntries(File root, String prefix, File file, TarOutputStream tarOS,
                                          long targetRateBps, CopyState state) throws IOException {
        if (file.exists()) {
            TarEntry te = new TarEntry(file);

            if (root != null) {
                String teName = te.getName();
                String rootCP = root.getCanonicalPath();
                // Drops as many leading characters as the root's canonical path has. With root
                // "/data" (5 chars), "/data/db/a" becomes "/db/a", and then "db/a" below.
                String filePath = teName.substring(rootCP.length());
                if (filePath.startsWith(File.separator)) {
                    filePath = filePath.substring(1);
                }
                te.setName(filePath);
            }

            // The prefix is prepended as given; no separator is added, so callers include their
            // own trailing "/".
            te.setName(prefix + te.getName());
            // Directories are recorded with size 0 and carry no data.
            te.setSize(file.isDirectory() ? 0 : file.length());

            tarOS.putNextEntry(te);

            if (file.isDirectory()) {
                // Child order follows listFiles, which guarantees no order.
                for (File containedFile : file.listFiles()) {
                    // A cancelled walk returns quietly; the caller still closes the stream, so the
                    // archive ends early.
                    if (state.isCancelled()) {
                        return;
                    }
                    addArchiveEntries(root, prefix, containedFile, tarOS, targetRateBps, state);
                }
            } else { // a real file
                InputStream is = new FileInputStream(file);
                int bytesRead;
                try {
                    byte[] data = new byte[MEMORY_COPY_PAGE_SIZE];
                    while ((bytesRead = is.read(data)) != -1) {
                        // Returns without closing the entry; the finally block still closes the
                        // input file.
                        if (state.isCancelled()) {
                            return;
                        }
                        tarOS.write(data, 0, bytesRead);
                        state.incrementBytesCopied(bytesRead);
                        // target rate in bytes/sec, so use seconds for calculation
                        throttle(targetRateBps, state.getStartTime(), state.getBytesCopied());
                    }
                } finally {
                    is.close();
                }

                tarOS.closeEntry();
            }
        } else {
            // A missing path fails the whole archive instead of being skipped.
            throw new IOException("File does not exist: " + file.getCanonicalPath());
        }
    }

    /**
     * Sleeps just long enough that the average rate since start stays at or below rateBps. A rate
     * of 0 or less disables throttling.
     */
    private static void throttle(long rateBps, long start, long bytesCopied) {
        if (rateBps > 0) {
            // The division is done first, so the target counts whole seconds only. At 1,000,000
            // B/s, 2,500,000 bytes gives 2 s = 2,000,000,000 ns. Until the copy reaches rateBps
            // bytes, the target is 0 and nothing sleeps.
            long targetDuration = (bytesCopied / rateBps) * 1000 * 1000 * 1000; // in nanoseconds
            // start is a wall-clock time in milliseconds
            long actualDuration = (System.currentTimeMillis() - start) * 1000L * 1000L;
            if (actualDuration < targetDuration) {
                long waitTime = targetDuration - actualDuration;
                try {
                    //noinspection NumericOverflow
                    final long nanoPerMilli = 1000L * 1000L;
                    // Splits the wait into milliseconds plus a nanosecond remainder below
                    // 1,000,000, the range Thread.sleep accepts. For example, 1,500,000 ns becomes
                    // 1 ms and 500,000 ns.
                    Thread.sleep(waitTime / nanoPerMilli, (int) (waitTime % nanoPerMilli));
                } catch (InterruptedException e) {
                    // An interrupt only cuts this sleep short; the copy goes on.
                    LOG.warn("Thread was interrupted while copying.", e);
                }
            }
        }
    }

    /**
     * Compress a tar file to a tar.gz file
     *
     * @param srcTarFile The source tar file to be compressed
     * @param destTarGzFile The destination tar.gz file to be created
     *
     * @throws IOException Thrown if a tar file cannot be read or the tar.gz file cannot be written. The
     * incompletely generated tar.gz file is not deleted on error.
     */
    private static void compressTarFile(File srcTarFile, File destTarGzFile) throws IOException {
        FileInputStream inFile = null;
        FileOutputStream outFile = null;
        GZIPOutputStream outGzipFile = null;

        if (!srcTarFile.exists()) {
            throw new FileNotFoundException("Source tar file " + srcTarFile.getName() + " does not exist.");
        }
        // Only a ".tar" name, in any letter case, is accepted.
        if (!srcTarFile.getName().toLowerCase().endsWith(".tar")) {
            throw new IOException("Source tar file is not a tar: " + srcTarFile.getName());
        }

        try {
            outFile = new FileOutputStream(destTarGzFile);
            outGzipFile = new GZIPOutputStream(outFile);
            inFile = new FileInputStream(srcTarFile);
            byte[] buf = new byte[MEMORY_COPY_PAGE_SIZE];
            int len;
            while ((len = inFile.read(buf)) > 0) {
                outGzipFile.write(buf, 0, len);
            }
            // Writes the gzip trailer before any stream is closed.
            outGzipFile.finish();
        } finally {
            // Close failures are ignored so that every stream still gets a close attempt, and an
            // exception from the copy is not hidden.
            if (inFile != null) {
                try {
                    inFile.close();
                } catch (IOException e) {
                }
            }
            if (outGzipFile != null) {
                try {
                    outGzipFile.close();
                } catch (IOException e) {
                }
            }
            if (outFile != null) {
                try {
                    outFile.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Decompress a tgz file to a tar file
     *
     * @param srcTarGzFile The source tgz file to be decompressed
     * @param destTarFile The destination tar file to be created
     *
     * @throws IOException Thrown if a tgz file cannot be read or the tar file cannot be written.
     * The incompletely generated tar file is not deleted on error.
     */
    private static void decompressTarGzFile(File srcTarGzFile, File destTarFile) throws IOException {
        FileInputStream inFile = null;
        FileOutputStream outFile = null;
        GZIPInputStream inGzipFile = null;

        if (!srcTarGzFile.exists()) {
            throw new FileNotFoundException("Source tgz file " + srcTarGzFile.getName() + " does not exist.");
        }
        // Only a ".tgz" name is accepted; ".tar.gz" is rejected.
        if (!srcTarGzFile.getName().toLowerCase().endsWith(".tgz")) {
            throw new IOException("Source tgz file is not a tgz: " + srcTarGzFile.getName());
        }

        try {
            inFile = new FileInputStream(srcTarGzFile);
            inGzipFile = new GZIPInputStream(inFile);
            outFile = new FileOutputStream(destTarFile);
            byte[] buf = new byte[MEMORY_COPY_PAGE_SIZE];
            int len;
            while ((len = inGzipFile.read(buf)) > 0) {
                outFile.write(buf, 0, len);
            }
            outFile.flush();
        } finally {
            if (inGzipFile != null) {
                try {
                    inGzipFile.close();
                } catch (IOException ex) {
                }
            }
            if (inFile != null) {
                try {
                    inFile.close();
                } catch (IOException ex) {
                }
            }
            if ( outFile != null ) {
                try {
                    outFile.close();
                } catch (IOException ex) {
                }
            }
        }
    }
}
