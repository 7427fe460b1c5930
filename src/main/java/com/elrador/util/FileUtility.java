/*
 * Static helpers for local file work: listing, sizing, deleting, copying and moving trees, zip
 * extraction, MD5 digests, path comparison and splitting, and epoch conversion. Delete, copy and
 * move check NativeHelper.isSymlink first, so links are removed as links or refused rather than
 * followed. Move tries a plain rename and otherwise falls back to copyFile plus delete, recursing
 * through directories. All byte copying funnels into copyStream with a 100 KB buffer. Path
 * comparison and prefix checks are case-sensitive only on Linux, and getRoot, sameRoot and
 * getCommonAncestor resolve files against the roots NativeHelper reports.
 */
package com.elrador.util;

import com.twmacinta.util.MD5InputStream;
import com.elrador.app.RunnableManager;
import com.elrador.configuration.AppSettings;
import com.elrador.file.RemoteFile;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Misc. file-manipulation functions that are not accessible through java.io.File
 */
public class FileUtility {
    /**
     * Translator for the user-facing IOException messages thrown by copy and move.
     */
    static protected I18n i18n = I18nFactory.getI18n(FileUtility.class,
        "com.elrador.i18n.Messages");

    private static Log log = LogFactory.getLog(FileUtility.class.getName());

    /**
     * Buffer length used by copyStream: 100 * 1024 = 102400 bytes per read.
     */
    private static int BUFFER_SIZE = 100 * 1024;

    public static File MAC_TRASH = new File(new File("/"), ".trashes");

    /**
     * Returns only the immediate subdirectories. It returns null when dir is null or missing, and
     * listFiles also gives null when dir is a plain file or cannot be read.
     */
    public static File[] listDirs(File dir) {
        if (dir != null && dir.exists()) {
            return dir.listFiles(new FileFilter() {
                public boolean accept(File f) {
                    return f.isDirectory();
                }
            });
        } else {
            return null;
        }
    }

    /**
     * Hands the reveal to RunnableManager as a one-time task, so the native call does not run on
     * the caller's thread. A null file is ignored.
     */
    public static void reveal(final RemoteFile file) {
        if (file == null) {
            return;
        }

        RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
            @Override
            public void safeRun() {
                NativeHelper.revealFile(file);
            }
        });
    }

    /**
     * Reveals the remote root only when AppSettings reports a mounted drive under this key.
     */
    public static void revealDrive() {
        Object agent = AppSettings.getMountedDrive("ZumoDrive");
        if (null != agent) {
            FileUtility.reveal(RemoteFile.getRemoteRoot(null));
        }
    }

    /**
     * Sums file lengths recursively. A symlinked folder counts as 0 and is not followed, and
     * because each subfolder passes through this same check, links deeper in the tree are skipped
     * too. A folder whose listFiles is null adds nothing.
     */
    public static long folderSize(File file) {
        long size = 0;

        if (!NativeHelper.isSymlink(file.getAbsolutePath())) {
            File[] files = file.listFiles();

            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        size += folderSize(f);
                    } else {
                        size += f.length();
                    }
                }
            }
        }

        return size;
    }

    /**
     * Walks up from file through getParentFile until it reaches parent, so a file counts as its
     * own child. For example, isChild(/a, /a/b/c) tests /a/b/c, then /a/b, then /a, and returns
     * true. The test uses File.equals, so a relative path and an absolute path never match.
     */
    public static boolean isChild(File parent, File file) {
        while (file != null) {
            if (file.equals(parent)) {
                return true;
            }

            file = file.getParentFile();
        }
        return false;
    }

    public static boolean delete(File file) {
        return delete(file, false);
    }

    /**
     * A symlink is removed as a link and its target is left alone. Directories go to deleteDir. A
     * missing plain file leaves success true. A failure is logged with a new Exception so the log
     * shows the caller's stack.
     */
    public static boolean delete(File file, boolean recycle) {
        boolean success = true;

        if (NativeHelper.isSymlink(file.getPath())) {
            try {
                NativeHelper.deleteSymlink(file.getPath());
            } catch (IOException e) {
                success = false;
            }
        } else if (file.isDirectory()) {
            success = deleteDir(file, recycle);
        } else if (file.exists()) {
            if (recycle) {
                success = NativeHelper.recycle(file);
            } else {
                success = file.delete();
            }
        }

        if (!success) {
            log.error("Local file delete failed for " + file, new Exception());
        }

        return success;
    }

    /**
     * With recycle, the whole folder goes to NativeHelper.recycle in one call. Otherwise each
     * child is deleted permanently, and the first failure stops the walk, which leaves the folder
     * partly emptied.
     */
    protected static boolean deleteDir(File dir, boolean recycle) {
        if (recycle) {
            return NativeHelper.recycle(dir);
        } else {
            File[] files = dir.listFiles();

            if (files != null) {
                for (File f : files) {
                    if (!delete(f)) {
                        return false;
                    }
                }
            }
            return dir.delete();
        }
    }

    /**
     * Copies file/folder to the destination
     */
    public static void copy(File src, File dest) throws IOException {
        // Symlinks are refused outright; they are neither followed nor recreated.
        if (NativeHelper.isSymlink(src.getPath())) {
            throw new IOException(
                i18n.tr("Cannot complete copy.  Cannot copy symlinks."));
        }

        // A src that is neither a directory nor a file, such as a missing path, is silently
        // ignored.
        if (src.isDirectory()) {
            copyFiles(src, dest);
        } else if (src.isFile()) {
            copyFile(src, dest);
        }
    }

    /**
     * Copies the "realDir" file/folder to dest.
     */
    protected static void copyFiles(File realDir, File dest)
            throws IOException {
        // On macOS the whole tree copy is delegated to NativeHelper, and none of the logic below
        // runs.
        if (Platform.isMacOS()) {
            NativeHelper.copyFiles(realDir, dest);
            return;
        }

        // A plain file in the way of the target folder is deleted so that mkdirs can create the
        // folder.
        if (dest.exists() && !dest.isDirectory()) {
            dest.delete();
        }

        if (!dest.exists()) {
            dest.mkdirs();
        }

        File[] files = realDir.listFiles();

        if (files == null) {
            files = new File[0];
        }

        File realFile;

        for (int i = 0; i < files.length; i++) {
            realFile = files[i];

            // Makes sure we aren't recursively copying
            if (realFile.getName().equals(".")
                || realFile.getName().equals("..")) {
                continue;
            }

            File newFile = new File(dest, realFile.getName());

            // Subfolders recurse through copyFiles. A folder sitting where a file should go is
            // deleted first, and File.delete only succeeds on an empty folder.
            if (realFile.isDirectory()) {
                copyFiles(realFile, newFile);
            } else {
                if (newFile.exists() && !newFile.isFile()) {
                    newFile.delete();
                }

                copyFile(realFile, newFile);
            }
        }
    }

    /**
     * Returns quietly when src is missing. Otherwise it streams the bytes and copies the
     * modification time onto dest.
     */
    protected static void copyFile(File src, File dest) throws IOException {
        FileInputStream input;
        FileOutputStream output;

        if (!src.exists()) {
            return;
        }

        input = null;
        output = null;

        try {
            input = new FileInputStream(src);
            output = new FileOutputStream(dest);

            copyStream(input, output);

            long lastModified = src.lastModified();

            // A negative lastModified is replaced by the current time, because
            // File.setLastModified rejects negative values.
            if (lastModified < 0)
                lastModified = System.currentTimeMillis();

            dest.setLastModified(lastModified);
        } finally {
            // The streams are closed here whether or not the copy or the timestamp step threw.
            if (input != null)
                input.close();

            if (output != null)
                output.close();
        }
    }

    /**
     * This overload always closes the source stream after copying.
     */
    public static void copyStreamToFile(InputStream srcInputStream, long offset,
        long length, File destFile) throws IOException {
        copyStreamToFile(srcInputStream, offset, length, destFile, true);
    }

    /**
     * closeSource set to false lets the caller keep srcInputStream open for further reads.
     * FileOutputStream creates or truncates destFile, and destFile is always closed.
     */
    public static void copyStreamToFile(InputStream srcInputStream, long offset,
            long length, File destFile, boolean closeSource) throws IOException {
        FileOutputStream destOutputStream = null;

        try {
            destOutputStream = new FileOutputStream(destFile);
            copyStream(srcInputStream, offset, length, destOutputStream);
        } finally {
            if (srcInputStream != null && closeSource) {
                srcInputStream.close();
            }

            if (destOutputStream != null) {
                destOutputStream.close();
            }
        }
    }

    public static void copyStream(InputStream srcInputStream,
            OutputStream destOutputStream) throws IOException {
        copyStream(srcInputStream, 0, -1, destOutputStream);
    }

    /**
     * Skips offset bytes, then copies up to length bytes, or with length -1 until end of stream.
     * Each read is capped at the bytes still wanted. For example, length 250000 reads 102400,
     * 102400 and 45200; the next pass asks for 0 bytes, read returns 0, and the loop breaks.
     */
    public static void copyStream(InputStream srcInputStream, long offset,
            long length, OutputStream destOutputStream) throws IOException {
        byte buffer[] = new byte[BUFFER_SIZE];
        int bytesRead = 0;
        long bytesToRead = 0;
        boolean hasLength = (length != -1);

        // Skipping offset's amount of bytes
        srcInputStream.skip(offset);

        while (bytesRead != -1 || (hasLength && length > 0)) {
            bytesToRead = buffer.length;

            if (hasLength && bytesToRead > length) {
                bytesToRead = length;
            }

            // The cast is exact because bytesToRead never exceeds the buffer length.
            bytesRead = srcInputStream.read(buffer, 0, (int) bytesToRead);

            if (bytesRead > 0) {
                destOutputStream.write(buffer, 0, bytesRead);
            } else {
                // Nothing more was read; stop copying.
                break;
            }

            length -= bytesRead;
        }
    }

    /*
     * Move Functions WARNING: Keep the symlink checks!
     */
    public static boolean moveNoThrow(File src, File newPath) {
        try {
            move(src, newPath, true);
            return true;
        } catch (IOException e) {
            log.error("error moving " + src.getAbsolutePath() + " to "
                + newPath.getAbsolutePath());
        }
        return false;
    }

    /**
     * Throws an IOException if the move fails.
     */
    public static void move(File src, File newPath) throws IOException {
        move(src, newPath, false);
    }

    /**
     * The fast path is renameTo; only when that fails does it copy and delete. Directories are
     * moved child by child into newPath.
     */
    public static void move(File src, File newPath, boolean nothrow)
        throws IOException {
        if (src.renameTo(newPath)) {
            return;
        }

        if (NativeHelper.isSymlink(src.getPath())) {
            throw new IOException(i18n.tr(
                "Cannot complete move.  Symlinks cannot be moved."));
        } else if (src.isDirectory()) {
            newPath.mkdirs();

            File[] files = src.listFiles();

            if (files == null) {
                files = new File[0];
            }

            // Repeats passes until the source folder is empty. If a pass leaves as many entries as
            // before, nothing could be moved, and it throws instead of looping forever.
            while (files.length != 0) {
                int filesLength = files.length;

                for (File file : files) {
                    File destFile = new File(newPath, file.getName());

                    move(file, destFile);
                }

                files = src.listFiles();

                if (files == null) {
                    files = new File[0];
                }

                if (filesLength == files.length) {
                    throw new IOException(i18n.tr(
                        "Cannot complete move.  Please close all programs."));
                }
            }
        } else {
            // Plain files are copied here and then removed by the delete below.
            copyFile(src, newPath);
        }

        // With nothrow, a failed delete leaves the file in both places and raises no error.
        if (!delete(src) && !nothrow) {
            throw new IOException(i18n.tr(
                "Cannot complete move because {0} is currently open.  Please close all programs.",
                src.getName()));
        }
    }

    /**
     * Anything that is not a plain file, including directories and missing paths, gets the
     * extension "".
     */
    public static String getExtension(File file) {
        if (file.isFile()) {
            return getExtension(file.getName());
        } else {
            return "";
        }
    }

    /**
     * Returns the text after the last dot, lowercased with the English locale so the result does
     * not depend on the default locale. "Photo.JPG" gives "jpg", "archive.tar.gz" gives "gz", and
     * "README" or "name." gives "".
     */
    public static String getExtension(String filename) {
        int index;
        String extension;

        extension = "";
        index = filename.lastIndexOf(".");

        if (index != -1) {
            extension = filename.substring(index + 1);
            extension = extension.toLowerCase(Locale.ENGLISH);
        }

        return extension;
    }

    /**
     * Both conversions shift by timeDiff, which is computed again on each call.
     */
    public static long windowsTimeToUnixTime(long millis) {
        return millis - timeDiff();
    }

    public static long unixTimeToWindowsTime(long millis) {
        return millis + timeDiff();
    }

    /**
     * Number of milliseconds between Windows epoch and Unix epoch.
     */
    private static long timeDiff() {
        // Both calendars are cleared, so the time-of-day fields are zero, and both are set in UTC,
        // so the difference does not depend on the local zone.
        Calendar windowsEpoch = Calendar.getInstance();
        windowsEpoch.clear();
        windowsEpoch.setTimeZone(TimeZone.getTimeZone("UTC"));
        windowsEpoch.set(1601, 1, 1);

        Calendar unixEpoch = Calendar.getInstance();
        unixEpoch.clear();
        unixEpoch.setTimeZone(TimeZone.getTimeZone("UTC"));
        unixEpoch.set(1970, 1, 1);

        return unixEpoch.getTimeInMillis() - windowsEpoch.getTimeInMillis();
    }

    public static File getRoot(File file) {
        return getRoot(file, NativeHelper.getAllRoots());
    }

    /**
     * Picks the containing root with the longest path, so a nested mount point wins over its
     * parent. For example, with roots / and /Volumes/X, the file /Volumes/X/a maps to /Volumes/X.
     * With no match it returns the file's topmost ancestor.
     */
    private static File getRoot(File file, List<File> roots) {
        if (file == null) {
            return null;
        }

        File biggestMatch = null;
        int maxMatchSize = 0;

        for (File root : roots) {
            String path = root.getAbsolutePath();

            if (isChild(root, file) && path.length() > maxMatchSize) {
                maxMatchSize = path.length();
                biggestMatch = root;
            }
        }

        // No known root matched; fall back to the topmost parent.
        if (biggestMatch == null) {
            while (file.getParentFile() != null) {
                file = file.getParentFile();
            }

            biggestMatch = file;
        }

        return biggestMatch;
    }

    /**
     * Fetches the root list once, so both lookups use the same list.
     */
    public static boolean sameRoot(File f1, File f2) {
        List<File> roots = NativeHelper.getAllRoots();
        return getRoot(f1, roots).equals(getRoot(f2, roots));
    }

    /**
     * Returns null when the files are on different roots. It first lifts the deeper file to the
     * other's depth, then climbs both in step until their parents match, and returns that parent.
     * For example, /a/b/c (depth 3) and /a/d (depth 2): c is lifted to /a/b, both parents are /a,
     * and /a is returned. Two equal files give their parent.
     */
    public static File getCommonAncestor(File f1, File f2) {
        if (!sameRoot(f1, f2)) {
            return null;
        }

        int depth1 = fileDepth(f1);
        int depth2 = fileDepth(f2);

        if (depth1 > depth2) {
            do {
                f1 = f1.getParentFile();
            } while (fileDepth(f1) > depth2);
        } else if (depth2 > depth1) {
            do {
                f2 = f2.getParentFile();
            } while (fileDepth(f2) > depth1);
        }

        while (!f1.getParentFile().equals(f2.getParentFile())) {
            f1 = f1.getParentFile();
            f2 = f2.getParentFile();
        }

        return f1.getParentFile();
    }

    /**
     * Counts parent steps to the top: "/a/b" has depth 2, and "/" and null have depth 0.
     */
    public static int fileDepth(File f) {
        int level = 0;

        while (f != null && (f = f.getParentFile()) != null) {
            level++;
        }

        return level;
    }

    /**
     * On Windows, backslashes become forward slashes. Other platforms and null pass through
     * unchanged.
     */
    public static String getCleanPath(String path) {
        if (path != null && Platform.isWindows()) {
            path = path.replace('\\', '/');
        }
        return path;
    }

    /**
     * Extracts each entry under destination and returns false after logging any error. Entries
     * already written before the error stay on disk.
     */
    public static boolean unzip(File file, File destination) {
        ZipFile jar = null;
        BufferedInputStream input;
        boolean success = true;
        // Files need to be extracted to this
        destination.mkdirs();

        try {
            jar = new ZipFile(file);
            Enumeration<?> enumEntries = jar.entries();

            input = null;

            while (enumEntries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) enumEntries.nextElement();

                input = new BufferedInputStream(jar.getInputStream(entry));
                // The entry name may contain subfolders, so outfile can lie several levels below
                // destination.
                File outfile = new File(destination, entry.getName());

                // Skip entries that would be written outside the destination
                if (!outfile.getCanonicalPath().startsWith(
                        destination.getCanonicalPath() + File.separator)) {
                    input.close();
                    continue;
                }

                // A directory entry only creates folders, and its unused stream is closed.
                if (entry.isDirectory()) {
                    outfile.mkdirs();
                    input.close();
                    continue;
                }

                // Parent folders don't always get created
                outfile.getParentFile().mkdirs();

                // copyStreamToFile closes this entry's input stream once the copy is done.
                copyStreamToFile(input, 0, -1, outfile);
            }
        } catch (IOException e) {
            log.error("error reading zip file", e);
            success = false;
        } catch (Exception e) {
            success = false;
            log.error("Error reading zip file " + e);
        } finally {
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return success;
    }

    /**
     * Returns null when the file cannot be opened. Otherwise the stream overload reads and closes
     * it.
     */
    public static String computeDigest(File file) {
        try {
            return computeDigest(new FileInputStream(file));
        } catch (FileNotFoundException fnfe) {
            return null;
        }
    }

    /**
     * Reads the whole stream through MD5InputStream, which digests as it reads, and returns the
     * hex MD5. Any failure is logged and gives null. The stream is closed in every case.
     */
    public static String computeDigest(InputStream digestStream) {
        MD5InputStream mdInputStream = null;

        try {
            mdInputStream = new MD5InputStream(digestStream);
            byte[] buf = new byte[100 * 1024];

            while (mdInputStream.read(buf) != -1)
                ;

            return mdInputStream.getMD5().asHex();
        } catch (Exception e) {
            log.error("Failed to compute digest. ", e);
            return null;
        } finally {
            if (mdInputStream != null) {
                try {
                    mdInputStream.close();
                } catch (IOException e) {
                    // Very unlikely, anyway returning computed digest if
                    // any.
                }
            }
        }
    }

    /**
     * Strips invalid characters from the name. If nothing is left, as with a root whose getName is
     * "", it falls back to the absolute path with "/" turned into "_", and then to "Folder".
     */
    public static String getDisplayFileName(File file) {
        String filename = cleanFileName(file.getName());

        if (StringUtils.isEmpty(filename)) {
            filename = cleanFileName(StringUtils.replace(file.getAbsolutePath(), "/", "_"));
        }

        if (StringUtils.isEmpty(filename)) {
            filename = "Folder";
        }

        return filename;
    }

    /**
     * Deletes each character of RemoteFile's invalid set, because replaceChars with null deletes
     * the search characters. Spaces are first removed from that set, so they stay in the name.
     */
    private static String cleanFileName(String filename) {
        return StringUtils.replaceChars(filename,
            StringUtils.replace(RemoteFile.getInvalidCharsString(), " ", ""),
            null);
    }

    /**
     * Linux compares case-sensitively; every other platform ignores case.
     */
    public static int comparePaths(String path1, String path2) {
        if (Platform.isLinux()) {
            return path1.compareTo(path2);
        } else {
            return path1.compareToIgnoreCase(path2);
        }
    }

    /**
     * Comparator suitable for use with Collections.sort() that sorts paths
     * using the proper method for the OS.
     */
    public static final Comparator<String> pathComparator =
        new Comparator<String> () {
            public int compare(String path1, String path2) {
                return FileUtility.comparePaths(path1, path2);
            }
        };

    /**
     * A plain string-prefix test, so "/foo/barbaz" counts as under "/foo/bar". The case rule
     * matches comparePaths.
     */
    public static boolean pathIsDescendant(String child, String parent) {
        if (Platform.isLinux()) {
            return StringUtils.startsWith(child, parent);
        } else {
            return StringUtils.startsWithIgnoreCase(child, parent);
        }
    }

    /**
     * Accepts a name only when the whole name matches the regex, because matches is used rather
     * than find. The dir argument is ignored.
     */
    public static class RegexFilenameFilter implements FilenameFilter {
        private Pattern pattern;

        public RegexFilenameFilter(String regex) {
            pattern = Pattern.compile(regex);
        }

        public boolean accept(File dir, String name) {
            Matcher m = pattern.matcher(name);
            return m.matches();
        }
    }

    /**
     * Reads an int from the first line of a file.
     * @param file
     * @param defaultValue
     *      the value returned if there isn't a file or int stored.
     * @return int value from file. defaultValue on error.
     */
    public static int readIntFromFile(File file, int defaultValue) {
        if (!file.exists()) {
            return defaultValue;
        }

        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            try {
                line = reader.readLine();
            } finally {
                reader.close();
            }

            if (line == null) {
                return defaultValue;
            }

            // Surrounding spaces make parseInt fail, which yields defaultValue.
            return Integer.parseInt(line);
        } catch (IOException e) {
            // ignore
        } catch (NumberFormatException e) {
            // ignore
        }
        return defaultValue;
    }

    /**
     * Lists path components from root to leaf, for example /a/b gives ["/", "a", "b"]. A root's
     * getName is "", so its path is used instead.
     */
    public static List<String> splitFilename(File file) {
        List<String> results = new ArrayList<String>();

        while (null != file) {
            String gettingDesperate = file.getName();

            if (StringUtils.isEmpty(gettingDesperate)) {
                // Z:\ on windows
                gettingDesperate = file.getPath();
            }

            results.add(gettingDesperate);

            file = file.getParentFile();
        }

        Collections.reverse(results);
        return results;
    }

    /**
     * Rebuilds a File from the list splitFilename produces. A null or empty list gives null.
     */
    public static File joinFilename(List<String> filenameParts) {
        if (filenameParts == null || filenameParts.size() < 1) {
            return null;
        }

        File resultFile = new File(filenameParts.get(0));

        for (int i = 1; i < filenameParts.size(); ++i) {
            resultFile = new File(resultFile, filenameParts.get(i));
        }

        return resultFile;
    }
}
