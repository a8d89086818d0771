/*
 * Checks the batch file classes and FileUtil's helpers, using real files under JUnit's temporary
 * folder. One test pairs each file class with its static extension. It then builds each class from
 * a path with that extension, checking that the name drops folder and extension and that the icon
 * resource resolves. The other tests copy a folder tree, ask for a unique name beside an existing
 * file, copy a missing file, delete recursively, and run the string path helpers on edge cases.
 */
package com.lanrelin.sdklib.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.lanrelin.sdklib.ElcoMasterSDK;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** Batch file types (name, extension, icon) and FileUtil's path and copy helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BatchFilesTest {

    /**
     * The rule gives each test a fresh folder and removes it afterwards.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void batchFileTypesGiveNameExtensionAndIcon() {
        // The expected list is in the same order as the getExtension calls below, and FolderFile's
        // extension is empty.
        assertArrayEquals(new String[]{".el1", ".el2", ".el3", ".el4", ".el5", ".el6", ".el9", ".el11", ".el13", ".el14", ".el16", ".eln", ""},
                new String[]{ClimateBatchFile.getExtension(), ProfileBatchFile.getExtension(), DryFilmThicknessBatchFile.getExtension(),
                        MaterialThicknessBatchFile.getExtension(), AppearanceBatchFile.getExtension(), OtherBatchFile.getExtension(),
                        DryFilmThicknessScanningBatchFile.getExtension(), SurfaceCleanlinessBatchFile.getExtension(),
                        AdhesionBatchFile.getExtension(), MaterialVelocityBatchFile.getExtension(), ConductivityBatchFile.getExtension(),
                        NoteFile.getExtension(), FolderFile.getExtension()});
        BaseFile[] files = {new ClimateBatchFile("/gauge/Tank.el1"), new ProfileBatchFile("/gauge/Tank.el2"),
                new DryFilmThicknessBatchFile("/gauge/Tank.el3"), new MaterialThicknessBatchFile("/gauge/Tank.el4"),
                new AppearanceBatchFile("/gauge/Tank.el5"), new OtherBatchFile("/gauge/Tank.el6"),
                new DryFilmThicknessScanningBatchFile("/gauge/Tank.el9"), new SurfaceCleanlinessBatchFile("/gauge/Tank.el11"),
                new AdhesionBatchFile("/gauge/Tank.el13"), new MaterialVelocityBatchFile("/gauge/Tank.el14"),
                new ConductivityBatchFile("/gauge/Tank.el16"), new NoteFile("/gauge/Tank.eln")};
        Context context = RuntimeEnvironment.getApplication();
        for (BaseFile file : files) {
            assertEquals("Tank", file.getName());
            // getDrawable throws for an unknown resource id, so each icon id must name a real
            // drawable.
            assertNotNull(context.getDrawable(file.getIconId()));
        }
        // With no extension of its own, a folder keeps its whole name, dot and all.
        assertEquals("run.2024", new FolderFile("/gauge/run.2024").getName());
    }

    @Test
    public void copyUniqueNameAndDelete() throws Exception {
        ElcoMasterSDK.initialise(RuntimeEnvironment.getApplication());
        File source = mFolder.newFolder("Site", "Deck");
        Files.write(new File(source, "Run.el3").toPath(), new byte[]{1, 2, 3});
        File target = mFolder.newFolder("Backup");

        // The parent, Site, is copied as a folder into Backup, so the file lands at
        // Backup/Site/Deck/Run.el3.
        FileUtil.copyRecursive(source.getParentFile(), target.getPath());
        File copy = new File(target, "Site/Deck/Run.el3");
        assertArrayEquals(new byte[]{1, 2, 3}, FileUtil.getBytes(copy.getPath()));
        // Run.el3 already exists in the copy's folder, so the unique name numbers it "Run (2).el3"
        // beside it.
        assertEquals(new File(copy.getParent(), "Run (2).el3").getPath(), FileUtil.getUniqueFileName(copy.getPath()));
        // Copying a source that does not exist creates no target file.
        FileUtil.copyFile(new File(source, "Missing.el3").getPath(), new File(target, "Missing.el3").getPath());
        assertFalse(new File(target, "Missing.el3").exists());

        FileUtil.deleteRecursive(target);
        assertFalse(target.exists());
        // Deleting the copy leaves the source tree in place.
        assertTrue(source.exists());
    }

    @Test
    public void pathHelpers() {
        // Backslashes in the second part come out as forward slashes.
        assertEquals("root/dir/Run.el3", FileUtil.pathCombine("root", "dir\\Run.el3"));
        // From /a/b/c to /a/d/e the common root is /a, so the path goes two steps up (to /a/b,
        // then /a) and then down d/e.
        assertEquals("../../d/e", FileUtil.relativePathTo("/a/b/c", "/a/d/e"));
        // When the start is relative and the target absolute, the target comes back unchanged.
        assertEquals("/a/b", FileUtil.relativePathTo("x/y", "/a/b"));
        // The colon, slash and question mark are dropped, while spaces stay.
        assertEquals("Deck 12", FileUtil.cleanFileName("Deck: 1/2?"));
        assertEquals("Run.el3", FileUtil.getFilename("/gauge/Run.el3"));
        // A name that is only an extension is kept whole.
        assertEquals(".el3", FileUtil.getFilenameWithoutExtension(".el3"));
        // The dot in the folder name gauge.d does not count as an extension.
        assertEquals("", FileUtil.getExtension("/gauge.d/Run"));
    }
}
