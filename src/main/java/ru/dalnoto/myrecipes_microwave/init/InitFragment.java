/*
 * Runs the app's first-start setup and update check, then hands off to the main content fragment.
 * On a first run it checks connectivity and tries the configured servers in order until one
 * answers. It then reads that server's JSON config to build the queue of archive files in
 * dl_files. Each file is downloaded, its checksum is compared with a sibling .md5 file, and it is
 * passed to an Importer on a background thread. The Importer's finishCallback either starts the
 * next download or marks the app installed and opens the main screen. Later runs either skip
 * straight to the main screen or repeat the connectivity check when update checking is enabled.
 */
package ru.dalnoto.myrecipes_microwave.init;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.dalnoto.myrecipes_microwave.MainActivity;
import ru.dalnoto.myrecipes_microwave.R;
import ru.dalnoto.myrecipes_microwave.abstracts.MyApplication;
import ru.dalnoto.myrecipes_microwave.abstracts.MyFragment;
import ru.dalnoto.myrecipes_microwave.classes.APIClient;
import ru.dalnoto.myrecipes_microwave.classes.FragmentsManager;
import ru.dalnoto.myrecipes_microwave.classes.Importer;
import ru.dalnoto.myrecipes_microwave.classes.Settings;
import ru.dalnoto.myrecipes_microwave.utils.FileLoadingListener;
import ru.dalnoto.myrecipes_microwave.utils.FileLoadingTask;
import ru.dalnoto.myrecipes_microwave.utils.Network;

public class InitFragment extends MyFragment implements Importer.ImporterInterface, APIClient.APIClientLoginInterface {
    private static final String CLASS_NAME  = "INIT_FRAGMENT";
    /**
     * Volley timeout in milliseconds for the server probe; the config and checksum requests keep
     * Volley's default policy.
     */
    private static final int socketTimeout              = 10000;
    /**
     * Every queued file is saved under this one name, so each download overwrites the previous
     * archive once the Importer has consumed it.
     */
    private static final String DB_ARCHIVE              = "recipes.zip";
    /**
     * Directory under external storage; loadDatabaseData creates it if it is missing.
     */
    private static final String destPath                = "/recipes_temp/";

    protected View                      btnCancelDownload;
    protected TextView                  txtProgressText;
    protected ConstraintLayout          clProgressIndicator;
    protected ProgressBar               circleProgress, lineProgress;
    protected Importer                  importer;
    protected FileLoadingTask           flt;
    protected RequestQueue              queue;
    /**
     * Queue of archive file names still to download; loadDatabaseData takes from the head, and
     * failed or corrupt downloads are pushed back to the head for a retry.
     */
    protected List<String>              dl_files;
    protected int                       fragment_idx = FragmentsManager.FRM_INIT;
    /**
     * Set by the first onStart; any later onStart goes straight to the main fragment instead of
     * repeating setup.
     */
    protected boolean                   isStarted = false;
    protected Settings                  settings;
    /**
     * Reference to this fragment for use inside anonymous classes, where this would mean the inner
     * object, as in the importer Runnable.
     */
    protected InitFragment              self;
    /**
     * server is the base URL of the first server that answered; server_cfg_url is the config URL
     * sent to initAdvertising; last_update_dt is the stored date of the last successful import,
     * and empty means nothing has been imported yet.
     */
    protected String                    server_cfg_url, server, server_data_folder, server_dbfile, last_update_dt;

    public InitFragment() {
        title_res_id  = R.string.tab_init;
        layout_res_id = R.layout.tab_init;
        self = this;
    }

    public static InitFragment getInstance() {
        return getInstance( (MainActivity) null);
    }

    /**
     * Sets the hosting activity directly on the new fragment; the no-argument overload passes null
     * here.
     */
    public static InitFragment getInstance(final MainActivity activity) {
        final Bundle args = new Bundle();
        final InitFragment fragment = new InitFragment();
        fragment.setArguments(args);
        fragment.activity = activity;
        return fragment;
    }

    /**
     * Same as the activity overload, but sets parent instead of activity.
     */
    public static InitFragment getInstance(final MyFragment parent) {
        final Bundle args = new Bundle();
        final InitFragment fragment = new InitFragment();
        fragment.setArguments(args);
        fragment.parent = parent;
        return fragment;
    }

    // Создаем, настраиваем и возвращаем Представление
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the view only once, so a fragment that keeps its rootView does not repeat the
        // setup flow when the view is requested again.
        if (rootView == null) {
            Log.d(CLASS_NAME, "call onCreateView " + fragment_idx);
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            try {
                TextView txtAppVerName = rootView.findViewById(R.id.txtAppVerName);
                // A failure here, such as a missing view or package info, is logged and only
                // leaves the version label unset.
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                txtAppVerName.setText(String.format("v%s (%d)", pInfo.versionName, pInfo.versionCode));
            } catch (Exception e) {
                e.printStackTrace();
            }
            dl_files = new ArrayList<>();
            // One request queue serves the server check, the config and the checksum requests.
            queue = Volley.newRequestQueue(activity);
            activity.appbar.setVisibility(View.GONE);
            settings = new Settings(activity);
            server_data_folder = settings.getRecord("setting_data_folder");
            last_update_dt = settings.getRecord("setting_last_update");
            // A null or empty last-update value means no data has been imported yet, so the full
            // database archive is queued before any server config is read.
            if(last_update_dt == null || last_update_dt.isEmpty()) {
                dl_files.add(settings.getRecord("setting_filename"));
            }
            clProgressIndicator = rootView.findViewById(R.id.clProgressIndicator);
            circleProgress = rootView.findViewById(R.id.progressBar);
            lineProgress = rootView.findViewById(R.id.progressBar2);
            txtProgressText = clProgressIndicator.findViewById(R.id.txtProgressText);
            btnCancelDownload = rootView.findViewById(R.id.btnCancelDownload);
            btnCancelDownload.setVisibility(View.INVISIBLE);
            // The confirm button cancels the running download, which leads to onCancelled and
            // finishCallback(""), so only the current file is dropped. The other button ends the
            // whole process.
            btnCancelDownload.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d(CLASS_NAME, "call btnCancelDownload.onClick");
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setTitle(activity.getString(R.string.dlg_NetErrorTitle))
                            .setMessage(activity.getString(R.string.dlg_DownloadCancel))
                            .setCancelable(false)
                            .setPositiveButton(activity.getString(R.string.dlg_NetErrorContinue), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.d(CLASS_NAME, "Positive btn");
                                    dialog.cancel();
                                    flt.cancel(true);
                                }
                            }).setNegativeButton(activity.getString(R.string.dlg_NetErrorCancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Log.d(CLASS_NAME, "Negative btn");
                            dialog.cancel();
                            finishApplication();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
            // The IS_INSTALLED flag is written as 1 only by finishCallback after the last queued
            // file is handled; any other value counts as a first run.
            int is_installed = getApplication().getPreferences().getInt("IS_INSTALLED", 0);
            Boolean already_installed = false;
            if( is_installed == 1  ) {
                already_installed = true;
            }
            if (!already_installed) { // Если это первый запуск
                checkNetworkConnection();
            } else {
                    // With update checking on, the setup flow runs again, but the user may skip to
                    // the main screen when offline.
                    if(settings.getRecord("settings_check_updates").equals("1")) {
                        showNoConnectWarning();
                    } else {
                        // Builds a comma-joined list of config URLs without contacting any server.
                        // For servers "a,b" and config path "c", the loop gives ",ac,bc", and
                        // substring(1) drops the leading comma to give "ac,bc".
                        String server_cfg_params = "";
                        String config = settings.getRecord("setting_servers_config");
                        String[] servers = settings.getRecord("setting_servers").split(",");
                        for (String srv_name : servers) {
                            server_cfg_params = server_cfg_params + "," + srv_name + config;
                        }
                        server_cfg_url = server_cfg_params.substring(1);
                        startMainAppFragment(); // Если это не первый запуск
                    }
            }
        }
        return rootView;
    }

    // Если нет интернета - ошибка подключения
    private void showNoConnectWarning( ) {
        Log.d(CLASS_NAME, "call showNoConnectWarning");
        txtProgressText.setText(activity.getString(R.string.init_connection));
        //Если не подключено к интернету - ошибка
        if( Network.getConnectivityStatus(activity) == Network.TYPE_NOT_CONNECTED) {
            Log.d(CLASS_NAME, "Not connected");
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(activity.getString(R.string.dlg_NetErrorTitle))
                    .setMessage(activity.getString(R.string.dlg_NetErrorMessage))
                    .setCancelable(false)
                    .setNegativeButton( getString(R.string.dlg_NetErrorContinue), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            Log.d(CLASS_NAME, "Cancel btn");
                            dialog.cancel();
                            startMainAppFragment();
                        }
                    }).setPositiveButton( getString(R.string.dlg_NetErrorOk), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Log.d(CLASS_NAME, "OK btn");
                    dialog.cancel();
                    showNoConnectWarning();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            checkNetworkConnection();
        }
    }

    // Проверка доступности URL
    private void checkNetworkConnection() {
        Log.d(CLASS_NAME, "call checkNetworkConnection");
        txtProgressText.setText(activity.getString(R.string.init_connection));
        //Если не подключено к интернету - ошибка
        if( Network.getConnectivityStatus(activity) == Network.TYPE_NOT_CONNECTED) {
            Log.d(CLASS_NAME, "Not connected");
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(activity.getString(R.string.dlg_NetErrorTitle))
                    .setMessage(activity.getString(R.string.dlg_NetErrorMessage))
                    .setCancelable(false)
                    .setNegativeButton( activity.getString(R.string.dlg_NetErrorCancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            Log.d(CLASS_NAME, "Cancel btn");
                            dialog.cancel();
                            finishApplication();
                        }
                    }).setPositiveButton( activity.getString(R.string.dlg_NetErrorOk), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Log.d(CLASS_NAME, "OK btn");
                    dialog.cancel();
                    checkNetworkConnection();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            Log.d(CLASS_NAME, "Wi-fi or Mobile connected");
            // Wraps the list in a mutable ArrayList because checkServerConnect removes entries
            // from it; the fixed-size list from Arrays.asList would reject remove.
            ArrayList<String> servers = new ArrayList<String>(Arrays.asList( settings.getRecord("setting_servers").split(",") ));
            checkServerConnect( servers );
        }
    }


    // Рекурсивная проверка доступности первого или следующего сервера из списка
    private void checkServerConnect( final ArrayList<String> servers) {
        Log.d(CLASS_NAME, "call checkServerConnect " + servers.toString());
        clProgressIndicator.setVisibility(View.VISIBLE);
        // Names are trimmed so that lists written as "a, b" still give clean URLs.
        String server = servers.remove(0).trim();

        Log.d(CLASS_NAME, "Check server " + server);
        txtProgressText.setText(activity.getString(R.string.dlg_NetCheckServer));

        final String finalServer = server;
        StringRequest getRequest = new StringRequest(Request.Method.GET, server,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.d(CLASS_NAME, "call onResponse " + response);
                        clProgressIndicator.setVisibility(View.GONE);
                        // Qualified with InitFragment.this because server is also the name of this
                        // method's local variable.
                        InitFragment.this.server = finalServer;
                        loadServerConfig();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(CLASS_NAME, "call onErrorResponse " + error.getMessage());
                        if(servers.size()>0) {
                            Log.d(CLASS_NAME, "Check next server");
                            checkServerConnect(servers); // Проверяем следующий сервер (рекурсивно)
                        } else {
                            Log.d(CLASS_NAME, "Last server checked fail");
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                            alertDialogBuilder.setTitle("Ошибка загрузки!")
                                    .setMessage("Сервер приложения не доступен!")
                                    .setCancelable(true)
                                    .setNegativeButton("Завершение работы", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            finishApplication();
                                        }
                                    });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    }
                }
        );
        // Each probe waits 10 seconds per attempt, with Volley's default retry count and backoff
        // multiplier.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(getRequest);
    }

    /**
     * Fetches the JSON config from the active server and chooses one of two paths. If the config
     * lists servers, those are probed again. Otherwise dl_files is rebuilt and the download phase
     * starts. A parse failure or request error still moves on to loadDatabaseData with dl_files as
     * it stands.
     */
    private void loadServerConfig() {
        server_cfg_url = server + settings.getRecord("setting_servers_config");
        Log.d(CLASS_NAME, "call loadServerConfig: " + server_cfg_url);

        server_dbfile = settings.getRecord("setting_filename");
        txtProgressText.setText(activity.getString(R.string.dlg_NetLoadConfig));

        StringRequest getRequest = new StringRequest(Request.Method.GET, server_cfg_url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.d(CLASS_NAME, "call onResponse: " + response);

                        try {
                            JSONObject configJSONObject = new JSONObject(response);

                            // An empty or missing setting_servers yields "", and "".split(",")
                            // gives a one-element list [""], so the size check alone is always
                            // true; only the isEmpty test sends control to the download branch.
                            final String servers = configJSONObject.optString( "setting_servers", "" );
                            ArrayList<String> srv = new ArrayList<>(Arrays.asList( servers.split(",") ));
                            if( !servers.isEmpty() && srv.size() > 0) {
                                // The new list replaces the settings list. The server that answers
                                // first becomes active, and its own config is then loaded through
                                // this method again.
                                checkServerConnect(srv);
                            } else {
                                // Clears the list built in onCreateView so the config decides the
                                // full queue; missing keys keep the values read from settings.
                                dl_files.clear();
                                server_dbfile = configJSONObject.optString( "setting_filename", server_dbfile );
                                server_data_folder = configJSONObject.optString( "data_folder", server_data_folder );
                                // On a first import the full archive comes first, followed by
                                // every update file; otherwise only updates dated at or after the
                                // last import are queued.
                                if (last_update_dt.isEmpty()) {// Если данные вообще не загружались
                                    dl_files.add(server_dbfile);
                                }
                                // A missing updates array throws here, and the catch below then
                                // starts downloads with whatever was queued before the throw.
                                JSONArray updateJSONArray = configJSONObject.getJSONArray("updates");
                                for(int i =0; i < updateJSONArray.length(); i++) {
                                    if(last_update_dt.isEmpty() || checkUpdateRequired(updateJSONArray.getString(i), last_update_dt)) {
                                        dl_files.add(updateJSONArray.getString(i));
                                    }
                                }

                                // optInt gives 0 when popular_recipe is absent, so 0 is stored in
                                // that case.
                                int recipe_idx = configJSONObject.optInt("popular_recipe");
                                settings.setRecord("settings_popular_recipe", Integer.toString(recipe_idx));

                                loadDatabaseData();
                            }
                        } catch (final Exception e) {
                            Log.d(CLASS_NAME, "Error parse server JSON from server: " + server);
                            e.printStackTrace();
                            loadDatabaseData();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(CLASS_NAME, "call onErrorResponse: " + error.getMessage());
                        loadDatabaseData();
                    }
                }
        );
        queue.add(getRequest);
    }

    // Сравнение даты обновления из имени файла с годом и месяцем последнего обновления
    private boolean checkUpdateRequired( String update_file_name, String last_update ) {
        last_update = last_update.split(" ")[0];
        final String[] last_update_array = last_update.split("-");
        last_update = last_update_array[0] + last_update_array[1];
        int last_update_int = Integer.parseInt(last_update);

        update_file_name = update_file_name.replace(".zip","");
        String[] n_parts = update_file_name.split("_");
        if( Integer.parseInt(n_parts[1]) >= last_update_int) {
            return true;
        }
        return false;
    }

    // Подключение к серверу для загрузки файлов базы данных
    private void loadDatabaseData() {
        Log.d(CLASS_NAME, "call loadDatabaseData");
        // Called on every pass, so advertising is initialised again for each queued file as well
        // as in startMainAppFragment.
        activity.initAdvertising("InitFragment", server_cfg_url);
        clProgressIndicator.setVisibility(View.VISIBLE);
        circleProgress.setVisibility(View.INVISIBLE); // прячем кружок - показываем прогресс
        lineProgress.setVisibility(View.VISIBLE); // Показываем процент загрузки файлов
        btnCancelDownload.setVisibility(View.VISIBLE);

        // Login is also attempted on every pass while a user login is stored;
        // LoginFinishedCallback handles the result separately from the download chain.
        if(!settings.getRecord("user_login").isEmpty()) {
            client.registerCallback(this);
            client.login( null );
        }

        if(dl_files.size()>0) {
            // server_dbfile keeps the current name after removal so that progress text and retry
            // handlers can refer to it and put it back at the head.
            server_dbfile = dl_files.get(0);
            dl_files.remove(0);

            final String url = server + server_data_folder + server_dbfile;
            final File destPathFolder = new File(Environment.getExternalStorageDirectory() + destPath);
            if (!destPathFolder.exists()) {
                Log.d(CLASS_NAME, "Create recipe temp dir (" + destPath + ")");
                destPathFolder.mkdirs();
            }

            final File destFile = new File(destPathFolder.getPath() + "/" + DB_ARCHIVE);

            flt = new FileLoadingTask(url, destFile, new FileLoadingListener() {
                        @Override
                        public void onBegin() {
                            Log.d("FileLoadingTask", "call onBegin url:" + url);

                        }
                        @Override
                        public void onProgress(int procent, int totalDownloadSize, int downloadPerSecond) {
                            procent = (int) (((float) procent / (float) totalDownloadSize) * 100);
                            // Below 100 KB/s the speed is shown in whole kilobytes. Above that it
                            // is shown in megabytes with one decimal: 204800 B/s gives 200 KB and
                            // then 200/1024 ≈ 0.2 MB.
                            int kb_per_s = downloadPerSecond / 1024;
                            String speed = "";
                            if (kb_per_s < 100) {
                                speed = kb_per_s + " Кб";
                            } else {
                                speed = String.format("%.1f Мб", (float) kb_per_s / 1024);
                            }
                            txtProgressText.setText(activity.getString(R.string.dlg_DownloadText) + server_dbfile + " " + procent + "%\n" + speed + "/с");
                            lineProgress.setProgress(procent);
                            Log.d(CLASS_NAME, "Downloading " + procent);
                        }
                        @Override
                        public void onSuccess() {
                            Log.d(CLASS_NAME, "call FileLoadingTask.onSuccess");
                            // The archive is imported only after checkDatabaseFileChecksum has
                            // compared it with the server's .md5 file or the user has chosen to
                            // continue without a match.
                            checkDatabaseFileChecksum(url, destFile);
                        }
                        @Override
                        public void onFailure(Throwable error, int statusCode) {
                            Log.d(CLASS_NAME, "call FileLoadingTask.onFailure " + statusCode);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                            alertDialogBuilder.setTitle(activity.getString(R.string.dlg_NetErrorTitle))
                                    .setMessage(activity.getString(R.string.dlg_DownloadError) + "\n\n" + error.getMessage()+ " Code:" + statusCode)
                                    .setCancelable(false)
                                    .setPositiveButton( activity.getString(R.string.dlg_NetErrorOk), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {
                                            Log.d(CLASS_NAME, "Cancel btn");
                                            dialog.cancel();
                                            // Putting the same file back at the head makes the
                                            // next loadDatabaseData download it again instead of
                                            // moving on.
                                            dl_files.add(0, server_dbfile);
                                            loadDatabaseData();
                                        }
                                    }).setNegativeButton( activity.getString(R.string.dlg_NetErrorCancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Quitting here removes the partial archive so that no
                                    // leftover file stays in the temp directory.
                                    destFile.delete();
                                    finishApplication();
                                }
                            }
                            );
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                        @Override
                        public void onEnd() {
                            Log.d(CLASS_NAME, "call FileLoadingTask.onEnd");
                            clProgressIndicator.setVisibility(View.GONE);
                        }
                        @Override
                        public void onCancelled() {
                            Log.d(CLASS_NAME, "call FileLoadingTask.onCancelled");
                            destFile.delete();
                            finishCallback("");
                        }

                    }
            );
            flt.execute();
        } else {
            finishCallback("");
        }

    }

    
    /**
     * The local MD5 is computed before the request, and the server value is fetched from fileUrl +
     * ".md5". A match imports at once. A mismatch lets the user either re-download the file or
     * import it anyway. If the .md5 request fails, the user can only quit or import unchecked.
     */
    private void checkDatabaseFileChecksum( final String fileUrl, final File destFile ) {
        Log.d(CLASS_NAME, "call checkDatabaseFileChecksum fileUrl:" + fileUrl + " destFile:" + destFile.getAbsolutePath());
        final String md5 = Network.md5_file(destFile.getAbsolutePath());

        StringRequest getRequest = new StringRequest(Request.Method.GET, fileUrl + ".md5",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.d(CLASS_NAME, "call checkDatabaseFileChecksum.onResponse md5:" + response );
                        // The uppercase step has no effect on the result, because the comparison
                        // below ignores case anyway; the response must contain only the hash,
                        // since surrounding whitespace or extra text makes it differ.
                        final String server_md5 = response.toUpperCase();
                        if(!md5.equalsIgnoreCase( server_md5 )) {
                            // Выдаем сообщение, о том что md5 не совпадает и предлогаем запустить процедуру установки данных или отменить
                            Log.d(CLASS_NAME, "ERROR! md5 test failed - server md5:" + server_md5 + " downloaded:" + md5);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                            alertDialogBuilder.setTitle(activity.getString(R.string.dlg_NetErrorTitle))
                                    .setMessage(activity.getString(R.string.dlg_NetMd5Error))
                                    .setCancelable(false)
                                    .setPositiveButton( activity.getString(R.string.dlg_NetErrorOk), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {
                                            Log.d(CLASS_NAME, "Cancel btn");
                                            dialog.cancel();
                                            destFile.delete();
                                            // The corrupt archive is deleted and its name is
                                            // queued again at the head, so it is fetched a second
                                            // time.
                                            dl_files.add(0, server_dbfile);
                                            loadDatabaseData();
                                        }
                                    }).setNegativeButton( activity.getString(R.string.dlg_NetErrorContinue), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Log.d(CLASS_NAME, "OK btn");
                                    dialog.cancel();
                                    parseExternalDatabaseFile(destFile);
                                }
                            }
                            );
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        } else {
                            Log.d(CLASS_NAME, "md5 test OK - server md5:" + server_md5 + " downloaded:" + md5);
                            parseExternalDatabaseFile(destFile);
                        }

                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(CLASS_NAME, "call checkDatabaseFileChecksum.onErrorResponse " + error.getMessage());
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                        alertDialogBuilder.setTitle(activity.getString(R.string.dlg_NetErrorTitle))
                                .setMessage(activity.getString(R.string.dlg_NetMd5Error))
                                .setCancelable(false)
                                .setPositiveButton( activity.getString(R.string.dlg_NetErrorCancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        Log.d(CLASS_NAME, "Cancel btn");
                                        dialog.cancel();
                                        finishApplication();
                                    }
                                }).setNegativeButton( activity.getString(R.string.dlg_NetErrorContinue), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Log.d(CLASS_NAME, "OK btn");
                                dialog.cancel();
                                parseExternalDatabaseFile(destFile);
                            }
                        }
                        );
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
        );
        queue.add(getRequest);
    }

    /**
     * Runs the import on a new thread to keep the UI thread free. The Importer reports progress
     * through callerCallback and completion through finishCallback, passing last_update_dt so it
     * knows what data is already present.
     */
    private void parseExternalDatabaseFile(final File destFile) {
        Log.d(CLASS_NAME, "call parseExternalDatabaseFile destFile:" + destFile.getAbsolutePath());

        clProgressIndicator.setVisibility(View.VISIBLE);
        Runnable importerRun = new Runnable() {
            @Override
            public void run() {
                importer = new Importer(activity, db, destFile);
                importer.registerCallback(self);
                importer.importData(self.last_update_dt);
            }
        };
        new Thread(importerRun).start();
    }


    /**
     * Ends the process outright instead of finishing the activity, so no further lifecycle
     * callbacks or pending Volley responses are handled.
     */
    private void finishApplication() {
        Log.d(CLASS_NAME, "call finishApplication");
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }


    @Override
    public void onStart() {
        Log.d(CLASS_NAME, "call InitFragment.onStart");
        super.onStart();
        // Registers this fragment as current with FragmentsManager before onShow updates the
        // navigation state.
        FragmentsManager.setCurFragment(fragment_idx);
        this.onShow();
        // The first onStart comes during normal creation while setup is still running. A later
        // one, after the fragment has been stopped, skips setup and shows the main screen.
        if(isStarted) {
            startMainAppFragment();
        } else {
            isStarted = true;
        }
    }


    // Called when user selects this fragment
    @Override
    public void onShow() {
        super.onShow();
        Log.d(CLASS_NAME, "call onShow " + fragment_idx);
        activity.navigationView.getMenu().findItem(R.id.nav_categories).setChecked(true);
    }

    @Override
    public void callerCallback(final String text, final int procent) {
        Log.d(CLASS_NAME, "call exporterCallback text:" + text);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtProgressText.setText(activity.getString(R.string.init_import) + " " + text + " " + procent + "%");
                lineProgress.setProgress(procent);
            }
        });
    }


    @Override
    public void finishCallback(String dt) {
        Log.d(CLASS_NAME, "call finishCallback");
        if(!dt.isEmpty()) {
            settings.setRecord("setting_last_update", dt);
        }
        if(dl_files.size()>0) {
            // The importer calls back on its own thread; the next download starts on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadDatabaseData();
                }
            });
        } else {
            // Marks the install complete only after the queue is empty; a failure here is logged
            // and the main screen still opens.
            try {
                SharedPreferences mSettings = ((MyApplication) getActivity().getApplicationContext()).getPreferences();
                SharedPreferences.Editor editor = mSettings.edit();
                editor.putInt("IS_INSTALLED", 1);
                editor.apply();
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                startMainAppFragment();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts to the UI thread because callers include the importer thread. server_cfg_url holds
     * whatever the path taken set: the joined list from onCreateView, the single URL from
     * loadServerConfig, or null if neither ran.
     */
    private void startMainAppFragment() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.toolbar.setVisibility(View.VISIBLE);
                activity.appbar.setVisibility(View.VISIBLE);
                txtProgressText.setText(activity.getString(R.string.init_finished));
                ConstraintLayout clInitFragment = rootView.findViewById(R.id.clInitFragment);
                clInitFragment.setVisibility(View.GONE);
                // Switches the content area to the begin fragment; the init layout is hidden first
                // so it does not show behind the new content.
                FragmentsManager.changeContentFragment(FragmentsManager.FRM_BEGIN, false);
                activity.initAdvertising("InitFragment", server_cfg_url);
            }
        });
    }

    @Override
    public void LoginFinishedCallback( JSONObject json ) {
        Log.d(CLASS_NAME, "call LoginFinishedCallback json:" + json);
        if(json.optString("status").equals("false")) {
            settings.setRecord("user_author_id", "" );
            settings.setRecord("user_token", "" );
            activity.getUserInfo();
        }
    }

} // class
