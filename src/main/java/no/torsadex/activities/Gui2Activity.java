/*
 * Hosts the full-screen control GUI of the selected project: it builds a RelativeLayout as content
 * view, parses the GUI's init.xml into a GuiRoot sized to that layout, and downloads init.xml and
 * the files it references when the local copy is missing or outdated. reloadGui is the hub:
 * download completions, the size-change runnable and the rebuild path all route back into it, and
 * on each call it decides whether to fetch init.xml, parse it, or start drawing and fetch missing
 * files. Controller status changes and TCP messages are turned into toasts, a no-connection icon
 * and element value updates. Key events are mapped to GuiRoot actions, while touch and key input
 * restart registered idle callbacks. The static instance field tracks the most recently started
 * activity and decides which activity may disconnect ComService.
 */
package no.torsadex.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Browser;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import no.torsadex.Debugger;
import no.torsadex.FileHandler;
import no.torsadex.Global;
import no.torsadex.com.Com;
import no.torsadex.com.ControllerCommand;
import no.torsadex.com.TorsadexWebServiceCom;
import no.torsadex.data.ProjectGui;
import no.torsadex.download.DownloadOrder;
import no.torsadex.download.FileDownloadHandler;
import no.torsadex.download.FileDownloadOrder;
import no.torsadex.gui.GuiAction;
import no.torsadex.gui.GuiBase;
import no.torsadex.gui.GuiElement;
import no.torsadex.gui.GuiRoot;
import no.torsadex.handlers.FirmwareUpdateHandler;
import no.torsadex.handlers.UrlMatchIdHandler;
import no.torsadex.services.ComService;
import no.torsadex.smartly.BuildConfig;
import no.torsadex.smartly.R;
import no.torsadex.smartly.utils.ResourceCache;
import no.torsadex.widget.DialogBoxFactory;

import org.xmlpull.v1.XmlPullParserException;

public class Gui2Activity extends GuiActivity implements FileDownloadHandler.DownloadProgressListener {
    private static final String DEBUG_TAG = "activity";

    /**
     * Set in onStart and onNewIntent, and cleared in onDestroy only while it still points at this
     * object, so an older activity being destroyed does not wipe a newer one's registration;
     * onStop and shutDownActivity only disconnect ComService when instance == this.
     */
    private static Gui2Activity instance;

    public static Gui2Activity getInstance() {
        return instance;
    }

    /**
     * Width of activity content view
     */
    public int width = 0;

    /**
     * Height of activity content view
     */
    public int height = 0;

    /**
     * Null until first use; read it through getAudioManager, which fetches the system service
     * lazily.
     */
    AudioManager audioManager;

    private GuiRoot guiRoot;
    public RelativeLayout activityContentView;
    private TextView debugView;

    /**
     * Created in onCreate with ACQUIRE_CAUSES_WAKEUP, so acquiring it turns the screen on;
     * forceStayAwake takes it for 100 ms and onResume releases it if it is still held.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * When non-null at onStop it is cancelled with interruption, set to null and the
     * FirmwareUpdateHandler instance is freed.
     */
    ScheduledFuture scheduledTask;

    private ProgressDialog progressDialog;

    /**
     * Comes from the launching intent's extras and is also set by reloadGui when no version file
     * can be read; while true, reloadGui tears the GUI down and re-downloads init.xml, clearing
     * the flag first.
     */
    private boolean forceImageDownload;

    /**
     * Counts init.xml downloads started since the last success; reset to 0 by a successful init
     * download and checked against 5 in downloadInitXml.
     */
    private int initDownloadAttempts = 0;

    /**
     * Set after a new init.xml arrives so the next reloadGui pass submits every download order of
     * the freshly parsed GUI, with a progress dialog, instead of only the missing ones.
     */
    private boolean downloadImages = false;

    FileDownloadHandler downloadHandler = new FileDownloadHandler();

    /**
     * Runnable to update GUI to application size on next UI cycle, due to keyboard
     * showing up, rotation, etc.
     */
    final SizeChangeRunner sizeChangeRunner = new SizeChangeRunner();

    /**
     * Decoded lazily by setNoConnectionIconShown; drawn by the content view's dispatchDraw while
     * showNoConnectionIcon is true.
     */
    private Drawable noConnectionIcon;
    private boolean showNoConnectionIcon;
    /**
     * Side length in pixels of the no-connection icon, recomputed from 40 dp each time
     * createContentView runs.
     */
    private int iconSize;

    /**
     * Last status acted on by onComStatusChanged; null until the first change, which keeps the
     * disconnected toast from showing at startup.
     */
    private Com.ComStatus comStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The GUI is not parsed here; in this class it is built by reloadGui, which the new layout
        // reaches when its first size report changes the width from 0 and SizeChangeRunner runs.
        super.onCreate(savedInstanceState);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // ON_AFTER_RELEASE keeps the screen on briefly after release, so the short timed acquire
        // in forceStayAwake leaves the screen lit.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "Full wake lock");

        releaseGui();
        createContentView();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            forceImageDownload = bundle.getBoolean(ProjectSelectionActivity.KEY_FORCEIMAGEDOWNLOAD);
        }

        // Both must exist before onResume's restartIdleCallbacks or any addIdleCallback, which
        // iterate and post through them.
        handler = new Handler();
        idleCallbacks = new ArrayList<>();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered before startComService so the instance == this checks in onStop and
        // shutDownActivity apply to this activity.
        instance = this;
        startComService();
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        // Releases a wake lock still held from forceStayAwake's 100 ms acquire.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Use orientation from GUI description
        int currentOrientation = getResources().getConfiguration().orientation;
        // The preferred GUI wins; otherwise findBestGui picks one for the current orientation, and
        // if neither yields a GUI the activity closes with RESULT_CANCELED.
        ProjectGui projectGui = Global.getUser().getPreferredGui();
        if (projectGui == null) {
            projectGui = Global.getUser().findBestGui(currentOrientation);
        }
        if (projectGui != null) {
            lockOrientation(projectGui.getOrientation());
            // Start to draw if we have a complete gui
            if (guiRoot != null) {
                // onPause stops tasks and frees resources but keeps guiRoot, so resuming restarts
                // the same root and asks for current values instead of reparsing.
                guiRoot.startTasks();
                guiRoot.sendRefresh();
            }

            // Rearms the idle timers that onPause cancelled, each with its full delay.
            restartIdleCallbacks();
        } else {
            makeLongToast(getString(R.string.could_not_open_project));
            shutDownActivity(RESULT_CANCELED);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-registers as the current instance and resumes drawing on the existing root without
        // rebuilding it.
        instance = this;
        if (guiRoot != null) {
            guiRoot.startDrawing();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissDialog(progressDialog);
        // Cancels every running download, including init.xml; initDownloadOrder is left as it is.
        FileDownloadHandler.cancelDownloads();
        ResourceCache.getInstance().clear();
        if (guiRoot != null) {
            guiRoot.stopTasks();
            // guiRoot is kept after freeing its resources so onResume can restart it.
            guiRoot.freeResources();
        }

        cancelIdleCallbacks();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only disconnect ComService from activity if we are not in Welfare/Panel mode, in that case
        // we always keep the connection
        if (!isWelfareOrPanelMode() && ComService.getInstance() != null) {
            // Only the current instance disconnects, so an older activity stopping after a newer
            // one has started does not cut the newer one's connection.
            if (instance == this) {
                ComService.getInstance().disconnect();
            }
        }
        dismissDialog(progressDialog);

        if (scheduledTask != null) {
            // cancel(true) interrupts the task if it is running; the firmware handler is freed
            // only when a task existed.
            scheduledTask.cancel(true);
            scheduledTask = null;
            FirmwareUpdateHandler.freeInstance();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
        releaseGui();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (guiRoot != null) {
            // startTracking is needed for onKeyLongPress to be delivered; with a down action too,
            // the down action runs now and the held action runs again on a long press.
            boolean hasKeyHeldAction = guiRoot.getKeyHeldAction(keyCode) != null;
            if (hasKeyHeldAction) {
                event.startTracking();
            }
            GuiAction actionToDo = guiRoot.getKeyDownAction(keyCode);
            if (actionToDo != null) {
                guiRoot.doAction(actionToDo);
                // Returning true also starts tracking when a held action exists, since the
                // framework tracks only keys whose onKeyDown returned true after startTracking.
                return true;
            }

            // only send to super if we didn't handle the key held action
            if (hasKeyHeldAction) {
                // A key with only a held action must still return true here, otherwise no tracking
                // starts and onKeyLongPress never fires for it.
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (guiRoot != null) {
            // Up actions are looked up independently of down actions, so one key can trigger an
            // action on both edges.
            GuiAction actionToDo = guiRoot.getKeyUpAction(keyCode);
            if (actionToDo != null) {
                guiRoot.doAction(actionToDo);
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (guiRoot != null) {
            // Reached only for keys that onKeyDown tracked, that is keys for which
            // getKeyHeldAction returned an action.
            GuiAction actionToDo = guiRoot.getKeyHeldAction(keyCode);
            if (actionToDo != null) {
                guiRoot.doAction(actionToDo);
                return true;
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // GuiRoot gets the first chance at the back key; only when it declines does the activity
        // log the exit and shut down with RESULT_CANCELED.
        boolean backHandled = guiRoot != null && guiRoot.onBackPressed();

        if (!backHandled && !"HomeControl".equals("Welfare")) {
            super.onBackPressed();
            Global.getWebServiceCom().logServer(TorsadexWebServiceCom.ServerLogLevel.Info, "User exited GUI by pressing back button", "");
            shutDownActivity(RESULT_CANCELED);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Idle timers are paused while a finger is down and rearmed with their full delay on
        // release, so a long touch or drag never counts as idle time.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            cancelIdleCallbacks();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            restartIdleCallbacks();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event, down or up, rearms the idle timers.
        restartIdleCallbacks();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    //region [Download INIT data]

    @Override
    public void onDownloadProgress(final int downloadedFiles, final int totalFiles) {
        if (progressDialog != null) {
            // The maximum is reset on every call so the dialog follows the handler's current
            // total.
            progressDialog.setMax(totalFiles);
            progressDialog.setProgress(downloadedFiles);
        }
    }

    @Override
    public void onDownloadsComplete(List<File> downloadedFiles, Boolean isInitFilesDownload)
    {
        if (isInitFilesDownload) {
            // Clearing the pending order lets reloadGui schedule a new init.xml download later; it
            // posts one only while this is null.
            initDownloadOrder = null;
        }

        dismissDialog(progressDialog);
        if (downloadedFiles != null) {
            if (isInitFilesDownload) {
                // Success path: resets the retry count, updates the GUI's local timestamp,
                // persists the user and sets downloadImages so the reloadGui pass that parses the
                // new init.xml queues every file it references.
                initDownloadAttempts = 0;
                Global.getUser().getPreferredGui().updateLocalTimeStamp();
                Global.getUser().writeToFile();
                downloadImages = true;
                reloadGui();
            }
            else {
                // A file batch finished, so reloadGui runs with downloadImages false: it starts
                // drawing if needed and checks for files still missing.
                reloadGui();
            }
        }
        else {
            // A failed file batch only dismisses the dialog; a failed init.xml download retries
            // after one second, and downloadInitXml stops after 5 attempts.
            if (isInitFilesDownload) {
                // Downloading init.xml failed, try again after a short delay
                (new Handler()).postDelayed(new Runnable() {
                    public void run() {
                        downloadInitXml();
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void reloadGui() {
        // Order of steps: verify a GUI exists, check and rewrite the version file, re-download
        // init.xml when forced or the timestamp is new, parse init.xml when there is no root, then
        // either queue all downloads or start drawing and fetch missing files.
        ProjectGui gui = Global.getUser().getPreferredGui();
        if (gui == null) {
            makeLongToast(getString(R.string.could_not_open_project));
            Global.getWebServiceCom().logServer(TorsadexWebServiceCom.ServerLogLevel.Error, "reloadGui(), unable to find a GUI", "Current project " + Global.getUser().currentProjectId);
            shutDownActivity(RESULT_CANCELED);
            return;
        }

        try {
            // The file is only tested for being readable; its first line is read and discarded,
            // and a missing or unreadable file forces a fresh download.
            InputStream versionFileInputStream = Global.getFh().readFromFile(FileHandler.FileName.VERSION, gui.getGuiDir());
            if (versionFileInputStream != null) {
                BufferedReader buf = new BufferedReader(new InputStreamReader(versionFileInputStream));
                // Previous version
                buf.readLine();
                versionFileInputStream.close();
                buf.close();
            } else {
                Debugger.e("default", "No version file found.");
                forceImageDownload = true;
            }
        } catch (Exception e) {
            Debugger.e("default", "No version file found: " + e.getMessage());
            forceImageDownload = true;
        }

        // Rewritten on every call with the app's version name, so the next call finds it and does
        // not force a download for that reason.
        Global.getFh().writeToFile(FileHandler.FileName.VERSION, gui.getGuiDir().getAbsolutePath(), BuildConfig.VERSION_NAME + "\n");

        // Try to figure out if the GUI files have been updated and we need to download
        if (forceImageDownload || gui.hasNewTimeStamp()) {
            // Cleared before the download is posted so the reloadGui call that follows the
            // download does not loop back here.
            forceImageDownload = false;

            // A pending init.xml download means a teardown and download are already under way, so
            // no second one is posted.
            if (initDownloadOrder == null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        releaseGui();
                        createContentView();
                        downloadInitXml();
                    }
                });
            }

            // Parsing waits for onDownloadsComplete, which calls reloadGui again once init.xml is
            // on disk.
            return;
        }

        // Parse file init.xml
        if (guiRoot == null) {
            InputStream inputStream = null;
            try {
                inputStream = Global.getFh().readFromFile(FileHandler.FileName.INITDATA, gui.getGuiDir());
            } catch (Exception e) {
                Debugger.e(e, "ERROR - Could not load INIT.XML");
            }

            if (inputStream == null) {
                // No init.xml on disk: fetch it and let the download completion re-enter
                // reloadGui.
                downloadInitXml();
                return;
            }

            if (guiRoot == null && inputStream != null) {
                try {
                    // The root is sized from width and height, which SizeChangeRunner copies from
                    // the content view; a later width change discards and rebuilds it.
                    guiRoot = new GuiRoot(this, width, height);
                    guiRoot.startXmlParsing(inputStream);
                } catch (XmlPullParserException e) {
                    // The partly built root is discarded before the activity closes with
                    // RESULT_XML_INVALID.
                    releaseGui();
                    Debugger.e(e, "createGui() - init.xml wasn't parsed successfully!");
                    // The stream is still closed in the finally block.
                    shutDownActivity(RESULT_XML_INVALID);
                    return;
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                        // We're just trying to close a stream
                    }
                }
            } else {
                Toast.makeText(this, "Invalid user data found.", Toast.LENGTH_SHORT).show();
                Global.getWebServiceCom().logServer(TorsadexWebServiceCom.ServerLogLevel.Error, "reloadGui() could not open XML file", "");
                shutDownActivity(RESULT_XML_NOT_FOUND);
                return;
            }
        }

        // "should always" have a root when we get this far, but lets double check
        if (guiRoot != null) {

            // Download external resources
            List<DownloadOrder> imageDownloads;
            // The flag is consumed here so only the first pass after a fresh init.xml takes the
            // bulk download path.
            if (downloadImages) {
                downloadImages = false;

                if (guiRoot != null) {
                    imageDownloads = guiRoot.downloadOrders;
                    if (guiRoot.isInitXMLParsedSuccesfully && imageDownloads.size() > 0) {
                        dismissDialog(progressDialog);
                        progressDialog = DialogBoxFactory.progressBar(this, getString(R.string.downloading_files), getString(R.string.downloading_necessary_files), imageDownloads.size());
                        FileDownloadHandler downloader = new FileDownloadHandler();
                        // false marks this as a file batch, so its completion takes the plain
                        // reloadGui branch; this activity is the listener, so the progress dialog
                        // tracks each file.
                        downloader.execute(this, false, imageDownloads.toArray(new DownloadOrder[imageDownloads.size()]));
                        // Emptied after copying to the array, so a later downloadMissingImageFiles
                        // rebuilds the list via addAllImagesAndFilesToList.
                        imageDownloads.clear();
                        try {
                            progressDialog.show();
                        } catch (Exception e) {
                            Debugger.e(DEBUG_TAG, "Failed to show dialog: " + e);
                        }
                    } else {
                        // Nothing to download, so no download's completion starts the drawing.
                        guiRoot.startDrawing();
                    }
                } else {
                    Debugger.e(this, "ERROR - Cant download images then guiRoot is null");
                }
            } else {
                // Drawing is started once per root; afterwards each call only checks for missing
                // files.
                if (!guiRoot.isFinishedWithFirstTimeDrawing) {
                    guiRoot.startDrawing();
                }
                downloadMissingImageFiles();
            }

        }
    }

    //endregion

    //region [Gui Root]

    public GuiRoot getRoot() {
        return guiRoot;
    }

    @SuppressLint("NewApi")
    public void setDebugText(String text) {
        // Any previous debug view is removed first, so at most one overlay exists at a time.
        if (debugView != null) {
            activityContentView.removeView(debugView);
        }
        debugView = new TextView(this);
        debugView.setText("DEBUG\n");
        debugView.setTextColor(Color.WHITE);
        debugView.setBackgroundColor(Color.DKGRAY);
        debugView.setTextSize(10);
        debugView.setAlpha(0.7f);

        activityContentView.addView(debugView);
        debugView.setText(text);
        // Measuring with unspecified specs gives the text's natural height, used below as the
        // overlay height.
        debugView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // The overlay takes three quarters of the width, anchored bottom right: with width 800 it
        // is 600 wide with a left margin of 200, and its top margin is height minus its measured
        // height.
        int viewWidth = (this.width * 3) / 4;
        int viewHeight = debugView.getMeasuredHeight();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
        layoutParams.leftMargin = this.width - viewWidth;
        layoutParams.topMargin = this.height - viewHeight;
        debugView.setLayoutParams(layoutParams);
        debugView.bringToFront();
    }

    /**
     * Keeps a second missing-file pass from starting while one runs; cleared by that pass's
     * completion listener, even when its result is null.
     */
    private boolean missingImagesDownloading;

    /**
     * Each download order counts as present when a GUI file has the same name, ignoring case, and
     * a length above zero: order "Lamp.PNG" matches a 1200-byte "lamp.png", while a 0-byte
     * "lamp.png" is downloaded again.
     */
    public void downloadMissingImageFiles() {
        if (guiRoot == null) {
            return;
        }
        if (missingImagesDownloading) {
            return;
        }
        if (guiRoot.downloadOrders == null || guiRoot.downloadOrders.size() == 0) {
            guiRoot.addAllImagesAndFilesToList();
        }
        List<File> gf = getGuiImages();
        ArrayList<DownloadOrder> list = guiRoot.downloadOrders;
        ArrayList<DownloadOrder> missing = new ArrayList<>(0);
        if (list != null && gf != null) {
            for (DownloadOrder downloadOrder : list) {
                boolean found = false;
                for (File f : gf) {
                    if (downloadOrder.localFileName.equalsIgnoreCase(f.getName()) && f.length() > 0) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    missing.add(downloadOrder);
                }
            }
        }
        if (missing.size() > 0) {
            missingImagesDownloading = true;
            // A separate listener shows no progress dialog and does not call reloadGui; on
            // completion it only wakes the views waiting for files through notifyWaitingViews.
            FileDownloadHandler.DownloadProgressListener listener = new FileDownloadHandler.DownloadProgressListener() {
                @Override
                public void onDownloadProgress(int downloadedFiles, int totalFiles) {
                }

                @Override
                public void onDownloadsComplete(List<File> downloadedFiles, Boolean isInitFilesDownload) {
                    if (downloadedFiles == null) {
                        Debugger.e("download", "Download complete, but downloadedFiles is null");
                    }
                    missingImagesDownloading = false;

                    if (guiRoot != null) {
                        guiRoot.notifyWaitingViews();
                    } else {
                        Debugger.e("download", "Downloaded missing files, but we have no root!");
                    }
                }
            };
            FileDownloadHandler downloader = new FileDownloadHandler();
            downloader.execute(listener, false, missing.toArray(new DownloadOrder[missing.size()]));
        }
    }

    /**
     * Non-null from the start of an init.xml download until onDownloadsComplete reports it.
     */
    FileDownloadOrder initDownloadOrder;

    @NonNull
    private static List<File> getGuiImages() {
        List<File> gf = new ArrayList<>();
        if (Global.getUser().getPreferredGui() != null) {
            gf = Global.getFh().getGuiImages(Global.getUser().getPreferredGui().getGuiDir());
        }
        return gf;
    }

    private void downloadInitXml() {

        // All GUI images are deleted before every attempt, even the one that hits the limit; the
        // new init.xml's files are fetched after it is parsed.
        List<File> oldPics = Gui2Activity.getGuiImages();
        for (File f : oldPics) {
            f.delete();
        }

        // The attempt counter is incremented only below this check, so at most 5 downloads are
        // started before the activity shuts down with RESULT_XML_NOT_FOUND.
        if (initDownloadAttempts >= 5) {
            Global.getWebServiceCom().logServer(TorsadexWebServiceCom.ServerLogLevel.Error, "Unable to download new init.xml after 5 attempts", "");
            shutDownActivity(RESULT_XML_NOT_FOUND);
            return;
        }

        ++initDownloadAttempts;
        // Stored before the UI runnable runs, so reloadGui's null check sees the pending download
        // right away.
        initDownloadOrder = new FileDownloadOrder("init.xml");
        runOnUiThread(new Runnable() {
            public void run() {
                dismissDialog(progressDialog);
                // An indeterminate spinner for the single file; onDownloadProgress only updates
                // dialogs that show counts.
                progressDialog = DialogBoxFactory.spinDialog(Gui2Activity.this, getString(R.string.downloading_files), getString(R.string.downloading_necessary_file));
                FileDownloadHandler downloader = new FileDownloadHandler();
                // true marks an init download, so completion clears initDownloadOrder, and a
                // failure schedules a retry.
                downloader.execute(Gui2Activity.this, true, initDownloadOrder);
                try {
                    progressDialog.show();
                } catch (Exception e) {
                    Debugger.e(DEBUG_TAG, "Failed to show dialog: " + e);
                }
            }
        });
    }

    //endregion

    @Override
    public void shutDownActivity(int resultCode, String message) {
        // In Welfare or panel mode onStop keeps the connection, so the disconnect happens here on
        // an explicit shutdown, and only for the current instance.
        if (isWelfareOrPanelMode() && ComService.getInstance() != null && instance == this) {
            ComService.getInstance().disconnect();
        }

        super.shutDownActivity(resultCode, message);
    }

    //region [Com]

    private void setNoConnectionIconShown(boolean showNoConnectionIcon) {
        // This only toggles the no-connection icon and redraws. postInvalidate
        // allows calls from any thread.
        this.showNoConnectionIcon = showNoConnectionIcon;
        // The icon is decoded once on first display; if decoding fails it stays null, dispatchDraw
        // skips it, and the next call to show it tries again.
        if (showNoConnectionIcon && noConnectionIcon == null) {
            try {
                // Lazy-load icon when first used
                noConnectionIcon = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.forbidden_red));
            } catch (Exception e) {
                Debugger.e(e, "Unable to load 'no connection' icon");
            }
        }
        // postInvalidate can be called from any thread and makes the view run dispatchDraw, which
        // paints or omits the icon.
        activityContentView.postInvalidate();
    }

    @Override
    public void onComStatusChanged(Com.ComStatus newStatus) {
        String message;
        // ATTEMPT_LOCAL and REMOTE count as the same state: REMOTE followed by ATTEMPT_LOCAL
        // returns here without updating comStatus, which stays REMOTE.
        if (newStatus == comStatus
                // We really don't care, at least visually, about the difference
                // between attempting local and remote
                || (newStatus == Com.ComStatus.ATTEMPT_LOCAL && comStatus == Com.ComStatus.REMOTE)
                || (newStatus == Com.ComStatus.REMOTE && comStatus == Com.ComStatus.ATTEMPT_LOCAL)) {
            // Nothing has changed
            return;
        }

        // A status with no case below, such as ATTEMPT_LOCAL arriving from another state, is only
        // recorded in comStatus.
        switch (newStatus) {
            case REMOTE:
            case LOCAL:
                message = getString(newStatus == Com.ComStatus.REMOTE
                        ? R.string.controller_connected_remotely
                        : R.string.controller_connected_locally);

                // Update GUI
                if (guiRoot != null) {
                    // Asks for current values after a (re)connection so the GUI matches the
                    // controller again.
                    guiRoot.sendRefresh();
                }

                setNoConnectionIconShown(false);
                showToast(message, 0);
                break;

            case CONNECTING:
                setNoConnectionIconShown(true);
                showToast(getString(R.string.connecting), 0);
                break;

            case WAIT_REMOTE:
                setNoConnectionIconShown(true);
                showToast(getString(R.string.waiting), 0);
                break;

            case DISCONNECTED:
                setNoConnectionIconShown(true);
                // Avoid reporting "Disconnected" to user if we just have started up
                if (comStatus != null) {
                    showToast(getString(R.string.controller_disconnected), 0);
                }
                break;
        }

        // Updated after the switch so the DISCONNECTED case can still see the previous status.
        comStatus = newStatus;
    }

    /**
     * Sends server commands to the controller
     *
     * @param command           Command to send
     * @param resultOnMainqueue Show a toast on the UI thread if the command could not be sent
     */
    public void sendServerCommand(final ControllerCommand command, boolean resultOnMainqueue) {
        // The send result is known at once; with resultOnMainqueue false a failure is not reported
        // here.
        boolean success = ComService.getInstance().sendServerCommand(command);
        if (resultOnMainqueue && !success) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Gui2Activity.this, R.string.no_server_connection, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * React to various responses from the controller
     *
     * @param command Parts of a command
     */
    @Override
    public void onComProcessTCP(final String[] command) {
        // Messages arriving before a root exists are dropped; for alarm and door messages index 1
        // holds the element id and index 2 the status, checked against the known status sets.
        if (guiRoot == null || command == null || command.length < 1) {
            return;
        }

        if (command[0].equals("alarmstatus") && command.length >= 3) {
            if (ControllerCommand.KNOWN_ALARM_STATUS.contains(command[2])) {
                // Update GUI, if needed
                if(command[2].equals("badpin")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Gui2Activity.this, R.string.alarm_status_invalid_pin, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {

                    // Elements are found by type plus match id, so an alarm and a door may share
                    // an id.
                    GuiElement e = guiRoot.getControlWithMatchId(GuiBase.EnumGuiElementType.Alarm, command[1]);
                    if (e != null) {
                        e.setControlValue(command[2]);
                    } else {
                        Debugger.e("alarm", "Unable to find alarm element with id " + command[1]);
                    }

                }
            } else {
                Debugger.e("alarm", "Unknown alarm status " + command[2]);
            }
        } else if (command[0].equals("door_status") && command.length >= 3) {
            if (ControllerCommand.KNOWN_DOOR_STATUS.contains(command[2])) {
                // Update GUI, if needed
                GuiElement e = guiRoot.getControlWithMatchId(GuiBase.EnumGuiElementType.Door, command[1]);
                if (e != null) {
                    e.setControlValue(command[2]);
                } else {
                    Debugger.e("door", "Unable to find door with id " + command[1]);
                }
            } else {
                Debugger.e("door", "Unknown door status " + command[2]);
            }
        } else if (command[0].equals("logout")) {
            // Remaining tokens are joined with single spaces: ["logout","session","expired"] gives
            // "session expired", and a bare ["logout"] gives a null message.
            String message = null;
            if (command.length > 1) {
                message = command[1];
                for (int ix = 2; ix < command.length; ++ix) {
                    message += " " + command[ix];
                }
            }
            shutDownActivity(RESULT_SERVER_LOGOUT, message);
        } else if (command[0].equalsIgnoreCase("RSN") || command[0].equalsIgnoreCase("SSN")) {
            guiRoot.processTCPcommand(command);
        }
    }

    @Override
    public void notifyHostingStatus(int daysRemaining) {
        final String message;
        // 1 day uses the one-day string, 5 uses the formatted days string, and 0 or below reports
        // hosting as expired.
        if (daysRemaining > 0) {
            message = getString(R.string.hosting_expires_in_x,
                    daysRemaining > 1
                            ? getString(R.string.x_days, daysRemaining)
                            : getString(R.string.one_day));
        } else {
            message = getString(R.string.hosting_expired);
        }

        // Built inside runOnUiThread so the dialog is created on the UI thread whichever thread
        // calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(Gui2Activity.this)
                        .setTitle(R.string.hosting_status)
                        .setMessage(message)
                        .setPositiveButton(R.string.hosting_order, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                openBrowserWithUrl(getString(R.string.subscription_url));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }
    //endregion

    private void releaseGui() {
        // Acts only when a root exists: stops its tasks, drops it, clears the shared resource
        // cache and frees the UrlMatchIdHandler instance; callers that rebuild follow it with
        // createContentView and reloadGui.
        if (guiRoot != null) {
            guiRoot.stopTasks();
            guiRoot = null;
            ResourceCache.getInstance().clear();
            UrlMatchIdHandler.freeInstance();
        }
    }

    /**
     * Creates root content view
     */
    private void createContentView() {
        // The old view is emptied before being replaced; the new layout is a fresh object, so its
        // first onSizeChanged fires again.
        if (activityContentView != null) {
            activityContentView.removeAllViews();
        }
        activityContentView = new RelativeLayout(getApplicationContext()) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);

                // Compared with the activity's stored size, which only SizeChangeRunner updates;
                // the first layout, say 1080x1920 against 0x0, always posts the runner.
                if (w == width && h == height) {
                    // Nothing has changed
                    return;
                } else {
                    // Re-align GUI on next UI cycle, will change orientation, recreate gui and set resource cache
                    sizeChangeRunner.newWidth = w;
                    sizeChangeRunner.newHeight = h;
                    // Posting defers the rebuild until after the current layout pass; the runner
                    // is shared, so two posts before it runs both use the latest size.
                    post(sizeChangeRunner);
                }
            }

            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                if (showNoConnectionIcon && noConnectionIcon != null) {
                    // Drawn over the children as a square of iconSize pixels in the top-right
                    // corner.
                    noConnectionIcon.setBounds(getWidth() - iconSize, 0, getWidth(), iconSize);
                    noConnectionIcon.draw(canvas);
                }
            }
        };
        activityContentView.setWillNotDraw(false);
        activityContentView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // 40 dp converted to pixels: at density 2.0 the icon is 80 px square.
        iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getDisplayMetrics());
        setContentView(activityContentView);
    }

    /**
     * Runnable used on next UI cycle to store the new size and recreate the GUI widgets
     * when the width has changed.
     */
    final class SizeChangeRunner implements Runnable {
        /**
         * Written by onSizeChanged just before posting and read when run.
         */
        public int newWidth, newHeight;
        @Override
        public void run() {
            Configuration configuration = getResources().getConfiguration();
            // Height is always stored; only a width change, as in a rotation from 1080x1920 to
            // 1920x1080, rebuilds the GUI, while a change to 1080x1200 keeps the root.
            height = newHeight;
            if (newWidth == width) {
                // We just changed height, resizing gui, not recreating
            } else {
                width = newWidth;
                releaseGui();
                createContentView();
                ResourceCache.getInstance().clear();
                System.gc();
                if (Global.getUser().getPreferredGui() != null) {
                    // guiRoot is null after releaseGui, so reloadGui parses init.xml again at the
                    // new width.
                    reloadGui();
                }
            }
        }
    }

    public void updateSystemSetting(String settingName, String value) {
        // Volume is a percentage mapped onto the music stream's index range: with a maximum of 15,
        // "60" gives 9 and "50" gives 7.5, rounded to 8; a value that is not a number throws
        // NumberFormatException.
        if (settingName.equals("volume")) {
            float volume = Float.parseFloat(value); // Percent
            int ix = Math.round(getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume / 100.0f);
            getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, ix, AudioManager.FLAG_PLAY_SOUND);
        } else if (settingName.equals("tts")) {
            float volume = Float.parseFloat(value);
            // Any positive number enables speech and zero or below disables it; names other than
            // volume and tts are ignored.
            boolean enabled = volume > 0;
            SharedPreferences.Editor edit = Global.getPreferences().edit();
            edit.putBoolean("tts", enabled);
            edit.apply();
        }
    }

    /**
     * Volume comes back as a percentage string: 9 of 15 gives "60.0"; tts defaults to enabled when
     * never set, and unknown names return "0".
     */
    public String getSystemSetting(String settingName) {
        String value = "0";
        if (settingName.equals("volume")) {
            int max = getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int current = getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
            float volume = current * 100.0f / max;
            value = Float.toString(volume);
        } else if (settingName.equals("tts")) {
            boolean say = Global.getPreferences().getBoolean("tts", true);
            value = say ? "1" : "0";
        } else {
            Debugger.e("setting", "Tried to get unknown setting " + settingName + ", returning " + value);
        }
        return value;
    }

    /**
     * Cached after the first lookup; other methods use this instead of the field.
     */
    private AudioManager getAudioManager() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }
        return audioManager;
    }

    public void forceStayAwake(boolean stayAwake) {
        if (stayAwake) {
            // The 100 ms timed acquire only wakes the screen; the window flags keep it on until
            // forceStayAwake(false) clears them.
            wakeLock.acquire(100); // short wake lock to turn the screen on
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * delayMs is how long the user must be inactive before run is called.
     */
    public static abstract class IdleCallback implements Runnable {
        public long delayMs;
    }

    private Handler handler;
    private ArrayList<IdleCallback> idleCallbacks;

    /**
     * Posted at once and kept in the list, so after each later input it runs again once the user
     * has been inactive for delayMs.
     */
    public void addIdleCallback(IdleCallback callback) {
        handler.postDelayed(callback, callback.delayMs);
        idleCallbacks.add(callback);
    }

    /**
     * Only removes pending posts; the list is kept so restartIdleCallbacks can repost them.
     */
    private void cancelIdleCallbacks() {
        for (IdleCallback callback : idleCallbacks) {
            handler.removeCallbacks(callback);
        }
    }

    private void restartIdleCallbacks() {
        for (IdleCallback callback : idleCallbacks) {
            // Removing before reposting restarts each timer from zero instead of adding a second
            // pending post.
            handler.removeCallbacks(callback);
            handler.postDelayed(callback, callback.delayMs);
        }
    }

    public void openExternalApp(Uri appUri) {
        Intent appIntent = null;
        String authority = appUri.getAuthority();
        if ("internet".equals(authority)) {
            String url = appUri.getQueryParameter("Url");
            if (url == null) {
                url = appUri.getQueryParameter("url");
            }
            if (url == null) {
                appIntent = toLauncherIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")));
            } else {
                if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("chrome://") && !url.startsWith("about:")) {
                    url = "http://" + url;
                }
                appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // With this application id the browser reuses one window for all links opened from
                // this app.
                appIntent.putExtra(Browser.EXTRA_APPLICATION_ID, "no.torsadex.homecontrol");
            }
        } else if ("camera".equals(authority)) {
            // The vendor camera activity is started directly only when this check passes and its
            // package is installed; otherwise the standard image-capture intent goes through
            // toLauncherIntent.
            if ("HomeControl".startsWith("Welfare") && isPackageInstalled("com.sonyericsson.android.camera")) {
                appIntent = new Intent(Intent.ACTION_MAIN);
                appIntent.setComponent(ComponentName.unflattenFromString("com.sonyericsson.android.camera/.CameraActivity"));
            } else {
                appIntent = toLauncherIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
            }
        } else if ("album".equals(authority)) {
            if ("HomeControl".startsWith("Welfare") && isPackageInstalled("com.sonyericsson.album")) {
                appIntent = new Intent(Intent.ACTION_MAIN);
                appIntent.setComponent(ComponentName.unflattenFromString("com.sonyericsson.album/.MainActivity"));
            } else {
                appIntent = toLauncherIntent(new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.INTERNAL_CONTENT_URI));
            }
        } else if ("slideshow".equals(authority)) {
            // Start slideshow as a full-screen webview
            String query = appUri.getQuery();
            // Points at the user's server, keeps the caller's query as encoded and appends the
            // user's token id and secret; the full-screen activity keeps the screen on and closes
            // on touch.
            Uri fullScreenUri = new Uri.Builder()
                    .scheme(TorsadexWebServiceCom.getWebServiceScheme(Global.getUser().serverAddress))
                    .authority(Global.getUser().serverAddress)
                    .path("welfareapp/pictures/slideshow")
                    .encodedQuery(query)
                    .appendQueryParameter("tokenId", Global.getUser().token)
                    .appendQueryParameter("tokenSecret", Global.getUser().secret)
                    .build();

            appIntent = new Intent(this, FullScreenWebActivity.class);
            appIntent.setData(fullScreenUri);
            appIntent.putExtra(FullScreenWebActivity.EXTRA_KEEP_SCREEN_ON, true);
            appIntent.putExtra(FullScreenWebActivity.EXTRA_DISMISS_ON_TOUCH, true);
        } else {
            Debugger.e("openapp", "Malformed URI or unknown app type: " + appUri);
        }

        if (appIntent != null) {
            try {
                // Started as a new task; any exception from startActivity is logged, not thrown.
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(appIntent);
            } catch (Exception e) {
                Debugger.e("openapp", "Failed to open browser intent: " + e);
            }
        } else {
            Debugger.e("openapp", "Found no matching intent for " + appUri);
        }
    }

    private Intent toLauncherIntent(Intent intent) {
        // resolveActivity returns the chooser's ResolverActivity when several apps match with no
        // default; only a single concrete match replaces the intent with a MAIN/LAUNCHER intent
        // for that component, which drops the original action and data.
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, 0);
        if (resolveInfo != null && !resolveInfo.activityInfo.name.contains("ResolverActivity")) {
            // We have only one choice, transform intent into a launcher of that choice
            // Without this it will always pop up a huge menu with all possible handler apps
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
        }
        return intent;
    }

    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which is the only way this returns false.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    private static boolean isWelfareOrPanelMode() {
        // Decides whether onStop or shutDownActivity performs the ComService disconnect.
        return "HomeControl".equals("Welfare") || "HomeControl".startsWith("SmartlyPanel");
    }
}
