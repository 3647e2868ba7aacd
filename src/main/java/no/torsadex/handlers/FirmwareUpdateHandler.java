/*
 * Refuses firmware update work: every method, getInstance included, throws a RuntimeException
 * saying this build type lacks support, so any caller reaching it fails at once.
 */
package no.torsadex.handlers;

import android.content.Context;
import android.view.LayoutInflater;

public class FirmwareUpdateHandler {

    public static FirmwareUpdateHandler getInstance() {
        throw new RuntimeException("This build type doesn't support firmware update");
    }

    public static void freeInstance() {
        throw new RuntimeException("This build type doesn't support firmware update");
    }

    public void checkForUpdate(final Context context, LayoutInflater inflater, final boolean askToScan, boolean force) {
        throw new RuntimeException("This build type doesn't support firmware update");
    }

}
