/*
 * Starts the local-server fixture with a new temporary folder shared, then changes files on disk
 * and polls the database's cached tree until each change shows up. Every wait gives up after 20
 * seconds. The steps depend on one another: the change, rename and delete all act on the file the
 * first step creates.
 */
package com.elrador.folderwatcher;

import static com.elrador.TestSupport.await;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.local.server.LocalServerFixture;
import com.elrador.local.server.metadata.LocalServerMetadataService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Files changed under a shared (local-server) folder reach the file tree and the media index through the watcher. */
public class LocalServerFolderWatchTest {

    private static File folder;

    @BeforeClass
    public static void start() throws Exception {
        // A new temporary folder gives the watcher an empty share on each run; stop deletes it.
        folder = Files.createTempDirectory("Shared").toFile();
        LocalServerFixture.start(folder);
    }

    @AfterClass
    public static void stop() throws Exception {
        try {
            // The folder is deleted even when stopping the fixture throws.
            LocalServerFixture.stop();
        } finally {
            FileUtils.deleteDirectory(folder);
        }
    }

    @Test
    public void createdChangedRenamedAndDeletedFilesReachTheTree() throws Exception {
        // The tree row for the shared folder; null would mean sharing it failed.
        final LocalServerFile top = LocalServerFileService.getInstance().findTopDirectoryByFile(folder);
        assertNotNull(top);

        File pic = new File(folder, "new.jpg");
        writeJpeg(pic, 32);
        assertTrue("created file not in the tree", await(20000, () -> child(top, "new.jpg") != null));
        // Read once after the wait; the lambda below needs a variable it can capture.
        LocalServerFile added = child(top, "new.jpg");
        assertTrue("created file not in the index",
                await(20000, () -> LocalServerMetadataService.getInstance().getMetadata(added, false) != null));

        // A 400x400 image encodes to a different length than 32x32, so the size check can tell the
        // change was seen.
        writeJpeg(pic, 400);
        assertTrue("changed size not in the tree", await(20000, () -> {
            LocalServerFile f = child(top, "new.jpg");
            // pic.length() is read from disk on each poll, so it matches the latest write.
            return f != null && f.getSize() == pic.length();
        }));

        assertTrue(pic.renameTo(new File(folder, "renamed.jpg")));
        assertTrue("renamed file not in the tree", await(20000, () -> child(top, "renamed.jpg") != null));
        // A rename must both add the new name and drop the old one.
        assertTrue("old name still in the tree", await(20000, () -> child(top, "new.jpg") == null));

        assertTrue(new File(folder, "renamed.jpg").delete());
        assertTrue("deleted file still in the tree", await(20000, () -> child(top, "renamed.jpg") == null));
    }

    /** The child row as the database holds it (no refresh from disk). */
    private static LocalServerFile child(LocalServerFile dir, String name) {
        for (LocalServerFile f : LocalServerFileService.getInstance().getCachedChildren(dir)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    /** Writes in place (ImageIO.write(.., File) would delete the file first). */
    private static void writeJpeg(File file, int size) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Encoding into memory first lets Files.write replace the contents in one call.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Files.write(file.toPath(), jpeg.toByteArray());
    }
}
