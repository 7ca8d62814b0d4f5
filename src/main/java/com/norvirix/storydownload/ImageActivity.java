/*
 * Shows one image full-screen from a URL given in the launching intent and lets the user save it,
 * share it, or send it to one fixed app package. onCreate reads the "username" and "url" extras.
 * initView starts an asynchronous Glide load that fills the shared bitmap field, and setClick
 * wires three buttons that act only once that bitmap is non-null. Every press bumps a counter kept
 * in SharedPreferences, may show an interstitial ad, and then requests the next ad. Saved images
 * become timestamped JPEGs in storage; shared ones are written to a cache folder and handed out as
 * FileProvider content URIs.
 */
package com.norvirix.storydownload;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageActivity extends AppCompatActivity {

    ImageView imgFull;
    ProgressBar progressBar;
    public String strTitle;
    public String downloadURL;
    FloatingActionButton txtDownload;
    FloatingActionButton txtShare;
    FloatingActionButton txtRepost;
    /**
     * Assigned in onCreate after setClick has run; this works because clicks can only arrive after
     * onCreate returns, and the share and repost handlers reach it through getCacheFilename.
     */
    public File myCacheDir;
    /**
     * Null until Glide's onResourceReady runs; while it is null, every click handler shows the
     * wait-loading toast instead of writing a file.
     */
    Bitmap bitmap;
    FloatingActionMenu materialDesignFAM;
    /**
     * saveCounter and loadCounter both open the same "myCounterValue" preferences file.
     */
    SharedPreferences preferences, saveCounter, loadCounter;
    /**
     * Button presses since the last interstitial was shown. It is restored from "counterValue" in
     * initView and reset to 0 by displayInterstitial.
     */
    private int counter = 0;
    private InterstitialAd interstitial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen flag is set before setContentView, so the layout is first drawn without
        // the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image);
        // initView reads downloadURL when it starts the image load, so both extras must be read
        // before initView is called.
        strTitle = getIntent().getStringExtra("username");
        downloadURL = getIntent().getStringExtra("url");
        initView();
        setClick();

        // Uses the external cache when storage is mounted and the internal cache otherwise, always
        // with a hidden ".data" subfolder; getCacheFilename creates the folder on first use.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            myCacheDir = new File(getExternalCacheDir() + "/.data");
        else
            myCacheDir = new File(ImageActivity.this.getCacheDir() + "/.data");
    }

    private void initView() {
        imgFull = (ImageView) findViewById(R.id.full_image);
        progressBar = (ProgressBar) findViewById(R.id.progressbar_image);
        txtDownload = (FloatingActionButton) findViewById(R.id.txt_download);
        txtShare = (FloatingActionButton) findViewById(R.id.txt_share);
        txtRepost = (FloatingActionButton) findViewById(R.id.txt_repost);
        materialDesignFAM = (FloatingActionMenu) findViewById(R.id.material_design_android_floating_action_menu);
        // SIZE_ORIGINAL asks Glide for the full-resolution bitmap, so saved and shared JPEGs keep
        // the source size. No failure callback is overridden, so on a failed load the progress bar
        // stays and bitmap stays null.
        Glide.with(this)
                .load(downloadURL)
                .asBitmap()
                .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        bitmap = resource;
                        imgFull.setImageBitmap(bitmap);
                        progressBar.setVisibility(View.GONE);
                    }
                });

        // The first ad request is made here; displayInterstitial shows the ad only after isLoaded
        // reports true.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getResources().getString(R.string.interstitial_id_one));
        loadInterstitial();
        preferences = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
        loadCounter = getSharedPreferences("myCounterValue", MODE_PRIVATE);
        // Restoring the stored count carries progress toward the threshold of 3 across separate
        // openings of this screen.
        counter = loadCounter.getInt("counterValue", 0);
    }

    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
    }

    /**
     * Each click handler calls this after displayInterstitial, so a reset to 0 is what gets
     * stored; apply writes in the background.
     */
    private void saveCounter() {
        saveCounter = getSharedPreferences("myCounterValue", MODE_PRIVATE);
        SharedPreferences.Editor editor = saveCounter.edit();
        editor.putInt("counterValue", counter);
        editor.apply();
    }

    private void setClick() {
        txtDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order: count the press, maybe show the ad, persist, then ask for a fresh ad.
                // Example: stored 2, press gives 3; with an ad loaded it is shown and 0 is saved,
                // otherwise 3 is saved.
                counter++;
                displayInterstitial();
                Log.i("counter", Integer.toString(counter));
                saveCounter();
                loadInterstitial();
                if (bitmap != null) {
                    try {
                        // getFilename builds a timestamped path and, on external storage, already
                        // creates the empty file.
                        File filename = getFilename();
                        Uri bmpUri = FileProvider.getUriForFile(ImageActivity.this, getApplicationContext().getPackageName() + ".provider", filename);



                        FileOutputStream out = null;
                        try {
                            // Opening the stream truncates the empty file that getFilename may
                            // have created; compress writes the bitmap as JPEG at quality 90.
                            out = new FileOutputStream(filename);

                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

                            out.flush();
                            out.close();

                            Helper.showToast(ImageActivity.this, "Saved", Toast.LENGTH_LONG);
                            // From KitKat on, the file is handed to MediaScannerConnection. Older
                            // releases get a scan-file broadcast with the file's URI instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                // Scanning the new path lets gallery apps see the image; the null
                                // MIME array leaves the type to the scanner.
                                MediaScannerConnection.scanFile(ImageActivity.this, new String[]{filename.getAbsolutePath()}, null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            public void onScanCompleted(String path, Uri uri) {
                                                Log.e("ExternalStorage", "Scanned " + path + ":");
                                            }
                                        });
                            } else {
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(filename)));
                            }

                        } catch (FileNotFoundException e) {
                            // Raised when the file cannot be opened for writing; the user gets the
                            // same toast as on other I/O errors.
                            e.printStackTrace();
                            Helper.showToast(ImageActivity.this, "Error while saving", Toast.LENGTH_LONG);
                        }
                    } catch (IOException e) {
                        // Catches IOException from createNewFile in getFilename and from flush or
                        // close.
                        e.printStackTrace();
                        Helper.showToast(ImageActivity.this, "Error while saving", Toast.LENGTH_LONG);
                    }
                } else {
                    // Reached when the button is pressed before Glide has delivered the bitmap.
                    Helper.showToast(ImageActivity.this, getString(R.string.wait_loading), Toast.LENGTH_LONG);
                }
            }
        });

        txtShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                counter++;
                displayInterstitial();
                Log.i("counter", Integer.toString(counter));
                saveCounter();
                loadInterstitial();
                if (bitmap != null) {
                    // The name is the current time in milliseconds, so each share writes a new
                    // cache file.
                    File filename = getCacheFilename(String.valueOf(System.currentTimeMillis()));
                    Uri bmpUri = FileProvider.getUriForFile(ImageActivity.this, getApplicationContext().getPackageName() + ".provider", filename);
                    // A millisecond name normally does not exist yet, so the image is written; if
                    // it does exist, that file is shared as is.
                    if (!filename.exists()) {
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(filename);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.flush();
                            out.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            // If the write failed, the chooser still opens when a partial file
                            // exists; otherwise an error toast is shown. The return skips the
                            // shared send code below.
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("image/jpg");
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                            if (!filename.exists()) {
                                Helper.showToast(ImageActivity.this, "Error while sharing", Toast.LENGTH_LONG);
                            } else
                                startActivity(Intent.createChooser(sharingIntent, "Share"));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("image/jpg");
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                            if (filename.exists()) {
                                startActivity(Intent.createChooser(sharingIntent, "Share"));
                            } else
                                Helper.showToast(ImageActivity.this, "Error while sharing", Toast.LENGTH_LONG);
                            return;
                        }

                    }

                    // The content URI goes in EXTRA_STREAM with an image type, and the chooser
                    // lets the user pick any app that accepts it.
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("image/jpg");
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                    if (filename.exists()) {
                        startActivity(Intent.createChooser(sharingIntent, "Share"));
                    } else
                        Helper.showToast(ImageActivity.this, "Error while sharing", Toast.LENGTH_LONG);
                } else {
                    Helper.showToast(ImageActivity.this, getString(R.string.wait_loading), Toast.LENGTH_LONG);
                }
            }
        });

        txtRepost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                counter++;
                displayInterstitial();
                Log.i("counter", Integer.toString(counter));
                saveCounter();
                loadInterstitial();
                if (bitmap != null) {
                    // Uses the same millisecond cache naming as the share button.
                    File filename = getCacheFilename(String.valueOf(System.currentTimeMillis()));
                    if (!filename.exists()) {
                        FileOutputStream out = null;

                        try {
                            out = new FileOutputStream(filename);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.flush();
                            out.close();

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();

                            Uri bmpUri = FileProvider.getUriForFile(ImageActivity.this, getApplicationContext().getPackageName() + ".provider", filename);
                            if (bmpUri != null) {
                                Helper.showToast(ImageActivity.this, "Cant share to Instagram! Error!", Toast.LENGTH_LONG);
                            } else {
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                shareIntent.setType("image/*");
                                // setPackage limits the intent to one app package, so the chooser
                                // lists only that app.
                                shareIntent.setPackage("com.instagram.android");

                                startActivity(Intent.createChooser(shareIntent, "Share this story to Instagram.."));
                            }
                            // Returning here keeps the common send code below from running a
                            // second time.
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            Uri bmpUri = FileProvider.getUriForFile(ImageActivity.this, getApplicationContext().getPackageName() + ".provider", filename);
                            if (bmpUri != null) {
                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                shareIntent.setType("image/*");
                                shareIntent.setPackage("com.instagram.android");

                                startActivity(Intent.createChooser(shareIntent, "Share this story to Instagram.."));
                            } else {
                                Helper.showToast(ImageActivity.this, "Cant share to Instagram! Error!", Toast.LENGTH_LONG);
                            }
                            return;
                        }

                    }

                    // The content URI is built from the authority "<package>.provider"; it is sent
                    // to the single target package through a chooser, or a toast is shown if the
                    // URI is null.
                    Uri bmpUri = FileProvider.getUriForFile(ImageActivity.this, getApplicationContext().getPackageName() + ".provider", filename);
                    if (bmpUri != null) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                        shareIntent.setType("image/*");
                        shareIntent.setPackage("com.instagram.android");

                        startActivity(Intent.createChooser(shareIntent, "Share this story to Instagram.."));
                    } else {
                        Helper.showToast(ImageActivity.this, "Cant share to Instagram! Error!", Toast.LENGTH_LONG);
                    }
                } else
                    Helper.showToast(ImageActivity.this, getString(R.string.wait_loading), Toast.LENGTH_LONG);
            }
        });

    }

    // Shows the loaded interstitial once at least three actions have been counted
    private void displayInterstitial() {
        // When no ad is loaded, counter keeps growing past 3; the ad is then shown on the first
        // press after it loads.
        if (interstitial.isLoaded()) {
            if (counter >= 3) {
                counter = 0;
                interstitial.show();
            }
        }
    }

    /**
     * Builds "storysaver+" plus a 14-digit yyyyMMddHHmmss stamp and ".jpg". Two saves in the same
     * second give the same name, and the second overwrites the first. On mounted storage the
     * folder is named after app_name at the storage root; otherwise it goes under the app's files
     * directory.
     */
    public File getFilename() throws IOException {

        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String fileName = "storysaver+" + timestamp + ".jpg";
        File file;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File mFolder = new File(Environment.getExternalStorageDirectory()
                    + "/" + getString(R.string.app_name));
            file = new File(mFolder.getAbsolutePath() + "/" + fileName);
            if (!mFolder.exists()){
                // mkdir creates only this one folder level directly under the storage root.
                mFolder.mkdir();
            }
            if (!file.exists()){
                file.createNewFile();
            }
        } else {
            file = new File(getFilesDir(), getString(R.string.app_name) + "/" + fileName);
            if (!file.exists())
                // Only the file's folder is made; the JPEG itself is written by the caller.
                //noinspection ResultOfMethodCallIgnored
                file.getParentFile().mkdirs();
        }
        return file;
    }

    /**
     * Creates the cache folder if it is missing and returns "<mid>.jpg" inside it without creating
     * the file. Any exception is logged, and the method then returns null.
     */
    public File getCacheFilename(String mid) {
        File file = null;
        try {
            if (!myCacheDir.exists())
                //noinspection ResultOfMethodCallIgnored
                myCacheDir.mkdir();
            file = new File(myCacheDir.getAbsolutePath() + "/" + mid + ".jpg");
        } catch (Exception e) {
            Log.e("imgactivity", "Exception" + e);
        }
        return file;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status;
        switch (item.getItemId()) {
            // The home button acts like back, so it gets the same slide-out animation.
            case android.R.id.home:
                onBackPressed();
                status = true;
                break;
            default:
                status = super.onOptionsItemSelected(item);
                break;
        }
        return status;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            // Called after super.onBackPressed so the right-slide animation replaces the default
            // exit; failures are only logged.
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
