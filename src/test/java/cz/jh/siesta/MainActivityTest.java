/*
 * Robolectric tests that drive MainActivity through installing its files, answering the storage
 * permission request and running a calculation. Before each test the install directories are
 * emptied, so every launch() starts as a first launch. Tests read results from the status text
 * view: run() types a path, clicks the button and polls the main looper until the status begins
 * with the expected prefix. answer() feeds a permission result back with the same request code the
 * activity uses. Installed files are compared byte for byte with the app assets of the same base
 * name.
 */
package cz.jh.siesta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** Runs MainActivity the way Robolectric, its host here, starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Files that must exist under the path plus "_files" after the methane input has been run.
     */
    private static final String[] RESULTS = {"0_NORMAL_EXIT", "BASIS_ENTHALPY",
            "BASIS_HARRIS_ENTHALPY", "CLOCK", "FORCE_STRESS", "MESSAGES", "NON_TRIMMED_KP_LIST",
            "PARALLEL_DIST"};
    /**
     * Input for a five-atom methane molecule; the test checks that the output echoes its label,
     * species and atom count, and that an exact copy lands in the "_files" folder.
     */
    private static final String INPUT = "SystemName Methane\nSystemLabel ch4\n"
            + "%block ChemicalSpeciesLabel\n 1 6 C\n 2 1 H\n%endblock ChemicalSpeciesLabel\n"
            + "%block AtomicCoordinatesAndAtomicSpecies\n 0 0 0 1\n 0.63 0.63 0.63 2\n"
            + " -0.63 -0.63 0.63 2\n -0.63 0.63 -0.63 2\n 0.63 -0.63 -0.63 2\n"
            + "%endblock AtomicCoordinatesAndAtomicSpecies\n";

    /**
     * The single permission the activity requests; used both to check the request and to answer
     * it.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * A fresh folder per test holds the input, so the .out file and "_files" folder made beside it
     * are removed with it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void clearStorage() throws IOException {
        // Left in place, an earlier test's README would make launch skip copying, as
        // laterLaunchCopiesNothingOnceReadmeIsInPlace shows.
        for (String dir : new String[]{"/mnt/sdcard/bs", "/mnt/sdcard/ps", "/mnt/sdcard/siesta",
                "/data/data/cz.jh.siesta"}) {
            if (new File(dir).exists()) {
                try (Stream<Path> paths = Files.walk(Path.of(dir))) {
                    // Reverse order puts children before their parents, so each directory is
                    // already empty when File.delete reaches it.
                    paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
        }
    }

    private static MainActivity launch() {
        // setup() drives create, start and resume, so the install work done at startup has run by
        // the time the activity is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.outputView)).getText().toString();
    }

    private static String run(MainActivity activity, String path, String expected)
            throws InterruptedException {
        ((EditText) activity.findViewById(R.id.localPathEdit)).setText(path);
        activity.findViewById(R.id.button).performClick();
        // The 30 second deadline bounds the wait; if the status never matches, the current text is
        // returned and the caller's assertion shows it.
        long end = System.currentTimeMillis() + 30000;
        Dialog dialog;
        // Polling continues while the prefix is missing or a dialog is still showing, so a status
        // set before the dialog closes does not end the wait.
        do {
            Thread.sleep(20);
            // Runs tasks posted to the main looper, which lets status updates posted by other
            // threads show up; the sleep gives those threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        } while ((!status(activity).startsWith(expected) || dialog != null && dialog.isShowing())
                && System.currentTimeMillis() < end);
        return status(activity);
    }

    /** Delivers the answer to the storage request, as the system does, and runs what it posts. */
    private static void answer(MainActivity activity, int result) {
        // Request code 1 matches the request checked in
        // firstLaunchInstallsEachFileThenAsksForStorage.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String writeInput() throws IOException {
        // The returned absolute path is what the activity extends with ".out" and "_files".
        File input = temp.newFile("ch4.fdf");
        Files.writeString(input.toPath(), INPUT);
        return input.getPath();
    }

    private static byte[] asset(String name) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void startShowsTheScreenWithABlankStatus() {
        MainActivity activity = launch();
        assertTrue(activity.findViewById(R.id.localPathEdit) instanceof EditText);
        assertEquals("Run", activity.button.getText().toString());
        assertEquals(" ", status(activity));
    }

    @Test
    public void firstLaunchInstallsEachFileThenAsksForStorage() throws IOException {
        MainActivity activity = launch();
        for (String file : new String[]{"bs/Al.fdf", "bs/PbTiO3", "ps/As.psf", "ps/Zr-gga.psf",
                "siesta/work/example", "siesta/LICENSE-SIESTA.txt", "siesta/README.pdf"}) {
            // Assets are stored flat, so "ps/Zr-gga.psf" is compared with asset "Zr-gga.psf".
            String name = file.substring(file.lastIndexOf('/') + 1);
            assertArrayEquals(file, asset(name), Files.readAllBytes(Path.of("/mnt/sdcard", file)));
        }
        // The binary comes from a differently named asset and goes to private app storage, not the
        // sdcard.
        assertArrayEquals(asset("siesta_armeabi-v7a"),
                Files.readAllBytes(Path.of("/data/data/cz.jh.siesta/siesta/siesta")));
        assertEquals("App prepared!", ShadowToast.getTextOfLatestToast());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);
    }

    @Test
    public void launchAfterAnUnfinishedBinaryCopyInstallsTheBinary() throws IOException {
        // An existing but empty binary directory must not be taken as a finished install.
        assertTrue(new File("/data/data/cz.jh.siesta/siesta").mkdirs());
        launch();
        assertArrayEquals(asset("siesta_armeabi-v7a"),
                Files.readAllBytes(Path.of("/data/data/cz.jh.siesta/siesta/siesta")));
    }

    @Test
    public void laterLaunchCopiesNothingOnceReadmeIsInPlace() {
        launch();
        // The deleted file stays missing after the second launch, showing that copying is skipped
        // on later launches.
        File removed = new File("/mnt/sdcard/ps/Ac.psf");
        assertTrue(removed.delete());
        launch();
        assertFalse(removed.exists());
    }

    @Test
    public void grantedStorageCopiesTheListAgain() throws IOException {
        MainActivity activity = launch();
        // Wipes what the first launch installed, so the granted answer has to copy everything
        // again.
        clearStorage();
        // Grants the permission in the shadow too, so any check the activity makes on it also
        // passes.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals("App prepared!", status(activity));
        assertTrue(new File("/mnt/sdcard/siesta/README.pdf").exists());
        assertTrue(new File("/mnt/sdcard/ps/Ac.psf").exists());
    }

    @Test
    public void deniedStorageSaysSoAndSchedulesTheExit() {
        MainActivity activity = launch();
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("No permission granted, installation failed! The app will be closed in 5 seconds.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("Cannot access the storage, exiting.", status(activity));
        // The next scheduled main-looper task is due 5000 ms from now, matching the five seconds
        // the toast announces.
        assertEquals(5000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
                - SystemClock.uptimeMillis());
    }

    @Test
    public void calculationRunsTheBinaryAndCollectsItsResults() throws Exception {
        MainActivity activity = launch();
        String path = writeInput();
        assertEquals("Your task has finished, please check your main output file " + path + ".out and other"
                + " files located in folder " + path + "_files/. You can continue with another calculation"
                + " or exit the app.", run(activity, path, "Your task"));
        String out = Files.readString(Path.of(path + ".out"));
        assertTrue(out, out.contains("SystemLabel: ch4") && out.contains("Species: C H")
                && out.contains("Atoms: 5"));
        assertEquals(INPUT, Files.readString(Path.of(path + "_files/Inputfile")));
        for (String result : RESULTS) {
            assertTrue(result, new File(path + "_files", result).isFile());
        }
        // The working copy made in the work directory does not remain after the run.
        assertFalse(new File("/mnt/sdcard/siesta/work/fdf_input").exists());
    }

    @Test
    public void emptyPathIsAnInputError() throws Exception {
        MainActivity activity = launch();
        // An empty path gives both an error status and a toast.
        assertEquals("Incorrect path - input file error.", run(activity, "", "Incorrect"));
        assertEquals("Input file does not exist!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void existingOutputFolderStopsTheRun() throws Exception {
        MainActivity activity = launch();
        String path = writeInput();
        // A pre-existing "_files" folder must stop the run before any ".out" file is written.
        assertTrue(new File(path + "_files").mkdir());
        assertEquals("Cannot write output - folder exists.", run(activity, path, "Cannot"));
        assertFalse(new File(path + ".out").exists());
    }
}
