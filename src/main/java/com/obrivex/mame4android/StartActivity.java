/*
 * Launches the emulator for a game named in a VIEW intent, and downloads the game's ROM zip first
 * if the zip is missing or has the wrong size. onCreate reads game_id, rom_url and rom_size from
 * the URI's query and registers a completion receiver. Once storage permission is held, it calls
 * start_engine. start_engine starts the game, offers a download, or warns about an earlier
 * download. Each game's download id is kept in a JSON file in the app's files directory, and a
 * successful completion of this activity's download starts the game.
 */
package com.obrivex.mame4android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.seleuco.mame4droid.MAME4droid;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class StartActivity extends BaseActivity {

    /**
     * Empty when the URI lacks it. Otherwise it names both the ROM file (game_id.zip) and the
     * download record (game_id.download_info).
     */
    private String game_id = "";
    /**
     * start_engine offers a download only when this is longer than 7 characters.
     */
    private String rom_url = "";
    /**
     * Expected ROM size in bytes, as text. onCreate turns a missing or unparseable value into "0",
     * and start_engine compares it with the zip's length.
     */
    private String rom_size = "";
    /**
     * Set by start_engine and read by the receiver, which launches the game from this path rather
     * than from the reported local URI.
     */
    private String rom_full_path = "";
    private DownloadManager mDm;
    /**
     * Assigned only in file_download, so the receiver reacts only to a download enqueued by this
     * instance. onDestroy resets it to 0.
     */
    private long mId = 0;
    /**
     * On a completion broadcast for mId, looks the download up in DownloadManager and starts the
     * game only if its status is successful.
     */
    BroadcastReceiver mDownComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            String action = intent.getAction();

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)){
                if (mId == id) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(id);
                    Cursor c = mDm.query(query);
                    // A download the manager no longer knows gives an empty cursor, so nothing is
                    // started.
                    if (c.moveToFirst()) {
                        String filename="";
                        String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        if (localUri != null) {
                            File downloadedFile = new File(Uri.parse(localUri).getPath());
                            filename = downloadedFile.getName();
                        }
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            game_start(rom_full_path);
                        }
                    }
                    c.close();
                }

            } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)){
            }
        }
    };

    /**
     * Returns the id stored in game_id.download_info. It returns -1 when the file is missing,
     * empty, not JSON, or lacks downloadId, because filestr yields "" on errors and the JSON
     * exception is swallowed.
     */
    public long getDownloadId(String game_id) {
        String filename = game_id+".download_info";
        File oFile = new File(getApplication().getFilesDir(), filename);

        String jsonText = Util.filestr(oFile.getAbsolutePath());
        if (jsonText.length() > 0 ) {
            try {
                JSONObject json = new JSONObject(jsonText);
                return json.getLong("downloadId");
            } catch (Exception e) {
            }
        }
        return -1;
    }
    /**
     * Writes {"downloadId": id} over any earlier record for the game. Errors are ignored.
     */
    public void setDownloadId(String game_id, long id) {
        String filename = game_id+".download_info";
        File oFile = new File(getApplication().getFilesDir(), filename);
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("downloadId", id);
            String jsonText = jsonObj.toString();

            if (jsonText.length() > 0) {
                Util.str2file(jsonText, oFile.getAbsolutePath());
            }
        }catch (Exception e) {
        }
    }

    /**
     * A missing file or a failed delete is ignored.
     */
    public void delDownloadId(String game_id) {
        String filename = game_id+".download_info";
        try {
            File oFile = new File(getApplication().getFilesDir(), filename);
            oFile.delete();
        }catch (Exception e) {
        }
    }
    /**
     * Returns the manager's status for the id, or -1 when the query finds no entry.
     */
    public int getDownloadStatus(long id) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor c = mDm.query(query);
        int status = -1;
        if (c.moveToFirst()) {
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            status = c.getInt(columnIndex);
        }
        c.close();
        return status;
    }

    /**
     * With no usable game_id, opens the emulator's main screen. Otherwise it starts the game when
     * the zip's size matches rom_size, or shows a dialog when rom_url is long enough. Example:
     * rom_size "1048576" and a zip of 1048576 bytes launch at once, while a 1000-byte zip falls
     * through to the download path.
     */
    public void start_engine() {
        String sFileDir = getROMsDIR();

        File filesDir = getApplication().getFilesDir();
        // Canonical-path checks reject an id that would resolve outside the ROM folder or the
        // files directory, such as one containing "../". Such ids open the main screen instead.
        if (game_id.length() <= 0
                || !isInsideDir(new File(sFileDir + "/"), new File(sFileDir + "/" + game_id + ".zip"))
                || !isInsideDir(filesDir, new File(filesDir, game_id + ".download_info"))) {
            main_start();
        }else {
            rom_full_path = sFileDir+"/"  + game_id+".zip";

            File romFile = new File(rom_full_path);
            if (romFile.exists()) {
                // Parsing cannot fail here, because a non-empty game_id only comes from the same
                // URI whose rom_size onCreate reduced to a parseable number or "0".
                if (Long.parseLong(rom_size) == romFile.length() ) {
                    // file exists
                    delDownloadId(game_id);
                    game_start(romFile.getAbsolutePath());
                    return;
                }
            }

            // With 7 or fewer characters in rom_url, no dialog appears and the activity stays on
            // its layout.
            if (rom_url.length() > 7) {
                boolean file_download_ok = true;
                // 다운로드 전입니다. 다운로드를 해야 합니다.

                long id = getDownloadId(game_id);
                // getDownloadId gives -1 when nothing is recorded, so only a positive id is
                // checked with the manager.
                if (id > 0) {
                    // 다운로드중이거나 다운로드한 파일이 삭제된 상태일 수 있습니다.
                    int status = getDownloadStatus(id);
                    // Running, paused or pending leads to the in-progress dialog. Successful only
                    // drops the record and then asks the normal question. Failed drops the record
                    // and shows the in-progress dialog. Any other status, including -1 for a
                    // forgotten id, keeps the record and asks the normal question.
                    if (status == DownloadManager.STATUS_RUNNING
                            || status == DownloadManager.STATUS_PAUSED
                            || status == DownloadManager.STATUS_PENDING
                    ) {
                        // 다운로드 중입니다. 다운로드 종료 할건지 물어보고...
                        // 아니오를 선택한 경우 프로그램 종료
                        file_download_ok = false;
                    }else if (status == DownloadManager.STATUS_SUCCESSFUL ) {
                        delDownloadId(game_id);
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        delDownloadId(game_id);
                        file_download_ok = false;
                    }
                }

                // Both dialogs work alike: Back or No finishes the activity, and Yes calls
                // file_download.
                if (file_download_ok == false) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(R.string.info);
                    alertDialog.setMessage(R.string.msg_file_downloading);
                    alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Returning true consumes Back, so the dialog's own cancel handling
                            // does not also run.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                                finish();
                                return true;
                            }
                            return false;
                        }
                    });

                    alertDialog.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                // id is the earlier download read from the record. It is removed
                                // from the manager and its record deleted before a new request for
                                // the same path is enqueued.
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // stop id and file delete and download again
                                    mDm.remove(id);
                                    delDownloadId(game_id);
                                    file_download(rom_url, rom_full_path, Long.parseLong(rom_size));
                                }
                            });

                    alertDialog.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    finish();
                                }
                            });
                    alertDialog.show();

                }else{
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(R.string.question);
                    alertDialog.setMessage(R.string.msg_do_you_want_to_download_game);
                    alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                                finish();
                                return true;
                            }
                            return false;
                        }
                    });

                    alertDialog.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    file_download(rom_url, rom_full_path, Long.parseLong(rom_size));
                                }
                            });

                    alertDialog.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    finish();
                                }
                            });
                    alertDialog.show();

                }
            }
        }

    }

    /**
     * The manager and the receiver are set up before start_engine may enqueue anything, so a quick
     * completion still reaches mDownComplete.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String firstInstall = settings.getString("firstinstall","Y");
        // Wipes all default preferences, including any saved ROM folder, and stores "N". commit
        // writes synchronously, so getROMsDIR below sees the cleared settings.
        if (firstInstall == "Y") {
            SharedPreferences.Editor editor = settings.edit();
            editor.clear();
            editor.putString("firstinstall","N");
            editor.commit();
        }


        mDm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);


        // Called for its side effects: it creates the ROM folder if needed and saves its path.
        getROMsDIR();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(mDownComplete, intentFilter);


        Intent intent = getIntent();


        // Only VIEW intents carry game parameters. Any other launch leaves game_id empty, so
        // start_engine opens the main screen.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();       // schema+host+path
            if (data != null) {
                // Missing values become "" (or "0" for rom_size) and are trimmed. For example,
                // ?game_id=x1&rom_size=abc gives game_id "x1" and rom_size "0".
                game_id = data.getQueryParameter("game_id");
                if (game_id == null ) game_id = "";
                game_id = game_id.trim();

                rom_url = data.getQueryParameter("rom_url");
                if(rom_url == null) rom_url = "";
                rom_url = rom_url.trim();

                rom_size = data.getQueryParameter("rom_size");
                if (rom_size == null ) rom_size = "0";
                rom_size = rom_size.trim();
                try {
                    Long.parseLong(rom_size);
                } catch (NumberFormatException e) {
                    rom_size = "0";
                }
            }
        }

        // If permission still has to be requested, start_engine runs later from
        // onRequestPermissionsResult.
        if(checkPermission()) {
            start_engine();
        }
    }

    /**
     * Shows the info text and enqueues a request that writes directly to rom_full_path. The
     * request allows Wi-Fi or mobile data but not roaming, and shows a notification.
     */
    public void file_download(String rom_url, String rom_full_path, long rom_filesize) {

        TextView textInfo = findViewById(R.id.textInfo);
        textInfo.setVisibility(View.VISIBLE);


        Uri uri = Uri.parse(rom_url);
        DownloadManager.Request req = new DownloadManager.Request(uri);
        req.setTitle("Downloading " + game_id);
        req.setDescription(rom_url);
        req.setVisibleInDownloadsUi(true);
        req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        req.setAllowedOverRoaming(false);
        File romFile = new File(rom_full_path);
        // A stale or partial file at the target is deleted first, because the manager is given
        // this exact file as its destination.
        romFile.delete();
        req.setDestinationUri(Uri.fromFile(romFile));
        mId = mDm.enqueue(req);
        // mId lets the receiver match the completion. The saved record lets a later start_engine
        // query the status.
        if (mId != 0) {
            setDownloadId(game_id, mId);
            getDownloadId(game_id);
        }

    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links. The separator is appended so that a
     * sibling is not counted as inside: with base /a/roms, /a/roms2/x.zip fails the /a/roms/
     * prefix. An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Opens the emulator with a VIEW action and no data. CLEAR_TASK with NEW_TASK replaces this
     * task, so this activity is not kept behind it.
     */
    public void main_start() {
        Intent intent = new Intent(StartActivity.this, MAME4droid.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Passes the zip as a file URI typed application/zip in a fresh task, then finishes this
     * activity.
     */
    public void game_start(String rom_full_path) {
        Intent intent = new Intent(StartActivity.this, MAME4droid.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(rom_full_path)), "application/zip");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Uses the saved PREF_ROMsDIR_2 only if that folder exists. A missing saved folder is created
     * but still replaced by the default on this call. The default is ObriVex/roms under the app's
     * external files directory on Android 10 and later, or under shared external storage
     * otherwise. Returns "" if the folder cannot be created.
     */
    public String getROMsDIR() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String romdir = settings.getString("PREF_ROMsDIR_2", null);
        if(romdir!=null) {
            File f = new File(romdir);
            if (f.exists())
                return f.getAbsolutePath();
            else
                f.mkdirs();
        }
        File oFile;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            oFile = getExternalFilesDir("/ObriVex/roms/");
        }else{
            oFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/ObriVex/roms/");
        }
        if(!oFile.exists())
            oFile.mkdirs();

        if(oFile.exists()){
            String path = oFile.getAbsolutePath();

            setROMsDIR(path);

            return path;
        }
        return "";
    }

    /**
     * commit writes the preference synchronously.
     */
    public void setROMsDIR(String romdir) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("PREF_ROMsDIR_2",romdir);
        editor.commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Completions after this point go unseen. The saved record lets the next start_engine check
     * that download's status.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mDownComplete);
        mId = 0;
    }



    /**
     * Returns true when WRITE_EXTERNAL_STORAGE is granted or needs no runtime request (below
     * Android 6). Otherwise it requests the permission with code 1 and returns false.
     */
    public boolean checkPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        return true;
    }


    /**
     * For request code 1, a grant re-resolves the ROM folder and runs start_engine. A denial that
     * still allows a rationale asks again, and any other denial leaves the activity idle.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == 1) {
            int ii;
            for (ii=0;ii<permissions.length;ii++){
                String permission = permissions[ii];
                if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    //권한이 승인된 경우
                    if (grantResults[ii] == PackageManager.PERMISSION_GRANTED) {
                        getROMsDIR();
                        start_engine();
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        //사용자가 승인을 거부한 경우
                        checkPermission();
                    }
                }
            }

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


}
