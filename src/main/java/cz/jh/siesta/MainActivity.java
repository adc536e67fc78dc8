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
 * This single screen installs the siesta binary and its data files, then runs siesta on the input
 * file whose path is typed in. Results are collected beside that file.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * This is the request code matched by the switch in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSION_REQUEST_STORAGE = 1;
    private EditText localPathEdit;
    private TextView imageView;
    Button button;

    /**
     * This handler is created along with the activity on the main thread, so runnables posted to
     * it run there, including those sent from the worker thread.
     */
    private Handler handler = new Handler();
    /**
     * A run starts only when the input file exists. The check on the output folder happens in
     * openprogresdialog.
     */
    private View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty field gives File(""), which does not exist, so it takes the error branch.
            String path = localPathEdit.getText().toString();
            if (new File("" + path).exists()) {
                openprogresdialog();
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
        imageView = (TextView) findViewById(R.id.outputView);
        localPathEdit = (EditText) findViewById(R.id.localPathEdit);
        button = (Button) findViewById(R.id.button);
        button.setOnClickListener(onButtonClick);
        // These copies run before the permission check. The binary goes to app-private storage.
        // The other copies target shared storage and, without the write permission, fail with a
        // printed IOException and leave no README.pdf. onRequestPermissionsResult then runs the
        // same list again once access is granted.
        copyAsset("siesta");
        copyAsset2("Al.fdf");
        copyAsset2("Au.fdf");
        copyAsset2("BaTiO3.fdf");
        copyAsset2("BiMnO3.fdf");
        copyAsset2("C.fdf");
        copyAsset2("Ca.fdf");
        copyAsset2("Cl.fdf");
        copyAsset2("Cu.fdf");
        copyAsset2("H.fdf");
        copyAsset2("KNbO3.fdf");
        copyAsset2("La.fdf");
        copyAsset2("LaAlO3.fdf");
        copyAsset2("LiNbO3.fdf");
        copyAsset2("Mg.fdf");
        copyAsset2("Na.fdf");
        copyAsset2("PbTiO3");
        copyAsset2("Pt.fdf");
        copyAsset2("Ru.fdf");
        copyAsset2("SiO2.fdf");
        copyAsset2("SnTiO3.fdf");
        copyAsset2("Sr.fdf");
        copyAsset2("TeO2.fdf");
        copyAsset2("Ti.fdf");
        copyAsset2("ZrO2.fdf");
        copyAsset3("Ac.psf");
        copyAsset3("Ag.psf");
        copyAsset3("Ag-gga.psf");
        copyAsset3("Al.psf");
        copyAsset3("Al-gga.psf");
        copyAsset3("Ar.psf");
        copyAsset3("Ar-gga.psf");
        copyAsset3("As.psf");
        copyAsset3("As.psf");
        copyAsset3("As-gga.psf");
        copyAsset3("At.psf");
        copyAsset3("At-gga.psf");
        copyAsset3("Au.psf");
        copyAsset3("Au-gga.psf");
        copyAsset3("B.psf");
        copyAsset3("B-gga.psf");
        copyAsset3("Ba.psf");
        copyAsset3("Be.psf");
        copyAsset3("Be-gga.psf");
        copyAsset3("Bi.psf");
        copyAsset3("Bi-gga.psf");
        copyAsset3("Br.psf");
        copyAsset3("C.psf");
        copyAsset3("C-gga.psf");
        copyAsset3("Ca.psf");
        copyAsset3("Ca-gga.psf");
        copyAsset3("Cd.psf");
        copyAsset3("Cd-gga.psf");
        copyAsset3("Ce.psf");
        copyAsset3("Cl.psf");
        copyAsset3("Cl-gga.psf");
        copyAsset3("Co.psf");
        copyAsset3("Co-gga.psf");
        copyAsset3("Cr.psf");
        copyAsset3("Cr-gga.psf");
        copyAsset3("Cs.psf");
        copyAsset3("Cu.psf");
        copyAsset3("Cu-gga.psf");
        copyAsset3("Er.psf");
        copyAsset3("Er-gga.psf");
        copyAsset3("F.psf");
        copyAsset3("F-gga.psf");
        copyAsset3("Fe.psf");
        copyAsset3("Fe-gga.psf");
        copyAsset3("Fr.psf");
        copyAsset3("Ga.psf");
        copyAsset3("Ga-gga.psf");
        copyAsset3("Ga-3d.psf");
        copyAsset3("Ga-gga-3d.psf");
        copyAsset3("Gd.psf");
        copyAsset3("Gd-gga.psf");
        copyAsset3("Ge.psf");
        copyAsset3("Ge-gga.psf");
        copyAsset3("H.psf");
        copyAsset3("H-gga.psf");
        copyAsset3("He.psf");
        copyAsset3("He-gga.psf");
        copyAsset3("Hf.psf");
        copyAsset3("Hf-gga.psf");
        copyAsset3("Hg.psf");
        copyAsset3("I.psf");
        copyAsset3("I-gga.psf");
        copyAsset3("In.psf");
        copyAsset3("In-4d.psf");
        copyAsset3("Ir.psf");
        copyAsset3("Ir-gga.psf");
        copyAsset3("K.psf");
        copyAsset3("K-gga.psf");
        copyAsset3("Kr.psf");
        copyAsset3("Li.psf");
        copyAsset3("Li-gga.psf");
        copyAsset3("Lu.psf");
        copyAsset3("Lu-gga.psf");
        copyAsset3("Mg.psf");
        copyAsset3("Mg-gga.psf");

        copyAsset3("Mn.psf");
        copyAsset3("Mn-gga.psf");
        copyAsset3("Mo.psf");
        copyAsset3("Mo-gga.psf");

        copyAsset3("N.psf");
        copyAsset3("N-gga.psf");
        copyAsset3("Na.psf");
        copyAsset3("Na-gga.psf");
        copyAsset3("Nb.psf");
        copyAsset3("Nb-gga.psf");
        copyAsset3("Nd.psf");
        copyAsset3("Nd-gga.psf");
        copyAsset3("Ne.psf");
        copyAsset3("Ne-gga.psf");
        copyAsset3("Ni.psf");
        copyAsset3("Ni-gga.psf");
        copyAsset3("O.psf");
        copyAsset3("O-gga.psf");
        copyAsset3("Os.psf");
        copyAsset3("Os-gga.psf");
        copyAsset3("P.psf");
        copyAsset3("P-gga.psf");
        copyAsset3("Pb.psf");
        copyAsset3("Pb-gga.psf");
        copyAsset3("Pd.psf");
        copyAsset3("Pd-gga.psf");
        copyAsset3("Pm.psf");
        copyAsset3("Pm-gga.psf");
        copyAsset3("Po.psf");
        copyAsset3("Po-gga.psf");
        copyAsset3("Pt.psf");
        copyAsset3("Pt-gga.psf");
        copyAsset3("Ra.psf");
        copyAsset3("Ra-gga.psf");
        copyAsset3("Re.psf");
        copyAsset3("Re-gga.psf");
        copyAsset3("Rh.psf");
        copyAsset3("Rh-gga.psf");
        copyAsset3("Rn.psf");
        copyAsset3("Ru.psf");
        copyAsset3("Ru-gga.psf");
        copyAsset3("S.psf");
        copyAsset3("S-gga.psf");
        copyAsset3("Sb.psf");
        copyAsset3("Sc.psf");
        copyAsset3("Sc-gga.psf");
        copyAsset3("Se.psf");
        copyAsset3("Se-gga.psf");
        copyAsset3("Si.psf");
        copyAsset3("Si-gga.psf");
        copyAsset3("Sm.psf");
        copyAsset3("Sm-gga.psf");
        copyAsset3("Sn.psf");
        copyAsset3("Sn-gga.psf");
        copyAsset3("Sr.psf");
        copyAsset3("Sr-gga.psf");
        copyAsset3("Ta-gga.psf");
        copyAsset3("Tc.psf");
        copyAsset3("Tc-gga.psf");
        copyAsset3("Te.psf");
        copyAsset3("Te-gga.psf");
        copyAsset3("Ti.psf");
        copyAsset3("Ti-gga.psf");
        copyAsset3("Tl.psf");
        copyAsset3("Tl-gga.psf");
        copyAsset3("Tm.psf");
        copyAsset3("V.psf");
        copyAsset3("V-gga.psf");
        copyAsset3("W.psf");
        copyAsset3("Xe.psf");
        copyAsset3("Xe-gga.psf");
        copyAsset3("Y.psf");
        copyAsset3("Y-gga.psf");
        copyAsset3("Yb.psf");
        copyAsset3("Zn.psf");
        copyAsset3("Zn-gga.psf");
        copyAsset3("Zr-gga.psf");
        copyAsset34("example");
        copyAsset4("siesta.pdf");
        copyAsset4("tbtrans.pdf");
        copyAsset4("TranSiestaUpdate.pdf");
        copyAsset4("LICENSE-ADVANCED_INSTALLER.txt");
        copyAsset4("LICENSE-LAPACK.txt");
        copyAsset4("LICENSE-LIBSDL.txt");
        copyAsset4("LICENSE-MINGW.txt");
        copyAsset4("LICENSE-SIESTA.txt");
        copyAsset4("LICENSE-X11-BASIC.txt");
        copyAsset4("LICENSING_TERMS-BLAS.txt");
        copyAsset4("LICENSING_TERMS-LAPACK.txt");
        copyAsset4("LICENSING_TERMS-LIBSDL.txt");
        copyAsset4("LICENSING_TERMS-SIESTA.txt");
        copyAsset4("LICENSING_TERMS-X11-BASIC.txt");
        // README.pdf must stay the last copy. Its presence makes every copyAsset2 to copyAsset5
        // call return early, so moving it up would leave every file listed after it uncopied, on
        // this run and on later ones.
        copyAsset5("README.pdf");


	/* The next few lines check for storage access on device */

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Both branches make the same request, and no explanation is shown before it. The
                // answer arrives in onRequestPermissionsResult under
                // MY_PERMISSION_REQUEST_STORAGE.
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

    private void copyAsset(String filename) {
	/* This method will copy third-party utility binary to internal storage
	This is done because the binary cannot be run from the assets folder (read-only) */

        File f = new File("/data/data/" + "cz.jh.siesta" + "/" + "siesta");
        InputStream in = null;
        OutputStream out = null;

        // The check is on the binary inside the directory. It gets that name only once it is
        // written whole, so a copy that failed or was cut short is made again on the next call.
        if (new File(f, filename).exists()) {
            return;
        }
        if (!f.exists()) {
            // This creates the directory named siesta, and the binary is written inside it, so its
            // full path ends in siesta/siesta. That is the path chmod and exec use later.
            f.mkdirs();
        }
        AssetManager assetManager = getAssets();
        // The asset is chosen per ABI: with a Build.CPU_ABI of armeabi-v7a the name opened is
        // siesta_armeabi-v7a. An ABI with no matching asset raises IOException, which is only
        // printed.
        String cpuArch = Build.CPU_ABI;
        try {
            in = assetManager.open(filename + "_" + cpuArch);
            File binary = new File("/data/data/" + "cz.jh.siesta" + "/" + "siesta", filename);
            File part = new File(f, filename + ".part");
            out = new FileOutputStream(part);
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
     * Copies one bundled asset to /mnt/sdcard/bs under the same name. Errors are printed and
     * otherwise ignored.
     */
    private void copyAsset2(String filename) {

        // README.pdf under /mnt/sdcard/siesta is the completion marker for every shared-storage
        // copy. copyAsset5 writes it last, so once it exists this method, copyAsset3, copyAsset34,
        // copyAsset4 and copyAsset5 all return without copying anything.
        File f = new File("/mnt/sdcard/siesta/" + "README.pdf");
        File g = new File("/mnt/sdcard/bs");
        InputStream inb = null;
        FileOutputStream outb = null;

        if (f.exists()) {
            return;
        }
        if (!g.exists()) {
            g.mkdirs();
        }
        AssetManager assetManager = getAssets();

        try {
            inb = assetManager.open(filename);
            File binary = new File("/mnt/sdcard/bs", filename);
            outb = new FileOutputStream(binary);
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
     * Copies one bundled asset to /mnt/sdcard/ps under the same name. Errors are printed and
     * otherwise ignored.
     */
    private void copyAsset3(String filename) {


        File f = new File("/mnt/sdcard/siesta/" + "README.pdf");
        File g = new File("/mnt/sdcard/ps");
        InputStream inb = null;
        FileOutputStream outb = null;

        if (f.exists()) {
            return;
        }
        if (!g.exists()) {
            g.mkdirs();
        }
        AssetManager assetManager = getAssets();

        try {
            inb = assetManager.open(filename);
            File binary = new File("/mnt/sdcard/ps", filename);
            outb = new FileOutputStream(binary);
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
     * Copies one bundled asset into /mnt/sdcard/siesta/work, the directory where the input is
     * placed as fdf_input and where the moved output files are picked up.
     */
    private void copyAsset34(String filename) {


        File f = new File("/mnt/sdcard/siesta/" + "README.pdf");
        File g = new File("/mnt/sdcard/siesta/work");
        InputStream inb = null;
        FileOutputStream outb = null;

        if (f.exists()) {
            return;
        }
        if (!g.exists()) {
            g.mkdirs();
        }
        AssetManager assetManager = getAssets();

        try {
            inb = assetManager.open(filename);
            File binary = new File("/mnt/sdcard/siesta/work", filename);
            outb = new FileOutputStream(binary);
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
     * Copies one bundled asset into /mnt/sdcard/siesta under the same name. Errors are printed and
     * otherwise ignored.
     */
    private void copyAsset4(String filename) {


        File f = new File("/mnt/sdcard/siesta/" + "README.pdf");
        File g = new File("/mnt/sdcard/siesta/");
        InputStream inb = null;
        FileOutputStream outb = null;

        if (f.exists()) {
            return;
        }
        if (!g.exists()) {
            g.mkdirs();
        }
        AssetManager assetManager = getAssets();

        try {
            inb = assetManager.open(filename);
            File binary = new File("/mnt/sdcard/siesta/", filename);
            outb = new FileOutputStream(binary);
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
     * Copies one asset the same way as copyAsset4, and because README.pdf is the completion
     * marker, this must be the last copy made.
     */
    private void copyAsset5(String filename) {


        File f = new File("/mnt/sdcard/siesta/" + "README.pdf");
        File g = new File("/mnt/sdcard/siesta/");
        InputStream inb = null;
        FileOutputStream outb = null;

        if (f.exists()) {
            return;
        }
        if (!g.exists()) {
            g.mkdirs();
        }
        AssetManager assetManager = getAssets();

        try {
            inb = assetManager.open(filename);
            File binary = new File("/mnt/sdcard/siesta/", filename);
            outb = new FileOutputStream(binary);
            copyFile(inb, outb);
            // Both toasts appear only after README.pdf has been written; they show one after the
            // other.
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
     * Data is copied 1024 bytes at a time until read returns -1. Neither stream is closed here;
     * every caller closes both in its finally block.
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
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    {

                       // This is the same list, in the same order, as in onCreate, and the two
                       // must be kept in step. README.pdf must stay last here too.
                       copyAsset("siesta");
                        copyAsset2("Al.fdf");
                        copyAsset2("Au.fdf");
                        copyAsset2("BaTiO3.fdf");
                        copyAsset2("BiMnO3.fdf");
                        copyAsset2("C.fdf");
                        copyAsset2("Ca.fdf");
                        copyAsset2("Cl.fdf");
                        copyAsset2("Cu.fdf");
                        copyAsset2("H.fdf");
                        copyAsset2("KNbO3.fdf");
                        copyAsset2("La.fdf");
                        copyAsset2("LaAlO3.fdf");
                        copyAsset2("LiNbO3.fdf");
                        copyAsset2("Mg.fdf");
                        copyAsset2("Na.fdf");
                        copyAsset2("PbTiO3");
                        copyAsset2("Pt.fdf");
                        copyAsset2("Ru.fdf");
                        copyAsset2("SiO2.fdf");
                        copyAsset2("SnTiO3.fdf");
                        copyAsset2("Sr.fdf");
                        copyAsset2("TeO2.fdf");
                        copyAsset2("Ti.fdf");
                        copyAsset2("ZrO2.fdf");
                        copyAsset3("Ac.psf");
                        copyAsset3("Ag.psf");
                        copyAsset3("Ag-gga.psf");
                        copyAsset3("Al.psf");
                        copyAsset3("Al-gga.psf");
                        copyAsset3("Ar.psf");
                        copyAsset3("Ar-gga.psf");
                        copyAsset3("As.psf");
                        copyAsset3("As.psf");
                        copyAsset3("As-gga.psf");
                        copyAsset3("At.psf");
                        copyAsset3("At-gga.psf");
                        copyAsset3("Au.psf");
                        copyAsset3("Au-gga.psf");
                        copyAsset3("B.psf");
                        copyAsset3("B-gga.psf");
                        copyAsset3("Ba.psf");
                        copyAsset3("Be.psf");
                        copyAsset3("Be-gga.psf");
                        copyAsset3("Bi.psf");
                        copyAsset3("Bi-gga.psf");
                        copyAsset3("Br.psf");
                        copyAsset3("C.psf");
                        copyAsset3("C-gga.psf");
                        copyAsset3("Ca.psf");
                        copyAsset3("Ca-gga.psf");
                        copyAsset3("Cd.psf");
                        copyAsset3("Cd-gga.psf");
                        copyAsset3("Ce.psf");
                        copyAsset3("Cl.psf");
                        copyAsset3("Cl-gga.psf");
                        copyAsset3("Co.psf");
                        copyAsset3("Co-gga.psf");
                        copyAsset3("Cr.psf");
                        copyAsset3("Cr-gga.psf");
                        copyAsset3("Cs.psf");
                        copyAsset3("Cu.psf");
                        copyAsset3("Cu-gga.psf");
                        copyAsset3("Er.psf");
                        copyAsset3("Er-gga.psf");
                        copyAsset3("F.psf");
                        copyAsset3("F-gga.psf");
                        copyAsset3("Fe.psf");
                        copyAsset3("Fe-gga.psf");
                        copyAsset3("Fr.psf");
                        copyAsset3("Ga.psf");
                        copyAsset3("Ga-gga.psf");
                        copyAsset3("Ga-3d.psf");
                        copyAsset3("Ga-gga-3d.psf");
                        copyAsset3("Gd.psf");
                        copyAsset3("Gd-gga.psf");
                        copyAsset3("Ge.psf");
                        copyAsset3("Ge-gga.psf");
                        copyAsset3("H.psf");
                        copyAsset3("H-gga.psf");
                        copyAsset3("He.psf");
                        copyAsset3("He-gga.psf");
                        copyAsset3("Hf.psf");
                        copyAsset3("Hf-gga.psf");
                        copyAsset3("Hg.psf");
                        copyAsset3("I.psf");
                        copyAsset3("I-gga.psf");
                        copyAsset3("In.psf");
                        copyAsset3("In-4d.psf");
                        copyAsset3("Ir.psf");
                        copyAsset3("Ir-gga.psf");
                        copyAsset3("K.psf");
                        copyAsset3("K-gga.psf");
                        copyAsset3("Kr.psf");
                        copyAsset3("Li.psf");
                        copyAsset3("Li-gga.psf");
                        copyAsset3("Lu.psf");
                        copyAsset3("Lu-gga.psf");
                        copyAsset3("Mg.psf");
                        copyAsset3("Mg-gga.psf");

                        copyAsset3("Mn.psf");
                        copyAsset3("Mn-gga.psf");
                        copyAsset3("Mo.psf");
                        copyAsset3("Mo-gga.psf");

                        copyAsset3("N.psf");
                        copyAsset3("N-gga.psf");
                        copyAsset3("Na.psf");
                        copyAsset3("Na-gga.psf");
                        copyAsset3("Nb.psf");
                        copyAsset3("Nb-gga.psf");
                        copyAsset3("Nd.psf");
                        copyAsset3("Nd-gga.psf");
                        copyAsset3("Ne.psf");
                        copyAsset3("Ne-gga.psf");
                        copyAsset3("Ni.psf");
                        copyAsset3("Ni-gga.psf");
                        copyAsset3("O.psf");
                        copyAsset3("O-gga.psf");
                        copyAsset3("Os.psf");
                        copyAsset3("Os-gga.psf");
                        copyAsset3("P.psf");
                        copyAsset3("P-gga.psf");
                        copyAsset3("Pb.psf");
                        copyAsset3("Pb-gga.psf");
                        copyAsset3("Pd.psf");
                        copyAsset3("Pd-gga.psf");
                        copyAsset3("Pm.psf");
                        copyAsset3("Pm-gga.psf");
                        copyAsset3("Po.psf");
                        copyAsset3("Po-gga.psf");
                        copyAsset3("Pt.psf");
                        copyAsset3("Pt-gga.psf");
                        copyAsset3("Ra.psf");
                        copyAsset3("Ra-gga.psf");
                        copyAsset3("Re.psf");
                        copyAsset3("Re-gga.psf");
                        copyAsset3("Rh.psf");
                        copyAsset3("Rh-gga.psf");
                        copyAsset3("Rn.psf");
                        copyAsset3("Ru.psf");
                        copyAsset3("Ru-gga.psf");
                        copyAsset3("S.psf");
                        copyAsset3("S-gga.psf");
                        copyAsset3("Sb.psf");
                        copyAsset3("Sc.psf");
                        copyAsset3("Sc-gga.psf");
                        copyAsset3("Se.psf");
                        copyAsset3("Se-gga.psf");
                        copyAsset3("Si.psf");
                        copyAsset3("Si-gga.psf");
                        copyAsset3("Sm.psf");
                        copyAsset3("Sm-gga.psf");
                        copyAsset3("Sn.psf");
                        copyAsset3("Sn-gga.psf");
                        copyAsset3("Sr.psf");
                        copyAsset3("Sr-gga.psf");
                        copyAsset3("Ta-gga.psf");
                        copyAsset3("Tc.psf");
                        copyAsset3("Tc-gga.psf");
                        copyAsset3("Te.psf");
                        copyAsset3("Te-gga.psf");
                        copyAsset3("Ti.psf");
                        copyAsset3("Ti-gga.psf");
                        copyAsset3("Tl.psf");
                        copyAsset3("Tl-gga.psf");
                        copyAsset3("Tm.psf");
                        copyAsset3("V.psf");
                        copyAsset3("V-gga.psf");
                        copyAsset3("W.psf");
                        copyAsset3("Xe.psf");
                        copyAsset3("Xe-gga.psf");
                        copyAsset3("Y.psf");
                        copyAsset3("Y-gga.psf");
                        copyAsset3("Yb.psf");
                        copyAsset3("Zn.psf");
                        copyAsset3("Zn-gga.psf");
                        copyAsset3("Zr-gga.psf");
                        copyAsset34("example");
                        copyAsset4("siesta.pdf");
                        copyAsset4("tbtrans.pdf");
                        copyAsset4("TranSiestaUpdate.pdf");
                        copyAsset4("LICENSE-ADVANCED_INSTALLER.txt");
                        copyAsset4("LICENSE-LAPACK.txt");
                        copyAsset4("LICENSE-LIBSDL.txt");
                        copyAsset4("LICENSE-MINGW.txt");
                        copyAsset4("LICENSE-SIESTA.txt");
                        copyAsset4("LICENSE-X11-BASIC.txt");
                        copyAsset4("LICENSING_TERMS-BLAS.txt");
                        copyAsset4("LICENSING_TERMS-LAPACK.txt");
                        copyAsset4("LICENSING_TERMS-LIBSDL.txt");
                        copyAsset4("LICENSING_TERMS-SIESTA.txt");
                        copyAsset4("LICENSING_TERMS-X11-BASIC.txt");
                        copyAsset5("README.pdf");

                        output("App prepared!"); // preparation of resources finished
                    }
                } else {
                    // When permission is denied or the request is cancelled, the status is shown
                    // and the process ends after 5000 ms, which gives the toast time to appear
                    // first.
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
        // This blanks the status view with a single space each time the activity becomes visible.
        output(" ");
    }

    private void openprogresdialog() {
        // The indeterminate dialog is shown before the check, so both branches must dismiss it:
        // directly below, or through onFinish at the end of the worker thread.
        final ProgressDialog d = ProgressDialog.show(this, "Please wait...", "Calculation is running...", true);
        final String path = localPathEdit.getText().toString();
        // A finished run leaves path_files behind, so a second run on the same input stops here
        // instead of mixing results. Example: /mnt/sdcard/a.fdf needs /mnt/sdcard/a.fdf_files to
        // be absent.
        if (new File(""+path+"_files").exists()) {
            output("Cannot write output - folder exists.");
            Toast.makeText(this, "The output folder " + path+"_files" + " already exists, calculation stopped.", Toast.LENGTH_SHORT
            ).show();
            d.dismiss();
        } else {

            new Thread() {
                public void run() {
                    try { // copying input and output files, running siesta
                        String path = localPathEdit.getText().toString();
                        // Single-string exec splits the command on whitespace, and this path
                        // contains none. chmod runs on every calculation so the copied binary is
                        // executable before it is started.
                        exec("chmod 755 /data/data/" + "cz.jh.siesta" + "/" + "siesta" + "/" + "siesta");
                        // The array form passes the user path as one argument, so spaces in it
                        // survive, and -- keeps a path starting with - from being read as an
                        // option. The input always lands under the fixed name fdf_input in the
                        // work directory that copyAsset34 fills.
                        exec(new String[]{"cp", "--", path, "/mnt/sdcard/siesta/work/fdf_input"});
                        exec(new String[]{"mkdir", "--", path + "_files"});
                        try {
                            // This blocks until siesta exits. Its standard output is returned and
                            // appended to path.out, and its exit status is not looked at.
                            String output = exec("/data/data/" + "cz.jh.siesta" + "/" + "siesta" + "/" + "siesta");
                            output2(output);
                        } catch (IOException e) {
                            // The exception is rethrown so the outer catch ends the run. The mv
                            // steps and the finishing message are then skipped, and only the
                            // failure message and onFinish follow.
                            throw new RuntimeException(e);
                        }
                        // Moving fdf_input out clears the fixed input name for the next run and
                        // keeps the input as Inputfile. Each mv reports failure only through its
                        // exit status, which exec ignores, so a missing output file does not stop
                        // the later moves.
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
                        output("Calculation failed - " + ex.getMessage());
                    }
                    // This runs on both the success and the failure path, so the dialog is
                    // dismissed whenever the thread finishes.
                    onFinish();
                }

                private String exec(String[] command) {
                    try {
                        // Standard output is read to its end before waitFor, so the child is never
                        // left waiting on an unread output pipe while this thread waits for it to
                        // exit. Standard error is not read, and only the stdout text is returned.
                        Process process = Runtime.getRuntime().exec(command);
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(process.getInputStream()));
                        int read;
                        char[] buffer = new char[4096];
                        StringBuffer output = new StringBuffer();
                        // read returns -1 at end of stream, which ends the loop; each pass appends
                        // only the chars actually read.
                        while ((read = reader.read(buffer)) > 0) {
                            output.append(buffer, 0, read);
                        }
                        reader.close();
                        process.waitFor();
                        return output.toString();
                    } catch (IOException e) {
                        // These are wrapped as unchecked exceptions so the callers in run need no
                        // throws clause. The outer catch in run receives them.
                        throw new RuntimeException(e);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }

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

                // This shadows the activity's output and behaves the same way.
                private void output(final String text) {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            imageView.setText(text);
                        }
                    };
                    // The text is posted instead of set directly because this method is called
                    // from the worker thread. setText then runs on the main thread through
                    // handler.
                    handler.post(runnable);
                }

                // This appends to path.out and creates it if it is absent. Each call adds a
                // leading space before the text, and the path is read again from the field at
                // write time.
                public void output2(String text) throws IOException {
                    String path = localPathEdit.getText().toString();
                    BufferedWriter writer = new BufferedWriter(new FileWriter(path+".out", true));
                    writer.append(' ');
                    writer.append(text);
                    writer.close();
                }

                public void onFinish() {
                    d.dismiss();
                }
            }.start();
        }
    }

    private String exec(String command) {
        try {
            // This works the same way as the exec inside the worker thread: it splits on
            // whitespace, drains stdout before waitFor, and ignores stderr and the exit code.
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

    private void output(final String text) {
        Runnable runnable = new Runnable() {
            public void run() {
                imageView.setText(text);
            }
        };
        handler.post(runnable);
    }

    public void output2(String text) throws IOException {
        String path = localPathEdit.getText().toString();
        BufferedWriter writer = new BufferedWriter(new FileWriter(path+".out", true));
        writer.append(' ');
        writer.append(text);
        writer.close();
    }


}
