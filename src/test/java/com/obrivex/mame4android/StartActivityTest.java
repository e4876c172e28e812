package com.obrivex.mame4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.seleuco.mame4droid.MAME4droid;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** What StartActivity does, each case started as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * Granted in setUp so that StartActivity gets past its permission check; the two permission
     * tests deny it again.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String URL = "http://localhost:8000/pacman.zip";
    /**
     * rom_size=4 matches the four characters rom(dir, 4) writes, so that zip counts as the game on
     * disk, while rom(dir, 3) gives a size that does not match.
     */
    private static final String GAME = "game_id=pacman&rom_url=" + URL + "&rom_size=4";

    /**
     * Gives each test fresh folders for the ROM-folder preference, and removes them after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private DownloadManager downloads;
    /**
     * The default ROM folder; the tests expect the app to look for and download pacman.zip here
     * unless the preference names another folder that exists.
     */
    private File roms;
    /**
     * The JSON file in which the app keeps the download id for pacman; tests write it to stand for
     * an earlier download and check when the app deletes or rewrites it.
     */
    private File info;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(STORAGE);
        downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Robolectric numbers the first request 0, which the app takes for "no download": use it up.
        downloads.enqueue(new DownloadManager.Request(Uri.parse("http://localhost:8000/other.zip")));
        roms = app.getExternalFilesDir("/ObriVex/roms/");
        info = new File(app.getFilesDir(), "pacman.download_info");
    }

    /**
     * A null query gives the plain launcher start, any other query a deep link. setup() drives the
     * activity through create, start and resume, so the dialogs and starts made then are visible
     * when it returns.
     */
    private StartActivity start(String query) {
        Intent intent = query == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse("mame4android://start?" + query));
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    /** The next activity started that is not the permission prompt, or null. */
    private static Intent started(StartActivity activity) {
        Intent intent;
        // The permission prompt is started by an intent with no component, so such intents are
        // dropped and the loop stops at the first explicit one or at an empty queue. Each intent
        // it reads is consumed and no later call returns it.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null && intent.getComponent() == null) {
        }
        return intent;
    }

    /**
     * Null when no dialog has been shown in this test, which is what the tests that expect no
     * offer rely on.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling the main looper after the click runs the work the handler posted, such as queuing a
     * download or finishing, before the test asserts.
     */
    private static void answer(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertDialog(int title, int message) {
        assertEquals(app.getString(title), shadowOf(dialog()).getTitle().toString());
        assertEquals(app.getString(message), shadowOf(dialog()).getMessage().toString());
    }

    /**
     * Stands for a download the app queued on an earlier run: the id comes from a real enqueue and
     * goes into the info file as the app writes it. The status is set afterwards, for the app to
     * read when it checks that id. After setUp's request, the first call gets id 1.
     */
    private void queue(int status) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(URL));
        Util.str2file("{\"downloadId\":" + downloads.enqueue(request) + "}", info.getAbsolutePath());
        shadowOf(request).setStatus(status);
    }

    /**
     * A null rom means a start without data or type. The flags are compared under a mask, so other
     * flags may be set too.
     */
    private static void assertEmulator(Intent intent, File rom) {
        assertEquals(MAME4droid.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(rom == null ? null : Uri.fromFile(rom), intent.getData());
        assertEquals(rom == null ? null : "application/zip", intent.getType());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, intent.getFlags() & flags);
    }

    /**
     * bytes takes the first characters of the four-character zip signature: 4 writes all of them,
     * 3 one fewer, and a value above 4 throws.
     */
    private File rom(File dir, int bytes) {
        File zip = new File(dir, "pacman.zip");
        Util.str2file("PK\3\4".substring(0, bytes), zip.getAbsolutePath());
        return zip;
    }

    @Test
    public void plainStartOpensTheEmulatorWithoutARom() {
        assertEmulator(started(start(null)), null);
    }

    @Test
    public void gameOnDiskStartsTheEmulatorWithItsZip() {
        File zip = rom(roms, 4);
        // A leftover download id; the test shows the app deletes it once the zip is already on
        // disk.
        Util.str2file("{\"downloadId\":7}", info.getAbsolutePath());

        StartActivity activity = start(GAME);

        assertEmulator(started(activity), zip);
        assertTrue(activity.isFinishing());
        assertFalse(info.exists());
    }

    @Test
    public void zipOfAnotherSizeIsOfferedForDownloadInstead() {
        rom(roms, 3);
        StartActivity activity = start(GAME);

        assertNull(started(activity));
        assertDialog(R.string.question, R.string.msg_do_you_want_to_download_game);
    }

    @Test
    public void missingGameIsOfferedAndYesQueuesItsDownload() {
        StartActivity activity = start(GAME);
        assertDialog(R.string.question, R.string.msg_do_you_want_to_download_game);
        // The info text stays hidden while the offer is open and shows once the download is
        // queued.
        assertEquals(View.GONE, activity.findViewById(R.id.textInfo).getVisibility());

        answer(AlertDialog.BUTTON_POSITIVE);

        // Request 1 is the app's, because setUp used up id 0.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(1));
        assertEquals(Uri.parse(URL), request.getUri());
        assertEquals(Uri.fromFile(new File(roms, "pacman.zip")), request.getDestination());
        assertEquals("Downloading pacman", request.getTitle().toString());
        assertEquals("{\"downloadId\":1}", Util.filestr(info.getAbsolutePath()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textInfo).getVisibility());
    }

    @Test
    public void noToTheOfferFinishesWithoutADownload() {
        StartActivity activity = start(GAME);
        answer(AlertDialog.BUTTON_NEGATIVE);

        assertTrue(activity.isFinishing());
        // The single request is setUp's own, so answering no queued nothing.
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void romUrlTooShortOffersNothing() {
        // Nothing happens at all with this rom_url: no offer, no start, and the activity stays
        // open.
        StartActivity activity = start("game_id=pacman&rom_url=http://&rom_size=4");

        assertNull(dialog());
        assertNull(started(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void finishedDownloadStartsTheEmulatorWithTheRom() {
        StartActivity activity = start(GAME);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Both requests are marked successful, so only the id in the broadcast tells them apart;
        // the completion of id 0 must be ignored.
        shadowOf(shadowOf(downloads).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(shadowOf(downloads).getRequest(1)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        complete(0);
        assertNull("another download's completion", started(activity));

        complete(1);
        assertEmulator(started(activity), new File(roms, "pacman.zip"));
        assertTrue(activity.isFinishing());
    }

    /**
     * Idling lets the receiver the activity registered handle the broadcast before the caller
     * looks for a started activity.
     */
    private void complete(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadUnderWayIsAskedForAndYesQueuesItAgain() {
        // Leaves request 1 running. Yes then removes it from the manager, queues the download
        // again as id 2 and records that id.
        queue(DownloadManager.STATUS_RUNNING);
        start(GAME);
        assertDialog(R.string.info, R.string.msg_file_downloading);

        answer(AlertDialog.BUTTON_POSITIVE);

        assertNull(shadowOf(downloads).getRequest(1));
        assertEquals(Uri.parse(URL), shadowOf(shadowOf(downloads).getRequest(2)).getUri());
        assertEquals("{\"downloadId\":2}", Util.filestr(info.getAbsolutePath()));
    }

    @Test
    public void failedDownloadIsForgottenAndAskedForAndBackFinishes() {
        // The failed download is forgotten as soon as the dialog shows, and the back key closes
        // the dialog and finishes the activity.
        queue(DownloadManager.STATUS_FAILED);
        StartActivity activity = start(GAME);
        assertDialog(R.string.info, R.string.msg_file_downloading);
        assertFalse(info.exists());

        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertTrue(activity.isFinishing());
    }

    @Test
    public void succeededDownloadIsForgottenAndOfferedAgain() {
        // A successful status with no zip on disk is dropped, and the game is offered for download
        // again.
        queue(DownloadManager.STATUS_SUCCESSFUL);
        start(GAME);

        assertDialog(R.string.question, R.string.msg_do_you_want_to_download_game);
        assertFalse(info.exists());
    }

    @Test
    public void unsafeGameIdFallsBackToThePlainStart() {
        // A game id holding a path step is not used; the app falls back to the plain start and
        // offers nothing.
        StartActivity activity = start("game_id=../x&rom_url=" + URL + "&rom_size=4");

        assertEmulator(started(activity), null);
        assertNull(dialog());
    }

    @Test
    public void storagePermissionIsRequestedAndTheStartGoesOnOnceGranted() {
        // With the permission denied, the app asks with request code 1 and starts nothing until
        // the result arrives, which the test then delivers by hand.
        shadowOf(app).denyPermissions(STORAGE);
        StartActivity activity = start(null);

        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(started(activity));

        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});

        assertEmulator(started(activity), null);
    }

    @Test
    public void refusedPermissionIsAskedAgainOnlyWhenARationaleIsDue() {
        shadowOf(app).denyPermissions(STORAGE);
        StartActivity activity = start(null);
        int[] refused = {PackageManager.PERMISSION_DENIED};

        // A refusal with no rationale due leaves the last request the same object, meaning no new
        // prompt; once a rationale is due, the app asks again with the same code.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(1, new String[] {STORAGE}, refused);
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        activity.onRequestPermissionsResult(1, new String[] {STORAGE}, refused);
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void romFolderIsThePreferenceWhenItExists() throws Exception {
        File folder = tmp.newFolder("roms");
        // firstinstall is set to N so that the first-start clearing does not wipe the folder
        // preference.
        preferences().edit().putString("firstinstall", "N").putString("PREF_ROMsDIR_2", folder.getPath()).commit();
        File zip = rom(folder, 4);

        assertEmulator(started(start(GAME)), zip);
    }

    @Test
    public void romFolderIsTheDefaultOneStoredWhenThePreferredOneIsGone() {
        // A path that is never created, so the preferred folder does not exist.
        String gone = new File(tmp.getRoot(), "gone").getPath();
        preferences().edit().putString("firstinstall", "N").putString("PREF_ROMsDIR_2", gone).commit();

        start(GAME);

        // The app stores the default folder's absolute path in place of the missing one and
        // creates that folder.
        assertEquals(roms.getAbsolutePath(), preferences().getString("PREF_ROMsDIR_2", null));
        assertTrue(roms.isDirectory());
        assertDialog(R.string.question, R.string.msg_do_you_want_to_download_game);
    }

    @Test
    public void firstStartClearsThePreferencesOnce() {
        // A key written before the first start is gone afterwards, while keys written after
        // firstinstall is N survive a later start.
        preferences().edit().putString("left", "over").commit();
        start(null);
        assertNull(preferences().getString("left", null));
        assertEquals("N", preferences().getString("firstinstall", null));

        preferences().edit().putString("kept", "yes").commit();
        start(null);
        assertEquals("yes", preferences().getString("kept", null));
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
