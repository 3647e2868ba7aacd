/*
 * Base for GUI screens: subclasses supply reloadGui and the Com listener callbacks, and this class
 * handles background refresh, service connection and result reporting. A single-thread scheduled
 * executor reports device status and fetches user data every 600 seconds. It is started in
 * onCreate, replaced on every onResume with a 1-second first run, and stopped in onPause.
 * shutDownActivity returns a result carrying the current project name. startComService connects to
 * the ComService singleton, starting the service and waiting on a background thread if no instance
 * exists yet.
 */
package no.torsadex.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import no.torsadex.Debugger;
import no.torsadex.Global;
import no.torsadex.com.Com;
import no.torsadex.services.ComService;

public abstract class GuiActivity extends BaseActivity implements Com.OnComListener {
    public static final String EXTRA_PROJECT_NAME = "projectName";
    public static final String EXTRA_SHUTDOWN_REASON = "shutdownReason";
    
    public static final int RESULT_PROJECT_UNAVAILABLE = RESULT_FIRST_USER;
    public static final int RESULT_XML_NOT_FOUND = RESULT_FIRST_USER + 1;
    public static final int RESULT_XML_INVALID = RESULT_FIRST_USER + 2;
    public static final int RESULT_WRONG_ALARM_PIN = RESULT_FIRST_USER + 3;
    public static final int RESULT_SERVER_LOGOUT = RESULT_FIRST_USER + 4;
    
    /**
     * Non-null means an executor is scheduled. onPause clears it, so the next start does not
     * cancel a task that was already shut down.
     */
    ScheduledFuture refreshTask;
    ScheduledExecutorService refreshExecutor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onResume follows onCreate, so this 600-second task is normally replaced almost at once
        // by the resume one.
        startPeriodicRefresh(false);
    }

    @Override
    protected void onResume() {
    	super.onResume();
        startPeriodicRefresh(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (refreshTask != null) {
            // cancel(true) interrupts a refresh in progress. shutdownNow discards the executor,
            // and a new one is built on the next resume.
            refreshTask.cancel(true);
            refreshExecutor.shutdownNow();
            refreshTask = null;
       }
    }

    public void shutDownActivity(int result) {
        shutDownActivity(result, null);
    }
    
    public void shutDownActivity(int result, String shutdownReason) {
        Intent resultIntent = new Intent();
        // The project name is added only when a current project exists; the reason is added only
        // when one is given.
        if (Global.getUser().getCurrentProject() != null) {
        	resultIntent.putExtra(EXTRA_PROJECT_NAME, Global.getUser().getCurrentProject().name);
        }
        if (shutdownReason != null) {
        	resultIntent.putExtra(EXTRA_SHUTDOWN_REASON, shutdownReason);
        }
        setResult(result, resultIntent);
        finish();
    }

    public abstract void reloadGui();

    private void startPeriodicRefresh(boolean activityStarted) {
        // Cancelling the previous task before building a new executor keeps at most one refresh
        // schedule running.
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshExecutor.shutdownNow();
        }
        refreshExecutor = Executors.newSingleThreadScheduledExecutor();
    	refreshTask = refreshExecutor.scheduleAtFixedRate(new Runnable() {
			
			@Override
			public void run() {
				Global.getWebServiceCom().sendReportDeviceStatus(Global.getUser().token, Global.getUser().secret);
				Global.getWebServiceCom().sendGetUserData(Global.getUser().token, Global.getUser().secret, null);
			}
		}, activityStarted ? 1 : 600, 600, TimeUnit.SECONDS);
    }
    
    public void startComService() {
        if(ComService.getInstance() != null) {
            ComService.getInstance().connect(this);
        } else {
            startService(new Intent(this, ComService.class));
            new Thread() {
                @Override
                public void run() {
                    // Polls every 30 ms until the started service publishes its instance. An
                    // interrupt is only logged, and polling continues.
                    while(ComService.getInstance() == null) {
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                            Debugger.e(e, "startComService: " + e);
                        }
                    }
                    // Here connect is called from the polling thread, not the UI thread as in the
                    // branch above.
                    ComService.getInstance().connect(GuiActivity.this);
                }
            }.start();
        }
    }
    
    public void dismissDialog(Dialog dlg) {
		// Exceptions from dismiss, for example when the window is already gone, are logged and
		// swallowed.
		if (dlg != null && dlg.isShowing()) {
			try {
				dlg.dismiss();
			} catch (Exception e) {
				Debugger.e("default", "Exception dismissing dialog: " + e.getMessage());
			}
		}
	}
}
