/*
 * Installs bundled files and then runs a bundled native program on a path the user types. On
 * creation it copies a binary chosen by CPU ABI into the app's private storage and copies input,
 * data and document assets into folders under /mnt/sdcard. It then asks for write access to
 * external storage: a grant repeats the same copy sequence, and a refusal closes the app after
 * five seconds. A README.pdf written last under /mnt/sdcard/siesta marks the shared-storage copy
 * as done, so later launches skip those copies. A button press checks the input path, shows a
 * blocking progress dialog and, on a worker thread, copies the input into the work folder, runs
 * the binary, appends its standard output to <input>.out and moves result files into
 * <input>_files. All status text goes through output, which posts to the main thread on the shared
 * Handler.
 */
package cz.jh.siesta;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * The copy helpers run on the main thread from onCreate and onRequestPermissionsResult, and block
 * it until they finish. A calculation runs on an anonymous Thread that shares localPathEdit,
 * outputView and handler with this activity.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult. Any
     * other code falls through the switch there and is ignored.
     */
    private static final int MY_PERMISSION_REQUEST_STORAGE = 1;
    /**
     * Holds the input file path. Its text is read at click time, in openProgressDialog, on the
     * worker thread and in appendToOutputFile, so the .out file name and the _files folder name
     * both come from it.
     */
    private EditText localPathEdit;
    /**
     * Status line. It is written only through output, so updates that start on the worker thread
     * are applied on the main thread.
     */
    private TextView outputView;
    Button button;

    /**
     * This Handler is built while the activity is constructed on the main thread, so it is bound
     * to the main looper. Runnables posted through output from any thread therefore run where
     * views may be changed.
     */
    private Handler handler = new Handler();
    /**
     * A run starts only when the input file exists. The check on the output folder happens in
     * openProgressDialog.
     */
    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // File.exists is also true for a directory, so a folder path passes this check and
            // goes on to openProgressDialog.
            String path = localPathEdit.getText().toString();
            if (new File(path).exists()) {
                openProgressDialog();
            } else {
                output("Incorrect path - input file error.");
                Toast.makeText(MainActivity.this, "Input file does not exist!", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        outputView = findViewById(R.id.outputView);
        localPathEdit = findViewById(R.id.localPathEdit);
        button = findViewById(R.id.button);
        // The listener is set before the copies below. The button can't be pressed until onCreate
        // returns, which happens only after every copy has run on the main thread.
        button.setOnClickListener(onButtonClick);
        // The binary has its own completion check on the internal file and ignores the README.pdf
        // marker. It is therefore retried separately from the shared-storage files.
        copyAsset("siesta");
        // Every call from here to the end of the list writes under /mnt/sdcard. On a first launch
        // without storage permission these writes can fail. Each failure is caught and printed
        // inside the copy method, and onRequestPermissionsResult runs the whole sequence again
        // once access is granted.
        copyAssetToBs("Al.fdf");
        copyAssetToBs("Au.fdf");
        copyAssetToBs("BaTiO3.fdf");
        copyAssetToBs("BiMnO3.fdf");
        copyAssetToBs("C.fdf");
        copyAssetToBs("Ca.fdf");
        copyAssetToBs("Cl.fdf");
        copyAssetToBs("Cu.fdf");
        copyAssetToBs("H.fdf");
        copyAssetToBs("KNbO3.fdf");
        copyAssetToBs("La.fdf");
        copyAssetToBs("LaAlO3.fdf");
        copyAssetToBs("LiNbO3.fdf");
        copyAssetToBs("Mg.fdf");
        copyAssetToBs("Na.fdf");
        copyAssetToBs("PbTiO3");
        copyAssetToBs("Pt.fdf");
        copyAssetToBs("Ru.fdf");
        copyAssetToBs("SiO2.fdf");
        copyAssetToBs("SnTiO3.fdf");
        copyAssetToBs("Sr.fdf");
        copyAssetToBs("TeO2.fdf");
        copyAssetToBs("Ti.fdf");
        copyAssetToBs("ZrO2.fdf");
        // The .psf assets go to /mnt/sdcard/ps. If a listed name has no matching asset,
        // assetManager.open throws; the exception is caught inside the method and the next call
        // still runs.
        copyAssetToPs("Ac.psf");
        copyAssetToPs("Ag.psf");
        copyAssetToPs("Ag-gga.psf");
        copyAssetToPs("Al.psf");
        copyAssetToPs("Al-gga.psf");
        copyAssetToPs("Ar.psf");
        copyAssetToPs("Ar-gga.psf");
        copyAssetToPs("As.psf");
        copyAssetToPs("As.psf");
        copyAssetToPs("As-gga.psf");
        copyAssetToPs("At.psf");
        copyAssetToPs("At-gga.psf");
        copyAssetToPs("Au.psf");
        copyAssetToPs("Au-gga.psf");
        copyAssetToPs("B.psf");
        copyAssetToPs("B-gga.psf");
        copyAssetToPs("Ba.psf");
        copyAssetToPs("Be.psf");
        copyAssetToPs("Be-gga.psf");
        copyAssetToPs("Bi.psf");
        copyAssetToPs("Bi-gga.psf");
        copyAssetToPs("Br.psf");
        copyAssetToPs("C.psf");
        copyAssetToPs("C-gga.psf");
        copyAssetToPs("Ca.psf");
        copyAssetToPs("Ca-gga.psf");
        copyAssetToPs("Cd.psf");
        copyAssetToPs("Cd-gga.psf");
        copyAssetToPs("Ce.psf");
        copyAssetToPs("Cl.psf");
        copyAssetToPs("Cl-gga.psf");
        copyAssetToPs("Co.psf");
        copyAssetToPs("Co-gga.psf");
        copyAssetToPs("Cr.psf");
        copyAssetToPs("Cr-gga.psf");
        copyAssetToPs("Cs.psf");
        copyAssetToPs("Cu.psf");
        copyAssetToPs("Cu-gga.psf");
        copyAssetToPs("Er.psf");
        copyAssetToPs("Er-gga.psf");
        copyAssetToPs("F.psf");
        copyAssetToPs("F-gga.psf");
        copyAssetToPs("Fe.psf");
        copyAssetToPs("Fe-gga.psf");
        copyAssetToPs("Fr.psf");
        copyAssetToPs("Ga.psf");
        copyAssetToPs("Ga-gga.psf");
        copyAssetToPs("Ga-3d.psf");
        copyAssetToPs("Ga-gga-3d.psf");
        copyAssetToPs("Gd.psf");
        copyAssetToPs("Gd-gga.psf");
        copyAssetToPs("Ge.psf");
        copyAssetToPs("Ge-gga.psf");
        copyAssetToPs("H.psf");
        copyAssetToPs("H-gga.psf");
        copyAssetToPs("He.psf");
        copyAssetToPs("He-gga.psf");
        copyAssetToPs("Hf.psf");
        copyAssetToPs("Hf-gga.psf");
        copyAssetToPs("Hg.psf");
        copyAssetToPs("I.psf");
        copyAssetToPs("I-gga.psf");
        copyAssetToPs("In.psf");
        copyAssetToPs("In-4d.psf");
        copyAssetToPs("Ir.psf");
        copyAssetToPs("Ir-gga.psf");
        copyAssetToPs("K.psf");
        copyAssetToPs("K-gga.psf");
        copyAssetToPs("Kr.psf");
        copyAssetToPs("Li.psf");
        copyAssetToPs("Li-gga.psf");
        copyAssetToPs("Lu.psf");
        copyAssetToPs("Lu-gga.psf");
        copyAssetToPs("Mg.psf");
        copyAssetToPs("Mg-gga.psf");

        copyAssetToPs("Mn.psf");
        copyAssetToPs("Mn-gga.psf");
        copyAssetToPs("Mo.psf");
        copyAssetToPs("Mo-gga.psf");

        copyAssetToPs("N.psf");
        copyAssetToPs("N-gga.psf");
        copyAssetToPs("Na.psf");
        copyAssetToPs("Na-gga.psf");
        copyAssetToPs("Nb.psf");
        copyAssetToPs("Nb-gga.psf");
        copyAssetToPs("Nd.psf");
        copyAssetToPs("Nd-gga.psf");
        copyAssetToPs("Ne.psf");
        copyAssetToPs("Ne-gga.psf");
        copyAssetToPs("Ni.psf");
        copyAssetToPs("Ni-gga.psf");
        copyAssetToPs("O.psf");
        copyAssetToPs("O-gga.psf");
        copyAssetToPs("Os.psf");
        copyAssetToPs("Os-gga.psf");
        copyAssetToPs("P.psf");
        copyAssetToPs("P-gga.psf");
        copyAssetToPs("Pb.psf");
        copyAssetToPs("Pb-gga.psf");
        copyAssetToPs("Pd.psf");
        copyAssetToPs("Pd-gga.psf");
        copyAssetToPs("Pm.psf");
        copyAssetToPs("Pm-gga.psf");
        copyAssetToPs("Po.psf");
        copyAssetToPs("Po-gga.psf");
        copyAssetToPs("Pt.psf");
        copyAssetToPs("Pt-gga.psf");
        copyAssetToPs("Ra.psf");
        copyAssetToPs("Ra-gga.psf");
        copyAssetToPs("Re.psf");
        copyAssetToPs("Re-gga.psf");
        copyAssetToPs("Rh.psf");
        copyAssetToPs("Rh-gga.psf");
        copyAssetToPs("Rn.psf");
        copyAssetToPs("Ru.psf");
        copyAssetToPs("Ru-gga.psf");
        copyAssetToPs("S.psf");
        copyAssetToPs("S-gga.psf");
        copyAssetToPs("Sb.psf");
        copyAssetToPs("Sc.psf");
        copyAssetToPs("Sc-gga.psf");
        copyAssetToPs("Se.psf");
        copyAssetToPs("Se-gga.psf");
        copyAssetToPs("Si.psf");
        copyAssetToPs("Si-gga.psf");
        copyAssetToPs("Sm.psf");
        copyAssetToPs("Sm-gga.psf");
        copyAssetToPs("Sn.psf");
        copyAssetToPs("Sn-gga.psf");
        copyAssetToPs("Sr.psf");
        copyAssetToPs("Sr-gga.psf");
        copyAssetToPs("Ta-gga.psf");
        copyAssetToPs("Tc.psf");
        copyAssetToPs("Tc-gga.psf");
        copyAssetToPs("Te.psf");
        copyAssetToPs("Te-gga.psf");
        copyAssetToPs("Ti.psf");
        copyAssetToPs("Ti-gga.psf");
        copyAssetToPs("Tl.psf");
        copyAssetToPs("Tl-gga.psf");
        copyAssetToPs("Tm.psf");
        copyAssetToPs("V.psf");
        copyAssetToPs("V-gga.psf");
        copyAssetToPs("W.psf");
        copyAssetToPs("Xe.psf");
        copyAssetToPs("Xe-gga.psf");
        copyAssetToPs("Y.psf");
        copyAssetToPs("Y-gga.psf");
        copyAssetToPs("Yb.psf");
        copyAssetToPs("Zn.psf");
        copyAssetToPs("Zn-gga.psf");
        copyAssetToPs("Zr-gga.psf");
        // copyAssetToWork creates /mnt/sdcard/siesta/work. A run later copies its input into this
        // folder and moves its results out of it.
        copyAssetToWork("example");
        // Documents and licence texts go straight into /mnt/sdcard/siesta, the same folder where
        // README.pdf is written last.
        copyAssetToSiesta("siesta.pdf");
        copyAssetToSiesta("tbtrans.pdf");
        copyAssetToSiesta("TranSiestaUpdate.pdf");
        copyAssetToSiesta("LICENSE-ADVANCED_INSTALLER.txt");
        copyAssetToSiesta("LICENSE-LAPACK.txt");
        copyAssetToSiesta("LICENSE-LIBSDL.txt");
        copyAssetToSiesta("LICENSE-MINGW.txt");
        copyAssetToSiesta("LICENSE-SIESTA.txt");
        copyAssetToSiesta("LICENSE-X11-BASIC.txt");
        copyAssetToSiesta("LICENSING_TERMS-BLAS.txt");
        copyAssetToSiesta("LICENSING_TERMS-LAPACK.txt");
        copyAssetToSiesta("LICENSING_TERMS-LIBSDL.txt");
        copyAssetToSiesta("LICENSING_TERMS-SIESTA.txt");
        copyAssetToSiesta("LICENSING_TERMS-X11-BASIC.txt");
        // README.pdf must stay the last copy. Its presence makes every copyAssetToBs to
        // copyLastAssetToSiesta call return early, so moving it up would leave every file listed
        // after it uncopied, on this run and on later ones.
        copyLastAssetToSiesta("README.pdf");


	/* The next few lines check for storage access on device */

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Both branches make the same one-permission request with
                // MY_PERMISSION_REQUEST_STORAGE. The answer arrives later in
                // onRequestPermissionsResult, after onCreate has returned.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSION_REQUEST_STORAGE);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSION_REQUEST_STORAGE);
            }

        }

    }

    /**
     * Copies the asset whose name is filename, an underscore and Build.CPU_ABI into
     * /data/data/cz.jh.siesta/siesta under the plain filename. For filename "siesta" the result is
     * /data/data/cz.jh.siesta/siesta/siesta, the path the worker thread chmods and runs.
     */
    private void copyAsset(String filename) {
	/* This method will copy third-party utility binary to internal storage
	This is done because the binary cannot be run from the assets folder (read-only) */

        File dir = new File("/data/data/cz.jh.siesta/siesta");
        InputStream in = null;
        OutputStream out = null;

        // The check is on the binary inside the directory. It gets that name only once it is
        // written whole, so a copy that failed or was cut short is made again on the next call.
        if (new File(dir, filename).exists()) {
            return;
        }
        // mkdirs also creates missing parents. Its result is not checked, so a failure here shows
        // up as an IOException from the FileOutputStream below, which the catch prints.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        AssetManager assetManager = getAssets();
        try {
            in = assetManager.open(filename + "_" + Build.CPU_ABI);
            File binary = new File("/data/data/cz.jh.siesta/siesta", filename);
            File part = new File(dir, filename + ".part");
            out = new FileOutputStream(part);
            // out is closed before the rename so every byte is in the .part file first. The second
            // close in finally has no effect on a FileOutputStream that is already closed.
            copyFile(in, out);
            out.close();
            part.renameTo(binary);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies one asset byte for byte into /mnt/sdcard/bs under the same name, creating the folder
     * if needed. FileOutputStream truncates an existing target, so a rerun before the marker
     * exists overwrites the earlier copy instead of appending to it. Errors are printed and
     * swallowed, so callers never learn whether the file arrived.
     */
    private void copyAssetToBs(String filename) {

        // README.pdf under /mnt/sdcard/siesta is the completion marker for every shared-storage
        // copy. copyLastAssetToSiesta writes it last, so once it exists this method,
        // copyAssetToPs, copyAssetToWork, copyAssetToSiesta and copyLastAssetToSiesta all return
        // without copying anything.
        File marker = new File("/mnt/sdcard/siesta/README.pdf");
        File dir = new File("/mnt/sdcard/bs");
        InputStream inb = null;
        FileOutputStream outb = null;

        if (marker.exists()) {
            return;
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        AssetManager assetManager = getAssets();

        try {
            // The asset is opened before the target file is created. A missing asset therefore
            // leaves no empty file behind in /mnt/sdcard/bs.
            inb = assetManager.open(filename);
            File target = new File("/mnt/sdcard/bs", filename);
            outb = new FileOutputStream(target);
            copyFile(inb, outb);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inb != null) {
                try {
                    inb.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outb != null) {
                try {
                    outb.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same steps as copyAssetToBs, with /mnt/sdcard/ps as the target folder. The shared README.pdf
     * check makes it do nothing after a completed install.
     */
    private void copyAssetToPs(String filename) {


        File marker = new File("/mnt/sdcard/siesta/README.pdf");
        File dir = new File("/mnt/sdcard/ps");
        InputStream inb = null;
        FileOutputStream outb = null;

        if (marker.exists()) {
            return;
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        AssetManager assetManager = getAssets();

        try {
            inb = assetManager.open(filename);
            File target = new File("/mnt/sdcard/ps", filename);
            outb = new FileOutputStream(target);
            copyFile(inb, outb);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inb != null) {
                try {
                    inb.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outb != null) {
                try {
                    outb.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same steps, with /mnt/sdcard/siesta/work as the target folder. mkdirs here also creates
     * /mnt/sdcard/siesta, so the later copyAssetToSiesta calls find that folder already present.
     */
    private void copyAssetToWork(String filename) {


        File marker = new File("/mnt/sdcard/siesta/README.pdf");
        File dir = new File("/mnt/sdcard/siesta/work");
        InputStream inb = null;
        FileOutputStream outb = null;

        if (marker.exists()) {
            return;
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        AssetManager assetManager = getAssets();

        try {
            inb = assetManager.open(filename);
            File target = new File("/mnt/sdcard/siesta/work", filename);
            outb = new FileOutputStream(target);
            copyFile(inb, outb);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inb != null) {
                try {
                    inb.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outb != null) {
                try {
                    outb.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same steps into /mnt/sdcard/siesta itself, the folder that also holds the README.pdf marker.
     */
    private void copyAssetToSiesta(String filename) {


        File marker = new File("/mnt/sdcard/siesta/README.pdf");
        File dir = new File("/mnt/sdcard/siesta/");
        InputStream inb = null;
        FileOutputStream outb = null;

        if (marker.exists()) {
            return;
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        AssetManager assetManager = getAssets();

        try {
            inb = assetManager.open(filename);
            File target = new File("/mnt/sdcard/siesta/", filename);
            outb = new FileOutputStream(target);
            copyFile(inb, outb);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inb != null) {
                try {
                    inb.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outb != null) {
                try {
                    outb.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies one asset the same way as copyAssetToSiesta, and because README.pdf is the completion
     * marker, this must be the last copy made.
     */
    private void copyLastAssetToSiesta(String filename) {


        File marker = new File("/mnt/sdcard/siesta/README.pdf");
        File dir = new File("/mnt/sdcard/siesta/");
        InputStream inb = null;
        FileOutputStream outb = null;

        if (marker.exists()) {
            return;
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        AssetManager assetManager = getAssets();

        try {
            inb = assetManager.open(filename);
            File target = new File("/mnt/sdcard/siesta/", filename);
            outb = new FileOutputStream(target);
            copyFile(inb, outb);
            // The toasts run only when open and copyFile both succeed. If open throws, README.pdf
            // is not created, and the whole shared-storage sequence runs again on the next launch.
            Toast.makeText(MainActivity.this, "Installing, please wait...", Toast.LENGTH_SHORT).show();
            Toast.makeText(MainActivity.this, "App prepared!", Toast.LENGTH_SHORT).show();


        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inb != null) {
                try {
                    inb.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outb != null) {
                try {
                    outb.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Moves bytes from in to out in 1024-byte chunks until read returns -1. It neither flushes nor
     * closes either stream; the caller does that. Each write uses the count actually read, so a
     * 2500-byte asset is written as 1024 + 1024 + 452 bytes and a short read never copies old
     * buffer contents.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only the storage request code is handled. The return at the end of its case leaves the
        // method.
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The permission is checked again before copying. When it holds, the same
                    // sequence as in onCreate runs. Each copy method's completion check skips work
                    // that onCreate already finished: the binary if it exists, and every
                    // shared-storage file if README.pdf exists.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    {

                       copyAsset("siesta");
                        copyAssetToBs("Al.fdf");
                        copyAssetToBs("Au.fdf");
                        copyAssetToBs("BaTiO3.fdf");
                        copyAssetToBs("BiMnO3.fdf");
                        copyAssetToBs("C.fdf");
                        copyAssetToBs("Ca.fdf");
                        copyAssetToBs("Cl.fdf");
                        copyAssetToBs("Cu.fdf");
                        copyAssetToBs("H.fdf");
                        copyAssetToBs("KNbO3.fdf");
                        copyAssetToBs("La.fdf");
                        copyAssetToBs("LaAlO3.fdf");
                        copyAssetToBs("LiNbO3.fdf");
                        copyAssetToBs("Mg.fdf");
                        copyAssetToBs("Na.fdf");
                        copyAssetToBs("PbTiO3");
                        copyAssetToBs("Pt.fdf");
                        copyAssetToBs("Ru.fdf");
                        copyAssetToBs("SiO2.fdf");
                        copyAssetToBs("SnTiO3.fdf");
                        copyAssetToBs("Sr.fdf");
                        copyAssetToBs("TeO2.fdf");
                        copyAssetToBs("Ti.fdf");
                        copyAssetToBs("ZrO2.fdf");
                        copyAssetToPs("Ac.psf");
                        copyAssetToPs("Ag.psf");
                        copyAssetToPs("Ag-gga.psf");
                        copyAssetToPs("Al.psf");
                        copyAssetToPs("Al-gga.psf");
                        copyAssetToPs("Ar.psf");
                        copyAssetToPs("Ar-gga.psf");
                        copyAssetToPs("As.psf");
                        copyAssetToPs("As.psf");
                        copyAssetToPs("As-gga.psf");
                        copyAssetToPs("At.psf");
                        copyAssetToPs("At-gga.psf");
                        copyAssetToPs("Au.psf");
                        copyAssetToPs("Au-gga.psf");
                        copyAssetToPs("B.psf");
                        copyAssetToPs("B-gga.psf");
                        copyAssetToPs("Ba.psf");
                        copyAssetToPs("Be.psf");
                        copyAssetToPs("Be-gga.psf");
                        copyAssetToPs("Bi.psf");
                        copyAssetToPs("Bi-gga.psf");
                        copyAssetToPs("Br.psf");
                        copyAssetToPs("C.psf");
                        copyAssetToPs("C-gga.psf");
                        copyAssetToPs("Ca.psf");
                        copyAssetToPs("Ca-gga.psf");
                        copyAssetToPs("Cd.psf");
                        copyAssetToPs("Cd-gga.psf");
                        copyAssetToPs("Ce.psf");
                        copyAssetToPs("Cl.psf");
                        copyAssetToPs("Cl-gga.psf");
                        copyAssetToPs("Co.psf");
                        copyAssetToPs("Co-gga.psf");
                        copyAssetToPs("Cr.psf");
                        copyAssetToPs("Cr-gga.psf");
                        copyAssetToPs("Cs.psf");
                        copyAssetToPs("Cu.psf");
                        copyAssetToPs("Cu-gga.psf");
                        copyAssetToPs("Er.psf");
                        copyAssetToPs("Er-gga.psf");
                        copyAssetToPs("F.psf");
                        copyAssetToPs("F-gga.psf");
                        copyAssetToPs("Fe.psf");
                        copyAssetToPs("Fe-gga.psf");
                        copyAssetToPs("Fr.psf");
                        copyAssetToPs("Ga.psf");
                        copyAssetToPs("Ga-gga.psf");
                        copyAssetToPs("Ga-3d.psf");
                        copyAssetToPs("Ga-gga-3d.psf");
                        copyAssetToPs("Gd.psf");
                        copyAssetToPs("Gd-gga.psf");
                        copyAssetToPs("Ge.psf");
                        copyAssetToPs("Ge-gga.psf");
                        copyAssetToPs("H.psf");
                        copyAssetToPs("H-gga.psf");
                        copyAssetToPs("He.psf");
                        copyAssetToPs("He-gga.psf");
                        copyAssetToPs("Hf.psf");
                        copyAssetToPs("Hf-gga.psf");
                        copyAssetToPs("Hg.psf");
                        copyAssetToPs("I.psf");
                        copyAssetToPs("I-gga.psf");
                        copyAssetToPs("In.psf");
                        copyAssetToPs("In-4d.psf");
                        copyAssetToPs("Ir.psf");
                        copyAssetToPs("Ir-gga.psf");
                        copyAssetToPs("K.psf");
                        copyAssetToPs("K-gga.psf");
                        copyAssetToPs("Kr.psf");
                        copyAssetToPs("Li.psf");
                        copyAssetToPs("Li-gga.psf");
                        copyAssetToPs("Lu.psf");
                        copyAssetToPs("Lu-gga.psf");
                        copyAssetToPs("Mg.psf");
                        copyAssetToPs("Mg-gga.psf");

                        copyAssetToPs("Mn.psf");
                        copyAssetToPs("Mn-gga.psf");
                        copyAssetToPs("Mo.psf");
                        copyAssetToPs("Mo-gga.psf");

                        copyAssetToPs("N.psf");
                        copyAssetToPs("N-gga.psf");
                        copyAssetToPs("Na.psf");
                        copyAssetToPs("Na-gga.psf");
                        copyAssetToPs("Nb.psf");
                        copyAssetToPs("Nb-gga.psf");
                        copyAssetToPs("Nd.psf");
                        copyAssetToPs("Nd-gga.psf");
                        copyAssetToPs("Ne.psf");
                        copyAssetToPs("Ne-gga.psf");
                        copyAssetToPs("Ni.psf");
                        copyAssetToPs("Ni-gga.psf");
                        copyAssetToPs("O.psf");
                        copyAssetToPs("O-gga.psf");
                        copyAssetToPs("Os.psf");
                        copyAssetToPs("Os-gga.psf");
                        copyAssetToPs("P.psf");
                        copyAssetToPs("P-gga.psf");
                        copyAssetToPs("Pb.psf");
                        copyAssetToPs("Pb-gga.psf");
                        copyAssetToPs("Pd.psf");
                        copyAssetToPs("Pd-gga.psf");
                        copyAssetToPs("Pm.psf");
                        copyAssetToPs("Pm-gga.psf");
                        copyAssetToPs("Po.psf");
                        copyAssetToPs("Po-gga.psf");
                        copyAssetToPs("Pt.psf");
                        copyAssetToPs("Pt-gga.psf");
                        copyAssetToPs("Ra.psf");
                        copyAssetToPs("Ra-gga.psf");
                        copyAssetToPs("Re.psf");
                        copyAssetToPs("Re-gga.psf");
                        copyAssetToPs("Rh.psf");
                        copyAssetToPs("Rh-gga.psf");
                        copyAssetToPs("Rn.psf");
                        copyAssetToPs("Ru.psf");
                        copyAssetToPs("Ru-gga.psf");
                        copyAssetToPs("S.psf");
                        copyAssetToPs("S-gga.psf");
                        copyAssetToPs("Sb.psf");
                        copyAssetToPs("Sc.psf");
                        copyAssetToPs("Sc-gga.psf");
                        copyAssetToPs("Se.psf");
                        copyAssetToPs("Se-gga.psf");
                        copyAssetToPs("Si.psf");
                        copyAssetToPs("Si-gga.psf");
                        copyAssetToPs("Sm.psf");
                        copyAssetToPs("Sm-gga.psf");
                        copyAssetToPs("Sn.psf");
                        copyAssetToPs("Sn-gga.psf");
                        copyAssetToPs("Sr.psf");
                        copyAssetToPs("Sr-gga.psf");
                        copyAssetToPs("Ta-gga.psf");
                        copyAssetToPs("Tc.psf");
                        copyAssetToPs("Tc-gga.psf");
                        copyAssetToPs("Te.psf");
                        copyAssetToPs("Te-gga.psf");
                        copyAssetToPs("Ti.psf");
                        copyAssetToPs("Ti-gga.psf");
                        copyAssetToPs("Tl.psf");
                        copyAssetToPs("Tl-gga.psf");
                        copyAssetToPs("Tm.psf");
                        copyAssetToPs("V.psf");
                        copyAssetToPs("V-gga.psf");
                        copyAssetToPs("W.psf");
                        copyAssetToPs("Xe.psf");
                        copyAssetToPs("Xe-gga.psf");
                        copyAssetToPs("Y.psf");
                        copyAssetToPs("Y-gga.psf");
                        copyAssetToPs("Yb.psf");
                        copyAssetToPs("Zn.psf");
                        copyAssetToPs("Zn-gga.psf");
                        copyAssetToPs("Zr-gga.psf");
                        copyAssetToWork("example");
                        copyAssetToSiesta("siesta.pdf");
                        copyAssetToSiesta("tbtrans.pdf");
                        copyAssetToSiesta("TranSiestaUpdate.pdf");
                        copyAssetToSiesta("LICENSE-ADVANCED_INSTALLER.txt");
                        copyAssetToSiesta("LICENSE-LAPACK.txt");
                        copyAssetToSiesta("LICENSE-LIBSDL.txt");
                        copyAssetToSiesta("LICENSE-MINGW.txt");
                        copyAssetToSiesta("LICENSE-SIESTA.txt");
                        copyAssetToSiesta("LICENSE-X11-BASIC.txt");
                        copyAssetToSiesta("LICENSING_TERMS-BLAS.txt");
                        copyAssetToSiesta("LICENSING_TERMS-LAPACK.txt");
                        copyAssetToSiesta("LICENSING_TERMS-LIBSDL.txt");
                        copyAssetToSiesta("LICENSING_TERMS-SIESTA.txt");
                        copyAssetToSiesta("LICENSING_TERMS-X11-BASIC.txt");
                        copyLastAssetToSiesta("README.pdf");

                        // Shown after the sequence whether or not each single copy succeeded,
                        // because the copy methods report nothing back to the caller.
                        output("App prepared!"); // preparation of resources finished
                    }
                } else {
                    // Reached on a refusal and also on a cancelled request, where grantResults is
                    // empty. System.exit runs 5000 ms later, posted on a Handler created here on
                    // the main thread, so the toast and the status text can appear before the
                    // process ends.
                    Toast.makeText(MainActivity.this, "No permission granted, installation failed! The app will be closed in 5 seconds.", Toast.LENGTH_SHORT).show();
                    output("Cannot access the storage, exiting.");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            System.exit(0);
                        }}, 5000);
                }
                return;
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Writes a single space to clear the status line each time the activity becomes visible.
        // It goes through the same Handler path as every other status update.
        output(" ");
    }

    private void openProgressDialog() {
        // The four-argument show makes the dialog indeterminate and not cancelable. The screen
        // stays blocked until d.dismiss runs, either in the folder-exists branch below or in the
        // worker's onFinish.
        final ProgressDialog d = ProgressDialog.show(this, "Please wait...", "Calculation is running...", true);
        final String path = localPathEdit.getText().toString();
        // Results go to a sibling folder named after the input plus _files. For /mnt/sdcard/a.fdf
        // that folder is /mnt/sdcard/a.fdf_files, and the text output goes to
        // /mnt/sdcard/a.fdf.out. If the folder already exists, the calculation stops before
        // anything is copied or run.
        if (new File(path + "_files").exists()) {
            output("Cannot write output - folder exists.");
            Toast.makeText(this, "The output folder " + path+"_files" + " already exists, calculation stopped.", Toast.LENGTH_SHORT
            ).show();
            d.dismiss();
        } else {

            // All process work runs on this thread, so the main thread stays free while the binary
            // runs. Inside run, the calls to exec, output, appendToOutputFile and onFinish resolve
            // to this anonymous class's own methods, which shadow the activity's methods of the
            // same names.
            new Thread() {
                public void run() {
                    try { // copying input and output files, running siesta
                        String path = localPathEdit.getText().toString();
                        // Runtime.exec with one string splits it on whitespace, which works for
                        // this fixed path. The mode change is needed because copyAsset writes the
                        // binary with a plain FileOutputStream, which does not set execute
                        // permission.
                        exec("chmod 755 /data/data/cz.jh.siesta/siesta/siesta");
                        // The array form passes the user path as one argument, so spaces in it
                        // survive, and -- keeps a path starting with - from being read as an
                        // option. The input always lands under the fixed name fdf_input in the
                        // work directory that copyAssetToWork fills.
                        exec(new String[]{"cp", "--", path, "/mnt/sdcard/siesta/work/fdf_input"});
                        exec(new String[]{"mkdir", "--", path + "_files"});
                        try {
                            // Only the program's standard output is captured and appended to
                            // <input>.out. exec wraps its own IOException in a RuntimeException,
                            // so the IOException caught below can only come from
                            // appendToOutputFile.
                            String output = exec("/data/data/cz.jh.siesta/siesta/siesta");
                            appendToOutputFile(output);
                        } catch (IOException e) {
                            // The exception is rethrown so the outer catch ends the run. The mv
                            // steps and the finishing message are then skipped, and only the
                            // failure message and onFinish follow.
                            throw new RuntimeException(e);
                        }
                        // Each mv runs regardless of how the earlier ones went. exec ignores the
                        // exit status, so if the program did not produce a file, that mv fails
                        // silently and the sequence continues. fdf_input is renamed to Inputfile
                        // inside the folder, while the other files keep their names.
                        exec(new String[]{"mv", "--", "/mnt/sdcard/siesta/work/fdf_input", path + "_files/Inputfile"});
                        exec(new String[]{"mv", "--", "/mnt/sdcard/siesta/work/0_NORMAL_EXIT", path + "_files"});
                        exec(new String[]{"mv", "--", "/mnt/sdcard/siesta/work/BASIS_ENTHALPY", path + "_files"});
                        exec(new String[]{"mv", "--", "/mnt/sdcard/siesta/work/BASIS_HARRIS_ENTHALPY", path + "_files"});
                        exec(new String[]{"mv", "--", "/mnt/sdcard/siesta/work/CLOCK", path + "_files"});
                        exec(new String[]{"mv", "--", "/mnt/sdcard/siesta/work/FORCE_STRESS", path + "_files"});
                        exec(new String[]{"mv", "--", "/mnt/sdcard/siesta/work/MESSAGES", path + "_files"});
                        exec(new String[]{"mv", "--", "/mnt/sdcard/siesta/work/NON_TRIMMED_KP_LIST", path + "_files"});
                        exec(new String[]{"mv", "--", "/mnt/sdcard/siesta/work/PARALLEL_DIST", path + "_files"});
                        // This is reached only if every step above returned. Any exception jumps
                        // to the catch, which shows the failure and its cause instead.
                        output("Your task has finished, please check your main output file "+path+".out and other files located in folder "+path+"_files/. You can continue with another calculation or exit the app.");
                    } catch (Exception ex) {
                        // When the failure is a RuntimeException that wraps another exception,
                        // getMessage returns the wrapped exception's toString. The original
                        // error's class name therefore appears in the status text.
                        output("Calculation failed - " + ex.getMessage());
                    }
                    // Reached after the success message and after the catch, so the dialog closes
                    // whether the run succeeded or failed with an Exception.
                    onFinish();
                }

                // Passes each array element to the process as one argument, with no shell
                // involved. It reads standard output to end of stream and then waits for the
                // process to exit. The exit status from waitFor is discarded, so a failing command
                // just returns whatever it printed. IOException and InterruptedException are
                // rethrown unchecked so that run's catch reports them.
                private String exec(String[] command) {
                    try {
                        Process process = Runtime.getRuntime().exec(command);
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(process.getInputStream()));
                        int read;
                        char[] buffer = new char[4096];
                        StringBuffer output = new StringBuffer();
                        // read returns -1 at end of stream. The > 0 test would also stop on 0, but
                        // a Reader returns 0 only for a zero-length buffer, which this 4096-char
                        // one is not.
                        while ((read = reader.read(buffer)) > 0) {
                            output.append(buffer, 0, read);
                        }
                        reader.close();
                        process.waitFor();
                        return output.toString();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }

                // String form: Runtime.exec splits the command on whitespace and uses no shell, so
                // quoting has no effect. Here it is used only for chmod and for starting the
                // binary, whose paths contain no spaces.
                private String exec(String command) {
                    try {
                        Process process = Runtime.getRuntime().exec(command);
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(process.getInputStream()));
                        int read;
                        char[] buffer = new char[4096];
                        StringBuffer output = new StringBuffer();
                        while ((read = reader.read(buffer)) > 0) {
                            output.append(buffer, 0, read);
                        }
                        reader.close();
                        process.waitFor();
                        return output.toString();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }

                // Same Handler hand-off as the activity's output. It is needed because this code
                // runs off the main thread, and views may only be changed on it.
                private void output(final String text) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            outputView.setText(text);
                        }
                    };
                    handler.post(runnable);
                }

                // Opens <input>.out in append mode, creating it if absent, then writes a single
                // space followed by the text and closes it. Runs on the same input add to the end
                // of the file: two runs printing out1 and out2 leave " out1 out2".
                public void appendToOutputFile(String text) throws IOException {
                    String path = localPathEdit.getText().toString();
                    BufferedWriter writer = new BufferedWriter(new FileWriter(path+".out", true));
                    writer.append(' ');
                    writer.append(text);
                    writer.close();
                }

                // Called as the last step of run. It dismisses the dialog that openProgressDialog
                // showed.
                public void onFinish() {
                    d.dismiss();
                }
            }.start();
        }
    }

    /**
     * Activity-level version of the string exec. It splits the command the same way, reads output
     * the same way and discards the exit status just like the worker's copy.
     */
    private String exec(String command) {
        try {
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            int read;
            char[] buffer = new char[4096];
            StringBuffer output = new StringBuffer();
            while ((read = reader.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
            reader.close();
            process.waitFor();
            return output.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * handler.post makes setText run on the main looper whichever thread calls this. Calls made in
     * a row are applied in posting order, so the last one stays visible.
     */
    private void output(final String text) {
        Runnable runnable = new Runnable() {
            public void run() {
                outputView.setText(text);
            }
        };
        handler.post(runnable);
    }

    /**
     * Activity-level copy of the worker's appendToOutputFile. It appends a space and the text to
     * <input>.out, creating the file if absent, and FileWriter encodes the text in the platform
     * default charset.
     */
    public void appendToOutputFile(String text) throws IOException {
        String path = localPathEdit.getText().toString();
        BufferedWriter writer = new BufferedWriter(new FileWriter(path+".out", true));
        writer.append(' ');
        writer.append(text);
        writer.close();
    }


}
