/*
 * Starts StartActivity once in Robolectric with the intent named by -Dlink, or with the launcher
 * intent when it is absent, then prints what followed. If the activity asked for the storage
 * permission, the grant is given and delivered before the dialog is read, since the start goes on
 * only after the grant. The main looper is idled after the grant and after any click, so posted
 * work has run before the printing. It then prints the dialog, the info text's visibility, each
 * explicit activity started, each queued download and whether the activity is finishing.
 */
package com.obrivex.mame4android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Starts the app in its host, Robolectric, as a person would; not a test (Surefire's plain run leaves it out).
 * -Dlink=URI opens StartActivity by that deep link (none: the launcher start); the storage permission is
 * granted at its prompt; -Danswer=yes|no answers a dialog that shows. Prints what the app showed and did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Code 1 is the request code the tests observe StartActivity using for this prompt.
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            shadowOf(app).grantPermissions(storage);
            activity.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        }
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            String answer = System.getProperty("answer", "");
            if (!answer.isEmpty()) {
                System.out.println("answer: " + answer);
                // Any answer other than "yes" clicks the negative button.
                dialog.getButton(answer.equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE)
                        .performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        boolean shown = activity.findViewById(R.id.textInfo).getVisibility() == View.VISIBLE;
        System.out.println("textInfo shown: " + shown);

        Intent started;
        // Reads every started intent, skipping those without a component, which is how the
        // permission prompt is started.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (started.getComponent() == null) continue; // the permission prompt
            System.out.println("started: " + started.getComponent().getClassName()
                    + " data=" + started.getData() + " type=" + started.getType());
        }
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE));
        // Ids are numbered from 0 in this shadow; a null request is skipped, as for a download the
        // app removed before queuing it again.
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            if (request != null) {
                System.out.println("download queued: " + shadowOf(request).getUri()
                        + " -> " + shadowOf(request).getDestination());
            }
        }
        System.out.println("finishing: " + activity.isFinishing());
    }
}
