/*
 * Provides the app's settings screen. The activity applies the saved interface language, hosts a
 * preference fragment, and lets a tapped path field be filled from a folder chooser. On Android 6
 * and later, the fragment keeps backup options in the default shared preferences and asks for
 * contacts, call-log and SMS permissions before a backup switch may stay on. It also rewrites
 * stored non-empty folder paths that no longer exist to their nearest existing parent. Changes to
 * the backup switches or periods only raise flags, which onDestroy reads to schedule or cancel the
 * repeating contacts and logs alarms. A manual logs backup builds the target file from a dialog,
 * and BackupLogsTask then reads the call log and SMS store in the background, writes both into a
 * two-sheet .xls workbook and reports the result.
 */
package com.torrodex.contactsbookmanager.ui;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.model.CustomCallLog;
import com.torrodex.contactsbookmanager.model.CustomSMSLog;
import com.torrodex.contactsbookmanager.services.AlarmLogsReceiver;
import com.torrodex.contactsbookmanager.services.AlarmReceiver;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

/**
 * Hosts SettingsFragment and receives the DirectoryChooserFragment callbacks. edit() takes the
 * tapped view as a TextView and shows the chooser, and onSelectDirectory copies the chosen path
 * back into that same view.
 */
public class SettingsActivity extends ActionBarActivity implements DirectoryChooserFragment.OnFragmentInteractionListener {

    /**
     * Request code passed to requestPermissions for write access from edit(). The fragment's own
     * codes are 2 to 4, so the codes do not overlap.
     */
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_CODE = 1;

    /**
     * The folder chooser currently shown, if any. It is created in edit(), found again by its tag
     * in onCreate after recreation, and dismissed by both chooser callbacks.
     */
    private DirectoryChooserFragment mDialog;
    /**
     * Field that receives the chosen folder. It is set only by edit(), so after the activity is
     * recreated it stays null until the next tap.
     */
    private TextView textView;

    /**
     * Preference fragment shown in R.id.container; a new instance is created on every onCreate.
     */
    SettingsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.title_activity_settings));
        // Runs before the fragment transaction, so the preference screen inflates its strings
        // under the saved locale. A language change restarts this activity, which brings this step
        // round again with the new choice.
        checkLanguage();
        fragment = new SettingsFragment();
        // replace() drops any fragment already in the container, including one restored by the
        // framework after recreation, so only one SettingsFragment stays active. commit() is
        // asynchronous, so the fragment's onCreate runs after this method returns.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        // A folder chooser open before the screen was recreated is restored by its manager.
        mDialog = (DirectoryChooserFragment) getFragmentManager().findFragmentByTag("hello");
    }

    /**
     * Click handler for a path field. The tapped TextView is kept so onSelectDirectory can write
     * the choice into it. On Android 6 and later, WRITE_EXTERNAL_STORAGE is needed first,
     * otherwise the user gets an explanation and a request. A current path containing "com.torrodex"
     * opens the chooser with no start folder, and any other path opens it there.
     */
    public void edit(View v){
        textView = (TextView)v;
        // Runtime permissions exist from Android 6 (API 23). Below that, write access is granted
        // at install, and the else branch opens the chooser directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                PreferenceManager.getDefaultSharedPreferences(this);
                if (!(textView.getText().toString().contains("com.torrodex"))) {
                    // The field's current text becomes the chooser's starting folder.
                    // new_folder_text supplies the name offered when the user creates a new
                    // folder.
                    mDialog = DirectoryChooserFragment.newInstance(DirectoryChooserConfig.builder().newDirectoryName(getString(R.string.new_folder_text)).initialDirectory(textView.getText().toString()).build());
                } else {
                    mDialog = DirectoryChooserFragment.newInstance(DirectoryChooserConfig.builder().newDirectoryName(getString(R.string.new_folder_text)).build());
                }

                // The "hello" tag must match the lookup in onCreate, because that lookup is how a
                // recreated activity gets the open chooser back.
                mDialog.show(getFragmentManager(), "hello");
            } else {
                // Only explains and then requests the permission. Nothing here waits for the
                // result, so once access is granted the chooser opens on the user's next tap of
                // the field.
                MaterialDialog dialog = new MaterialDialog.Builder(this)
                        .title(getString(R.string.contacts_text))
                        .content(getString(R.string.permission_write_storage_request))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_PERMISSION_CODE);
                                }
                            }
                        })
                        .neutralText(getString(R.string.dialog_ok_text))
                        .build();

                dialog.show();
            }
        } else {
            PreferenceManager.getDefaultSharedPreferences(this);
            if (!(textView.getText().toString().contains("com.torrodex"))) {
                mDialog = DirectoryChooserFragment.newInstance(DirectoryChooserConfig.builder().newDirectoryName(getString(R.string.new_folder_text)).initialDirectory(textView.getText().toString()).build());
            } else {
                mDialog = DirectoryChooserFragment.newInstance(DirectoryChooserConfig.builder().newDirectoryName(getString(R.string.new_folder_text)).build());
            }

            mDialog.show(getFragmentManager(), "hello");
        }
    }

    @Override
    public void onSelectDirectory(String path) {
        // Writes the chosen folder into the field last tapped in edit(), which is gone when the
        // screen was recreated.
        if (textView != null) {
            textView.setText(path);
        }
        // Closes the chooser after the path is written. mDialog is the instance shown by edit() or
        // found again in onCreate.
        mDialog.dismiss();
    }

    /**
     * Closing the chooser without a choice leaves the field's text unchanged.
     */
    @Override
    public void onCancelChooser() {
        mDialog.dismiss();
    }

    /**
     * Reads a string from the default shared preferences, the same store a PreferenceFragment
     * writes to by default, so these keys share one namespace with the preference widgets. The
     * fragment reaches this method by casting getActivity().
     */
    private String readFromPreferences(String preferenceKey, String defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getString(preferenceKey, defaultValue);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background. A
     * following readFromPreferences therefore already sees the new value, and no write result is
     * reported.
     */
    private void saveToPreferences(String preferenceKey, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(preferenceKey, value);
        editor.apply();
    }

    /**
     * Maps the stored "language" value to a locale: "English" selects en_US and "Български"
     * selects bg, and any other value leaves the locale unchanged. Locale.setDefault also changes
     * the process-wide default that the SimpleDateFormat calls in the backup code use.
     * updateConfiguration makes resource lookups return strings for that locale.
     */
    private void checkLanguage() {
        String newValue = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "English");
        if (newValue.equals("English")){
            Locale locale = new Locale("en", "US");
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        } else if (newValue.equals("Български")) {
            Locale locale = new Locale("bg");
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

    /**
     * Builds the preference screen from R.xml.preferences and wires its click and change
     * listeners. In onDestroy it turns the recorded switch and period changes into alarm
     * scheduling. The class is static so the framework can recreate it, and it reaches the
     * activity only through getActivity() casts.
     */
    public static class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        /**
         * Keys for values this fragment writes itself through saveToPreferences, separate from the
         * values the preference widgets store. The two REPEATING_TIME keys hold an alarm interval
         * in milliseconds as decimal text.
         */
        public static final String SETTINGS_DOWNLOAD_PATH = "settings_download_path";
        public static final String REPEATING_TIME_KEY = "repeating_time_key";
        public static final String SETTINGS_LOGS_FILE_PATH = "settings_logs_file_path";
        public static final String SETTINGS_LOGS_BACKUP_DOWNLOAD_PATH = "settings_logs_download_path";
        public static final String REPEATING_TIME_LOGS_KEY = "repeating_time_logs_key";
        /**
         * The last alarm manager and PendingIntent used to schedule or cancel an alarm. Both are
         * overwritten on each call, so they carry nothing from one call to the next.
         */
        AlarmManager mAlarmManager;
        PendingIntent alarmIntent;

        /**
         * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. The int product fits because
         * it is below 2,147,483,647, and it is widened to long on assignment.
         */
        private static final long DAY = 1000*60*60*24;

        private int[] languageIds = {R.drawable.ic_uk_flag, R.drawable.ic_bg_flag};
        private String[] languageCodes = {"en", "bg"};

        /**
         * Target workbook. It is set when the backup dialog's positive button is pressed, then
         * read by BackupLogsTask and by the result dialog that shows and opens it.
         */
        private File file;

        /**
         * Request codes for this fragment's permission requests, matched in
         * onRequestPermissionsResult: 2 for the manual logs backup, 3 for the contacts switch and
         * 4 for the logs switch.
         */
        private static final int READ_CALL_LOGS_PERMISSION_CODE = 2;
        private static final int SWITCH_KEY_PERMISSIONS_CODE = 3;
        private static final int SWITCH_LOGS_KEY_PERMISSIONS_CODE = 4;

        /**
         * Output of checkAvailableFolder. Callers must run that method first and then read this
         * field, which keeps the last result until the next call.
         */
        private String newDownloadPath;

        private CheckBoxPreference backupCheckPreference;
        private CheckBoxPreference backupLogsCheckPreference;

        /**
         * Set by onPreferenceChange when a backup switch or its period changes, and read in
         * onDestroy, so alarms are rescheduled only if something changed while this screen was
         * open.
         */
        boolean isContactsBackupChanged, isLogsBackupChanged;

        /**
         * The running or most recent manual logs export. The progress dialog's dismiss listener
         * and onDestroy both cancel it through this reference.
         */
        private AsyncTask backupLogsTask;

        /**
         * Progress indicator for the export; dismissed by onPostExecute and by onDestroy.
         */
        private MaterialDialog progressDialog;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            // Each new fragment instance starts with no pending changes, so reopening the screen
            // without edits leaves the scheduled alarms alone.
            isContactsBackupChanged = false;
            isLogsBackupChanged = false;

            backupCheckPreference = (CheckBoxPreference) getPreferenceManager().findPreference("switch_backup_key");
            backupCheckPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // When the box is checked and READ_CONTACTS is missing on Android 6 and later,
                    // this explains why, unchecks the box and requests it under
                    // SWITCH_KEY_PERMISSIONS_CODE. The result handler checks the switch again on
                    // grant. Touching outside the dialog does not close it, so the user has to
                    // press OK.
                    if (backupCheckPreference.isChecked()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                                    != PackageManager.PERMISSION_GRANTED) {
                                MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                        .title(getString(R.string.contacts_text))
                                        .content(R.string.permissions_request_logs)
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onNeutral(MaterialDialog dialog) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, SWITCH_KEY_PERMISSIONS_CODE);
                                                }
                                            }
                                        })
                                        .neutralText(getString(R.string.dialog_ok_text))
                                        .canceledOnTouchOutside(false)
                                        .build();

                                dialog.show();
                                // setChecked does not call the change listener, so reverting the
                                // box here records no second change.
                                backupCheckPreference.setChecked(false);
                                return false;
                            }
                        }
                    }
                    return true;
                }
            });
            // The fragment itself handles value changes. For a checkbox the change listener runs
            // before the click listener above, so isContactsBackupChanged is already set when that
            // listener may reset the box for a missing permission.
            backupCheckPreference.setOnPreferenceChangeListener(this);

            ListPreference periodPreference = (ListPreference) getPreferenceManager().findPreference("list_period_key");
            periodPreference.setOnPreferenceChangeListener(this);
            // At start the summary shows the readable entry. After a change, onPreferenceChange
            // shows the new stored value instead.
            periodPreference.setSummary(periodPreference.getEntry());

            ListPreference fileTypePreference = (ListPreference) getPreferenceManager().findPreference("list_file_type_key");
            fileTypePreference.setOnPreferenceChangeListener(this);
            fileTypePreference.setSummary(fileTypePreference.getEntry());

            // Folder for contacts backups, stored under SETTINGS_DOWNLOAD_PATH rather than under
            // this preference's own key.
            final Preference pathPreference = getPreferenceManager().findPreference("pref_download_path_key");

            String pathSummary = ((SettingsActivity) getActivity()).readFromPreferences(SETTINGS_DOWNLOAD_PATH, "");
            File mPath = new File(pathSummary);

            // There are three cases. An existing folder is shown as it is. An empty value shows
            // the app's external files folder, or its internal files folder when
            // getExternalFilesDir returns null because storage is unavailable. Any other value is
            // replaced by its nearest existing parent, which is both saved and shown.
            if (mPath.exists()) {
                pathPreference.setSummary(pathSummary);
            } else {
                if (pathSummary.equals("")) {
                    File mExternalStorageFolder = getActivity().getExternalFilesDir(null);

                    String mFilePath = "";

                    if (mExternalStorageFolder != null) {
                        mFilePath= mExternalStorageFolder.getAbsolutePath();
                    } else {
                        mFilePath = getActivity().getFilesDir().getAbsolutePath();
                    }

                    pathPreference.setSummary(mFilePath);
                } else {
                    // Example: a stored "/sdcard/Backups/old" whose last folder was deleted
                    // becomes "/sdcard/Backups" if that exists, and this value overwrites the
                    // stored path.
                    checkAvailableFolder(pathSummary);
                    ((SettingsActivity) getActivity()).saveToPreferences(SETTINGS_DOWNLOAD_PATH, newDownloadPath);
                    pathPreference.setSummary(newDownloadPath);
                }
            }
            // Opens a confirm and cancel dialog with a path field prefilled from storage.
            // Confirming saves the field's text under SETTINGS_DOWNLOAD_PATH and copies it into
            // the summary.
            pathPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                            .title(getString(R.string.dialog_download_path))
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    // Stores the field's text as typed. The next time the screen
                                    // opens, onCreate replaces a path that does not exist with its
                                    // nearest existing parent.
                                    View dialogLayout = dialog.getCustomView();
                                    if (dialogLayout != null) {
                                        TextView downloadPath = (TextView) dialogLayout.findViewById(R.id.file_path_chooser);
                                        String path = downloadPath.getText().toString();
                                        ((SettingsActivity) getActivity()).saveToPreferences(SETTINGS_DOWNLOAD_PATH, path);
                                        pathPreference.setSummary(path);
                                    }
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {

                                }
                            })
                            .customView(R.layout.dialog_settings_path_layout, false)
                            .positiveText(getString(R.string.dialog_confirm_text))
                            .negativeText(getString(R.string.cancel_label))
                            .build();

                    // The custom view exists once build() returns, so the field can be filled
                    // before show(). A stored path that does not exist falls back to the app's
                    // files folders.
                    View dialogLayout = dialog.getCustomView();
                    TextView directoryPath = null;
                    if (dialogLayout != null) {
                        directoryPath = (TextView) dialogLayout.findViewById(R.id.file_path_chooser);
                    }
                    if (directoryPath != null) {
                        String filePath = ((SettingsActivity) getActivity()).readFromPreferences(SETTINGS_DOWNLOAD_PATH, "");
                        File directory = new File(filePath);
                        if (directory.exists()) {
                            directoryPath.setText(filePath);
                        } else {
                            File mExternalStorageFolder = getActivity().getExternalFilesDir(null);
                            String mFilePath = "";

                            if (mExternalStorageFolder != null) {
                                mFilePath= mExternalStorageFolder.getAbsolutePath();
                            } else {
                                mFilePath = getActivity().getFilesDir().getAbsolutePath();
                            }

                            directoryPath.setText(mFilePath);
                        }
                    }
                    dialog.show();
                    return true;
                }
            });

            // Same pattern as the contacts switch, except that both READ_CALL_LOG and READ_SMS
            // must be granted. Missing either one reverts the box and requests both under
            // SWITCH_LOGS_KEY_PERMISSIONS_CODE.
            backupLogsCheckPreference = (CheckBoxPreference) getPreferenceManager().findPreference("switch_logs_backup_key");
            backupLogsCheckPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (backupLogsCheckPreference.isChecked()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG)
                                        != PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS)
                                    != PackageManager.PERMISSION_GRANTED)) {
                                MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                        .title(getString(R.string.contacts_text))
                                        .content(R.string.permissions_request_logs)
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onNeutral(MaterialDialog dialog) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    requestPermissions(new String[]{android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.READ_SMS}, SWITCH_LOGS_KEY_PERMISSIONS_CODE);
                                                }
                                            }
                                        })
                                        .neutralText(getString(R.string.dialog_ok_text))
                                        .canceledOnTouchOutside(false)
                                        .build();

                                dialog.show();
                                backupLogsCheckPreference.setChecked(false);
                                return false;
                            }
                        }
                    }
                    return true;
                }
            });
            // As with the contacts switch, the change listener has already set isLogsBackupChanged
            // before the click listener can revert the box.
            backupLogsCheckPreference.setOnPreferenceChangeListener(this);

            final Preference pathLogsPreference = getPreferenceManager().findPreference("pref_logs_download_path_key");

            // Read from SETTINGS_LOGS_FILE_PATH. The manual backup dialog further down uses
            // SETTINGS_LOGS_BACKUP_DOWNLOAD_PATH, so the two folders are stored separately.
            String pathLogsSummary = ((SettingsActivity) getActivity()).readFromPreferences(SETTINGS_LOGS_FILE_PATH, "");

            File mLogsPath = new File(pathLogsSummary);

            if (mLogsPath.exists()) {
                pathLogsPreference.setSummary(pathLogsSummary);
            } else {
                if (pathLogsSummary.equals("")) {
                    File mExternalStorageFolder = getActivity().getExternalFilesDir(null);

                    String mFilePath = "";

                    if (mExternalStorageFolder != null) {
                        mFilePath= mExternalStorageFolder.getAbsolutePath();
                    } else {
                        mFilePath = getActivity().getFilesDir().getAbsolutePath();
                    }

                    pathLogsPreference.setSummary(mFilePath);
                } else {
                    // Same parent lookup as for the contacts folder; this call overwrites
                    // newDownloadPath.
                    checkAvailableFolder(pathLogsSummary);
                    ((SettingsActivity) getActivity()).saveToPreferences(SETTINGS_LOGS_FILE_PATH, newDownloadPath);
                    pathLogsPreference.setSummary(newDownloadPath);
                }
            }

            pathLogsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Same dialog as for the contacts folder, but it reads and writes
                    // SETTINGS_LOGS_FILE_PATH.
                    MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                            .title(getString(R.string.dialog_download_path))
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    View dialogLayout = dialog.getCustomView();
                                    if (dialogLayout != null) {
                                        TextView downloadPath = (TextView) dialogLayout.findViewById(R.id.file_path_chooser);
                                        String path = downloadPath.getText().toString();
                                        ((SettingsActivity) getActivity()).saveToPreferences(SETTINGS_LOGS_FILE_PATH, path);
                                        pathLogsPreference.setSummary(path);
                                    }
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {

                                }
                            })
                            .customView(R.layout.dialog_settings_path_layout, false)
                            .positiveText(getString(R.string.dialog_confirm_text))
                            .negativeText(getString(R.string.cancel_label))
                            .build();

                    View dialogLayout = dialog.getCustomView();
                    TextView directoryPath = null;
                    if (dialogLayout != null) {
                        directoryPath = (TextView) dialogLayout.findViewById(R.id.file_path_chooser);
                    }
                    if (directoryPath != null) {
                        String filePath = ((SettingsActivity) getActivity()).readFromPreferences(SETTINGS_LOGS_FILE_PATH, "");
                        File directory = new File(filePath);
                        // A non-empty path that no longer exists is replaced, in storage and in
                        // the preference summary, by its nearest existing parent. An empty path
                        // only fills the field with the app's files folder.
                        if (directory.exists()) {
                            directoryPath.setText(filePath);
                        } else {
                            if (filePath.equals("")) {
                                File mExternalStorageFolder = getActivity().getExternalFilesDir(null);
                                String mFilePath = "";

                                if (mExternalStorageFolder != null) {
                                    mFilePath= mExternalStorageFolder.getAbsolutePath();
                                } else {
                                    mFilePath = getActivity().getFilesDir().getAbsolutePath();
                                }

                                directoryPath.setText(mFilePath);
                            } else {
                                checkAvailableFolder(filePath);
                                ((SettingsActivity) getActivity()).saveToPreferences(SETTINGS_LOGS_FILE_PATH, newDownloadPath);
                                pathLogsPreference.setSummary(newDownloadPath);
                            }
                        }
                    }
                    dialog.show();
                    return true;
                }
            });

            ListPreference periodLogsPreference = (ListPreference) getPreferenceManager().findPreference("list_logs_period_key");
            periodLogsPreference.setOnPreferenceChangeListener(this);
            periodLogsPreference.setSummary(periodLogsPreference.getEntry());

            // Manual logs export. On Android 6 and later, without both READ_CALL_LOG and READ_SMS,
            // it only explains and requests them under READ_CALL_LOGS_PERMISSION_CODE. Otherwise
            // it asks for a folder and file name and, on confirm, runs BackupLogsTask behind a
            // progress dialog.
            Preference backupLogsPref = getPreferenceManager().findPreference("pref_backup_logs_key");
            backupLogsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The version test comes first, so on older systems the permission calls are
                    // skipped and the export dialog opens directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG)
                            != PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS)
                            != PackageManager.PERMISSION_GRANTED))) {
                        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                .title(getString(R.string.contacts_text))
                                .content(R.string.permissions_request_logs)
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onNeutral(MaterialDialog dialog) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            requestPermissions(new String[]{android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.READ_SMS}, READ_CALL_LOGS_PERMISSION_CODE);
                                        }
                                    }
                                })
                                .neutralText(getString(R.string.dialog_ok_text))
                                .canceledOnTouchOutside(false)
                                .build();

                        dialog.show();
                    } else {
                        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                .title(getString(R.string.dialog_backup_logs_text))
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        View dialogLayout = dialog.getCustomView();
                                        if (dialogLayout != null) {
                                            TextView directoryPath = (TextView) dialogLayout.findViewById(R.id.file_path_chooser);
                                            TextView fileName = (TextView) dialogLayout.findViewById(R.id.file_name_field);
                                            // ".xls" is appended to the typed name. The default
                                            // name therefore yields logs_<day>_<month>_<year>.xls
                                            // inside the chosen folder.
                                            file = new File(directoryPath.getText().toString(), fileName.getText().toString() + ".xls");
                                            // Dismissing the input dialog here also fires its
                                            // dismiss listener below, which stores the folder
                                            // before the export starts.
                                            dialog.dismiss();

                                            progressDialog = new MaterialDialog.Builder(getActivity())
                                                    .content(getString(R.string.backup_in_progress_text))
                                                    .progress(true, 0)
                                                    .build();

                                            // Touching outside cannot close the progress dialog.
                                            // The back key still can, and the dismiss listener
                                            // turns that into cancelling the export.
                                            progressDialog.setCanceledOnTouchOutside(false);

                                            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    // cancel(true) interrupts the worker thread. A
                                                    // cancelled AsyncTask calls onCancelled instead of
                                                    // onPostExecute, so no result dialog appears.
                                                    if (backupLogsTask.getStatus() == AsyncTask.Status.RUNNING) {
                                                        backupLogsTask.cancel(true);
                                                    }
                                                }
                                            });

                                            // The dialog is shown before the task is created. The
                                            // dismiss listener reads backupLogsTask only when it
                                            // fires, and the assignment below happens in this same
                                            // main-thread callback before any dismissal can be
                                            // handled.
                                            progressDialog.show();

                                            backupLogsTask = new BackupLogsTask();
                                            backupLogsTask.execute();
                                        }
                                    }
                                })
                                .customView(R.layout.dialog_spinner_layout, false)
                                .positiveText(getString(R.string.dialog_backup_text))
                                .negativeText(getString(R.string.cancel_label))
                                .build();

                        // The custom view exists as soon as build() returns, so it can be captured
                        // for the dismiss listener and prefilled before show().
                        final View dialogLayout = dialog.getCustomView();

                        // On any dismissal, remembers the chosen folder for the next backup unless
                        // the path contains "com.torrodex". That way the default folder is never
                        // stored and is worked out again each time.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (dialogLayout != null) {
                                    TextView directoryPath = (TextView) dialogLayout.findViewById(R.id.file_path_chooser);
                                    if (!directoryPath.getText().toString().contains("com.torrodex")) {
                                        ((SettingsActivity) getActivity()).saveToPreferences(SETTINGS_LOGS_BACKUP_DOWNLOAD_PATH, directoryPath.getText().toString());
                                    }
                                }
                            }
                        });

                        TextView directoryPath = null;
                        TextView fileName = null;
                        if (dialogLayout != null) {
                            directoryPath = (TextView) dialogLayout.findViewById(R.id.file_path_chooser);
                            fileName = (TextView) dialogLayout.findViewById(R.id.file_name_field);
                        }
                        if (fileName != null) {
                            // The default file name is "logs_" plus the current date in dd_MM_yyyy
                            // under the default locale; the user can edit it.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd_MM_yyyy", Locale.getDefault());
                            String formattedDate = simpleDateFormat.format(new Date());
                            fileName.setText("logs_" + formattedDate);
                        }
                        // The folder field gets the saved manual-backup folder if it exists, or
                        // the app's files folder if none is saved. Otherwise it gets the nearest
                        // existing parent, which is also saved back.
                        if (directoryPath != null) {
                            String filePath = ((SettingsActivity) getActivity()).readFromPreferences(SETTINGS_LOGS_BACKUP_DOWNLOAD_PATH, "");
                            File directory = new File(filePath);
                            if (directory.exists()) {
                                directoryPath.setText(filePath);
                            } else {
                                if (filePath.equals("")) {
                                    File mExternalStorageFolder = getActivity().getExternalFilesDir(null);
                                    String mFilePath = "";

                                    if (mExternalStorageFolder != null) {
                                        mFilePath= mExternalStorageFolder.getAbsolutePath();
                                    } else {
                                        mFilePath = getActivity().getFilesDir().getAbsolutePath();
                                    }

                                    directoryPath.setText(mFilePath);
                                } else {
                                    checkAvailableFolder(filePath);
                                    ((SettingsActivity) getActivity()).saveToPreferences(SETTINGS_LOGS_BACKUP_DOWNLOAD_PATH, newDownloadPath);
                                    directoryPath.setText(newDownloadPath);
                                }
                            }
                        }

                        dialog.show();
                    }

                    return true;
                }
            });

            // Opens RestoreLogsActivity; this screen performs no permission check for restoring.
            Preference restoreLogsPref = getPreferenceManager().findPreference("pref_restore_logs_key");
            restoreLogsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent restoreIntent = new Intent(getActivity(), RestoreLogsActivity.class);
                    startActivity(restoreIntent);
                    return true;
                }
            });

            // Registered so the change is accepted; onPreferenceChange returns true for this key
            // and does nothing else.
            CheckBoxPreference notificationsPreference = (CheckBoxPreference) getPreferenceManager().findPreference("checkbox_notification");
            notificationsPreference.setOnPreferenceChangeListener(this);

            final ListPreference languagePreference = (ListPreference) getPreferenceManager().findPreference("pref_language");

            // The summary comes from the "language" key that onPreferenceChange and checkLanguage
            // use, not from this list's own stored value. "English" is shown when nothing is
            // saved.
            String languageSummary = ((SettingsActivity) getActivity()).readFromPreferences("language", "English");
            languagePreference.setSummary(languageSummary);
            languagePreference.setOnPreferenceChangeListener(this);
        }

        // Walks up the path until an existing folder is found and stores it in newDownloadPath
        private void checkAvailableFolder(String pathSummary) {
            // Example: for "/a/b/c", lastIndexOf finds the slash before "c" and newPath is "/a/b".
            // If that does not exist, the call repeats with "/a/b" and tries "/a". A trailing
            // slash is only stripped off on the first step.
            int lastIndex = pathSummary.lastIndexOf("/");
            // A path with no slash left but the leading one, or none at all, lies under the root.
            String newPath = lastIndex > 0 ? pathSummary.substring(0, lastIndex) : "/";
            File newFile = new File(newPath);
            if (newFile.exists()){
                newDownloadPath = newPath;
            } else {
                checkAvailableFolder(newPath);
            }
        }

        /**
         * Returning true lets the framework store the new value for the preference, while an
         * unlisted key returns false, which rejects the change. Switch and period changes only set
         * the flags read in onDestroy; the alarms themselves change there.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (preference.getKey().equals("switch_backup_key")) {
                isContactsBackupChanged = true;
                return true;
            } else if (preference.getKey().equals("list_period_key")) {
                // The summary shows newValue as stored, the same string setContactsAlarm later
                // compares with the period strings.
                preference.setSummary(newValue.toString());
                isContactsBackupChanged = true;
                return true;
            } else if (preference.getKey().equals("list_file_type_key")) {
                // The file type has no alarm effect, so only the summary changes.
                preference.setSummary(newValue.toString());
                return true;
            } else if (preference.getKey().equals("switch_logs_backup_key")) {
                isLogsBackupChanged = true;
                return true;
            } else if (preference.getKey().equals("list_logs_period_key")) {
                isLogsBackupChanged = true;
                preference.setSummary(newValue.toString());
                return true;
            } else if (preference.getKey().equals("pref_language")) {
                // Applies the same locale mapping as checkLanguage and saves the choice under
                // "language" for it to read. It then starts this activity again so the screen is
                // rebuilt in the new language.
                if (newValue.equals("English")) {
                    Locale locale = new Locale("en", "US");
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
                } else if (newValue.equals("Български")) {
                    Locale locale = new Locale("bg");
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
                }
                ((SettingsActivity) getActivity()).saveToPreferences("language", newValue.toString());
                preference.setSummary(newValue.toString());
                Intent intent = new Intent(getActivity(),
                        SettingsActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing SettingsActivity
                // in the task before the screen is shown again under the new locale.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            } else if (preference.getKey().equals("checkbox_notification")) {
                return true;
            }
            // Unknown keys are rejected, so their new value is not stored.
            return false;
        }

        private void changePeriodPreference() {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            sharedPrefs.getString("list_period_key", getString(R.string.settings_period_1_day));
        }

        /**
         * Reads the contacts period, stores its length in milliseconds under REPEATING_TIME_KEY,
         * and schedules the repeating AlarmReceiver broadcast with that interval.
         */
        private void setContactsAlarm() {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            String period = sharedPrefs.getString("list_period_key", getString(R.string.settings_period_1_day));

            long alertTime;
            // The stored period is matched against the period strings in the current locale. The
            // one-day string and any value that matches none fall through to DAY. Example: the
            // 3-day string gives 3 × 86,400,000 = 259,200,000 ms, and the 2-week string gives
            // 1,209,600,000 ms.
            if (period != null) {
                if (period.equals(getString(R.string.settings_period_12_hours))) {
                    alertTime = DAY/2;
                } else if (period.equals(getString(R.string.settings_period_3_days))) {
                    alertTime = DAY*3;
                } else if (period.equals(getString(R.string.settings_period_1_week))) {
                    alertTime = DAY*7;
                } else if (period.equals(getString(R.string.settings_period_2_weeks))) {
                    alertTime = DAY*14;
                } else {
                    alertTime = DAY;
                }
            } else {
                alertTime = DAY;
            }

            ((SettingsActivity) getActivity()).saveToPreferences( REPEATING_TIME_KEY, "" + alertTime);

            // The interval has just been saved as decimal text, for example "43200000" for 12
            // hours.
            mAlarmManager = (AlarmManager) getActivity().getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(getActivity(), AlarmReceiver.class);
            intent.setAction(AlarmReceiver.ACTION_BACKUP_CONTACTS);

            // Request code 0 together with this receiver and action identifies the contacts alarm.
            // FLAG_UPDATE_CURRENT reuses a matching PendingIntent, so rescheduling replaces the
            // earlier alarm rather than adding a second one.
            alarmIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Fires first one interval from now and then repeats every interval. RTC_WAKEUP uses
            // wall-clock time and wakes the device, and the inexact variant lets the system shift
            // delivery to batch alarms.
            mAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alertTime, alertTime, alarmIntent);

        }

        /**
         * Same as setContactsAlarm, but for the logs: the interval comes from
         * list_logs_period_key, is saved under REPEATING_TIME_LOGS_KEY and drives
         * AlarmLogsReceiver.
         */
        private void setLogsAlarm() {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            String period = sharedPrefs.getString("list_logs_period_key", getString(R.string.settings_period_1_day));

            long alertTime;
            if (period != null) {
                if (period.equals(getString(R.string.settings_period_12_hours))) {
                    alertTime = DAY/2;
                } else if (period.equals(getString(R.string.settings_period_3_days))) {
                    alertTime = DAY*3;
                } else if (period.equals(getString(R.string.settings_period_1_week))) {
                    alertTime = DAY*7;
                } else if (period.equals(getString(R.string.settings_period_2_weeks))) {
                    alertTime = DAY*14;
                } else {
                    alertTime = DAY;
                }
            } else {
                alertTime = DAY;
            }

            ((SettingsActivity) getActivity()).saveToPreferences(REPEATING_TIME_LOGS_KEY, "" + alertTime);

            mAlarmManager = (AlarmManager) getActivity().getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(getActivity(), AlarmLogsReceiver.class);
            intent.setAction(AlarmLogsReceiver.ACTION_BACKUP_LOGS);

            // Request code 1 and a different receiver keep this PendingIntent separate from the
            // contacts one, so each alarm can be replaced or cancelled on its own.
            alarmIntent = PendingIntent.getBroadcast(getActivity(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            mAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + alertTime, alertTime, alarmIntent);

        }

        /**
         * Applies the screen's changes to the alarms when the fragment goes away. A checked switch
         * reschedules only if its flag was set. An unchecked switch always cancels, and cancelling
         * when no matching alarm exists has no effect.
         */
        @Override
        public void onDestroy() {
            if (backupCheckPreference.isChecked()) {
                if (isContactsBackupChanged) {
                    setContactsAlarm();
                }
            } else {

                mAlarmManager = (AlarmManager) getActivity().getSystemService(ALARM_SERVICE);
                Intent intent = new Intent(getActivity(), AlarmReceiver.class);
                intent.setAction(AlarmReceiver.ACTION_BACKUP_CONTACTS);

                // Rebuilt with the same request code, receiver and action as in setContactsAlarm,
                // so it matches the scheduled alarm. The alarm is removed from AlarmManager, and
                // the PendingIntent itself is invalidated.
                alarmIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                alarmIntent.cancel();
                mAlarmManager.cancel(alarmIntent);
            }
            if (backupLogsCheckPreference.isChecked()) {
                if (isLogsBackupChanged) {
                    setLogsAlarm();
                }
            } else {
                mAlarmManager = (AlarmManager) getActivity().getSystemService(ALARM_SERVICE);
                Intent intent = new Intent(getActivity(), AlarmLogsReceiver.class);
                intent.setAction(AlarmLogsReceiver.ACTION_BACKUP_LOGS);

                // Same cancellation for the logs alarm, matched by request code 1 and
                // AlarmLogsReceiver.
                alarmIntent = PendingIntent.getBroadcast(getActivity(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                alarmIntent.cancel();
                mAlarmManager.cancel(alarmIntent);
            }

            // Cancels a running logs export at once: the cancel through the dialog's dismissal
            // below comes after the fragment has detached, and the export runs on getActivity().
            if (backupLogsTask != null) {
                backupLogsTask.cancel(true);
            }
            // Closes the progress dialog so it does not outlive the fragment. Calling cancel again
            // from its dismiss listener has no further effect.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            super.onDestroy();
        }

        // Formats a duration in seconds as HH:MM:SS
        private String convertDurationToMinutes(String duration) {
            String callDuration = "";
            // Example: "3725" gives 1 hour with 125 seconds left, then 2 minutes with 5 left, so
            // the result is "01:02:05". Each part is padded to two digits, and 100 or more hours
            // print in full, so "360000" gives "100:00:00". A non-numeric string makes
            // Long.valueOf throw NumberFormatException.
            long dur = Long.valueOf(duration);
            if(dur / 3600 > 0){
                int hours = (int) (dur/3600);
                dur = dur%3600;
                if(hours < 10){
                    callDuration += "0"+hours+":";
                }else{
                    callDuration += hours+":";
                }
            }else{
                callDuration += "00:";
            }
            if(dur / 60 > 0){
                int minutes = (int) (dur/60);
                dur = dur%60;
                if(minutes < 10){
                    callDuration += "0"+minutes+":";
                }else{
                    callDuration += minutes+":";
                }
            }else{
                callDuration += "00:";
            }
            if(dur < 10){
                callDuration += "0"+dur;
            }else{
                callDuration += dur;
            }

            return callDuration;
        }

        /**
         * grantResults follows the order of the requested permissions. For code 4, index 0 is
         * READ_CALL_LOG and index 1 is READ_SMS.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode == READ_CALL_LOGS_PERMISSION_CODE) {
                // The manual backup is not restarted here. A toast reports the outcome, and the
                // user presses the backup entry again.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), getString(R.string.permission_granted), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == SWITCH_KEY_PERMISSIONS_CODE) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Sets the switch the user had turned on before the permission prompt.
                    // setChecked skips the change listener, but the earlier toggle had already set
                    // isContactsBackupChanged, so onDestroy still schedules the alarm.
                    backupCheckPreference.setChecked(true);
                }
            } else if (requestCode == SWITCH_LOGS_KEY_PERMISSIONS_CODE) {
                // The logs switch needs both grants; a partial grant leaves it off.
                if (grantResults[0] ==PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    backupLogsCheckPreference.setChecked(true);
                }
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        /**
         * Exports the call and SMS logs. doInBackground reads both providers into lists and writes
         * the workbook to file, returning "Done" on success and null on failure or missing
         * permission. onPostExecute turns that into a result dialog or an error toast on the main
         * thread.
         */
        private class BackupLogsTask extends AsyncTask<Object, Integer, String>{

            @Override
            protected String doInBackground(Object... params) {
                // Both lists are filled completely before the workbook is created, and the sheets
                // are then written from them in list order.
                final ArrayList<CustomCallLog> allCallLogs = new ArrayList<>();
                final ArrayList<CustomSMSLog> allSMSLogs = new ArrayList<>();

                Cursor cursor;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Only READ_CALL_LOG is checked at this point. Returning null makes
                    // onPostExecute show the write-error toast.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                        getActivity().requestPermissions(new String[]{android.Manifest.permission.READ_CALL_LOG}, READ_CALL_LOGS_PERMISSION_CODE);
                        return null;
                    }
                    // Reads all columns of every call, newest first by DATE, so row 1 of the calls
                    // sheet holds the most recent call.
                    cursor =  getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null,null, android.provider.CallLog.Calls.DATE + " DESC");
                } else {
                    cursor =  getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null,null, android.provider.CallLog.Calls.DATE + " DESC");
                }

                // moveToNext starts before the first row, so an empty call log leaves allCallLogs
                // empty and the sheet holds only headers.
                while (cursor.moveToNext()) {
                    String callerName = cursor.getString(cursor
                            .getColumnIndex(CallLog.Calls.CACHED_NAME));
                    String phone = cursor.getString(cursor
                            .getColumnIndex(CallLog.Calls.NUMBER));
                    String callDayTime = cursor.getString(cursor
                            .getColumnIndex(CallLog.Calls.DATE));
                    // DATE is milliseconds since the epoch. DURATION is seconds, which
                    // convertDurationToMinutes turns into HH:MM:SS.
                    Date dayTime = new Date(Long.valueOf(callDayTime));
                    String duration = cursor.getString(cursor
                            .getColumnIndex(CallLog.Calls.DURATION));
                    // TYPE is the numeric call type. Outgoing, incoming and missed map to their
                    // enum values, and any other code becomes CANCELLED.
                    int dircode = Integer.parseInt(cursor.getString(cursor
                            .getColumnIndex(CallLog.Calls.TYPE)));

                    final CustomCallLog newLog = new CustomCallLog();

                    // A call without a cached contact name gets the localized unknown-contact
                    // text, so names in the calls list are never null.
                    if (callerName == null) {
                        newLog.setName(getString(R.string.contact_unknown_text));
                    } else {
                        newLog.setName(callerName);
                    }
                    newLog.setPhone(phone);
                    // Gives the full month name, short weekday, 24-hour time, zone offset and
                    // year, spelled in the default locale that checkLanguage may have set.
                    SimpleDateFormat format = new SimpleDateFormat("dd MMMM E HH:mm:ss Z yyyy", Locale.getDefault());
                    newLog.setTime(format.format(dayTime));
                    String newDuration = convertDurationToMinutes(duration);
                    newLog.setDuration(newDuration);

                    switch (dircode) {
                        case CallLog.Calls.OUTGOING_TYPE:
                            newLog.setType(CustomCallLog.Type.OUTGOING);
                            break;
                        case CallLog.Calls.INCOMING_TYPE:
                            newLog.setType(CustomCallLog.Type.INCOMING);
                            break;
                        case CallLog.Calls.MISSED_TYPE:
                            newLog.setType(CustomCallLog.Type.MISSED);
                            break;
                        default:
                            newLog.setType(CustomCallLog.Type.CANCELLED);
                    }
                    allCallLogs.add(newLog);
                }
                cursor.close();

                // No sort order is given for messages, so rows follow the provider's own order.
                // The body, address, date and type columns are required, and getColumnIndexOrThrow
                // throws if one is missing.
                Uri uri = Uri.parse("content://sms");
                Cursor smsCursor = getActivity().getContentResolver().query(uri, null, null, null, null);

                while (smsCursor.moveToNext()) {
                    String body = smsCursor.getString(smsCursor.getColumnIndexOrThrow("body"));
                    String number = smsCursor.getString(smsCursor.getColumnIndexOrThrow("address"));
                    String date = smsCursor.getString(smsCursor.getColumnIndexOrThrow("date"));
                    Date dayTime = new Date(Long.valueOf(date));
                    SimpleDateFormat format = new SimpleDateFormat("dd MMMM E HH:mm:ss Z yyyy", Locale.getDefault());
                    // Type 1 maps to INBOX, 2 to SENT and 3 to DRAFT; any other code is listed as
                    // INBOX.
                    int type = Integer.parseInt(smsCursor.getString(smsCursor.getColumnIndexOrThrow("type")));

                    CustomSMSLog.SMSType currentType;
                    switch (type) {
                        case 1:
                            currentType = CustomSMSLog.SMSType.INBOX;
                            break;
                        case 2:
                            currentType = CustomSMSLog.SMSType.SENT;
                            break;
                        case 3:
                            currentType = CustomSMSLog.SMSType.DRAFT;
                            break;
                        default:
                            currentType = CustomSMSLog.SMSType.INBOX;
                    }

                    CustomSMSLog currentSMSLog = new CustomSMSLog();

                    // Runs one contacts query per message. The address must equal a stored phone
                    // number exactly, and the first matching row's display name is used; with no
                    // match, the unknown-contact text is used.
                    Cursor contactCursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, ContactsContract.CommonDataKinds.Phone.NUMBER + "=?", new String[] {number}, null);
                    if (contactCursor.moveToFirst()) {
                        String contactName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        currentSMSLog.setName(contactName);
                    } else {
                        currentSMSLog.setName(getString(R.string.contact_unknown_text));
                    }

                    // Closed on each iteration, so no cursor stays open per message.
                    contactCursor.close();

                    currentSMSLog.setBody(body);
                    currentSMSLog.setNumber(number);
                    currentSMSLog.setDate(format.format(dayTime));
                    currentSMSLog.setDateInLong(Long.valueOf(date));
                    currentSMSLog.setType(currentType);
                    allSMSLogs.add(currentSMSLog);
                }

                smsCursor.close();

                String result;

                try {
                    // The contents reach the file when write() is called below.
                    WritableWorkbook workbook = Workbook.createWorkbook(file);
                    WritableSheet sheet = workbook.createSheet(getString(R.string.excel_sheet_name_logs), 0);

                    // Data cells use 11 pt Arial, wrapped and centred both horizontally and
                    // vertically.
                    WritableFont arialFontNormal = new WritableFont(WritableFont.ARIAL, 11);
                    WritableCellFormat arialNormalFormat = new WritableCellFormat(arialFontNormal);
                    arialNormalFormat.setWrap(true);
                    arialNormalFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
                    arialNormalFormat.setAlignment(Alignment.CENTRE);

                    // Header cells use the same 11 pt Arial in dark blue on a pale blue
                    // background, with a thin border on every side.
                    WritableFont arialFontBold = new WritableFont(WritableFont.ARIAL, 11);
                    arialFontBold.setColour(Colour.DARK_BLUE);
                    WritableCellFormat arialBoldFormat = new WritableCellFormat(arialFontBold);
                    arialBoldFormat.setWrap(true);
                    arialBoldFormat.setBackground(Colour.PALE_BLUE);
                    arialBoldFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
                    arialBoldFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
                    arialBoldFormat.setAlignment(Alignment.CENTRE);



                    // Row 0 gets one header per column: name, phone, date, duration and type, in
                    // columns 0 to 4.
                    for (int i = 0; i < 5; i++) {
                        Label titleLabels = null;
                        switch (i) {
                            case 0:
                                titleLabels = new Label(0, 0, getString(R.string.excel_label_name_text), arialBoldFormat);
                                break;
                            case 1:
                                titleLabels = new Label(1, 0, getString(R.string.excel_label_phone_text), arialBoldFormat);
                                break;
                            case 2:
                                titleLabels = new Label(2, 0, getString(R.string.excel_label_date_text), arialBoldFormat);
                                break;
                            case 3:
                                titleLabels = new Label(3, 0, getString(R.string.excel_label_duration_text), arialBoldFormat);
                                break;
                            case 4:
                                titleLabels = new Label(4, 0, getString(R.string.excel_label_type_text), arialBoldFormat);
                                break;
                        }
                        sheet.addCell(titleLabels);
                    }

                    // List index i goes to row i + 1 because row 0 holds the headers. Label takes
                    // the column first, then the row.
                    for (int i = 0; i < allCallLogs.size(); i++) {
                        CustomCallLog currentLog = allCallLogs.get(i);
                        Label name = null;
                        // Names are never null here because the reading loop substitutes the
                        // unknown-contact text.
                        if (currentLog.getName().isEmpty()) {
                            name = new Label(0, i+1, "", arialNormalFormat);
                        } else {
                            name = new Label(0, i+1, currentLog.getName(), arialNormalFormat);
                        }
                        sheet.addCell(name);

                        Label number = null;
                        if (currentLog.getPhone().isEmpty()) {
                            number = new Label(1, i+1, "", arialNormalFormat);
                        } else {
                            number = new Label(1, i+1, currentLog.getPhone(), arialNormalFormat);
                        }
                        sheet.addCell(number);

                        Label date = null;
                        if (currentLog.getDuration().isEmpty()) {
                            date = new Label(2, i+1, "", arialNormalFormat);
                        } else {
                            date = new Label(2, i+1, currentLog.getTime(), arialNormalFormat);
                        }

                        sheet.addCell(date);

                        Label duration = null;
                        if (currentLog.getDuration().isEmpty()) {
                            duration = new Label(3, i+1, "", arialNormalFormat);
                        } else {
                            duration = new Label(3, i+1, currentLog.getDuration(), arialNormalFormat);
                        }
                        sheet.addCell(duration);

                        Label type = null;
                        // The enum type is turned back into a localized word. Any value other than
                        // incoming, outgoing or missed is written as cancelled.
                        if (currentLog.getType() == null) {
                            type = new Label(4, i+1, "", arialNormalFormat);
                        } else {
                            String currentType = "";
                            switch (currentLog.getType()) {
                                case INCOMING:
                                    currentType = getString(R.string.excel_call_incoming);
                                    break;
                                case OUTGOING:
                                    currentType = getString(R.string.excel_call_outgoing);
                                    break;
                                case MISSED:
                                    currentType = getString(R.string.excel_call_missed);
                                    break;
                                default:
                                    currentType = getString(R.string.excel_call_cancelled);
                            }
                            type = new Label(4, i+1, currentType, arialNormalFormat);
                        }
                        sheet.addCell(type);
                    }

                    // Second sheet, at index 1, for messages; its columns are name, phone, body,
                    // date and type.
                    WritableSheet smsSheet = workbook.createSheet(getString(R.string.excel_sheet_sms_logs), 1);

                    for (int i = 0; i < 5; i++) {
                        Label titleLabels = null;
                        switch (i) {
                            case 0:
                                titleLabels = new Label(0, 0, getString(R.string.excel_label_name_text), arialBoldFormat);
                                break;
                            case 1:
                                titleLabels = new Label(1, 0, getString(R.string.excel_label_phone_text), arialBoldFormat);
                                break;
                            case 2:
                                titleLabels = new Label(2, 0, getString(R.string.excel_label_body_text), arialBoldFormat);
                                break;
                            case 3:
                                titleLabels = new Label(3, 0, getString(R.string.excel_label_date_text), arialBoldFormat);
                                break;
                            case 4:
                                titleLabels = new Label(4, 0, getString(R.string.excel_label_type_text), arialBoldFormat);
                                break;
                        }
                        smsSheet.addCell(titleLabels);
                    }

                    for (int i = 0; i < allSMSLogs.size(); i++) {
                        CustomSMSLog currentSMSLog = allSMSLogs.get(i);
                        Label name = null;
                        // Null fields become empty cells, so a message with no body or address
                        // still gets a complete row.
                        if (currentSMSLog.getName() == null) {
                            name = new Label(0, i+1, "", arialNormalFormat);
                        } else {
                            name = new Label(0, i+1, currentSMSLog.getName(), arialNormalFormat);
                        }
                        smsSheet.addCell(name);

                        Label number = null;
                        if (currentSMSLog.getNumber() == null) {
                            number = new Label(1, i+1, "", arialNormalFormat);
                        } else {
                            number = new Label(1, i+1, currentSMSLog.getNumber(), arialNormalFormat);
                        }
                        smsSheet.addCell(number);

                        Label body = null;
                        if (currentSMSLog.getBody() == null) {
                            body = new Label(2, i+1, "", arialNormalFormat);
                        } else {
                            body = new Label(2, i+1, currentSMSLog.getBody(), arialNormalFormat);
                        }

                        smsSheet.addCell(body);

                        Label date = null;
                        if (currentSMSLog.getDate() == null) {
                            date = new Label(3, i+1, "", arialNormalFormat);
                        } else {
                            date = new Label(3, i+1, currentSMSLog.getDate(), arialNormalFormat);
                        }
                        smsSheet.addCell(date);

                        Label type = null;
                        if (currentSMSLog.getType() == null) {
                            type = new Label(4, i+1, "", arialNormalFormat);
                        } else {
                            String currentType = "";
                            // Same localization as for calls, with INBOX also serving as the
                            // fallback.
                            switch (currentSMSLog.getType()) {
                                case INBOX:
                                    currentType = getString(R.string.excel_sms_inbox);
                                    break;
                                case SENT:
                                    currentType = getString(R.string.excel_sms_sent);
                                    break;
                                case DRAFT:
                                    currentType = getString(R.string.excel_sms_draft);
                                    break;
                                default:
                                    currentType = getString(R.string.excel_sms_inbox);
                            }
                            type = new Label(4, i+1, currentType, arialNormalFormat);
                        }
                        smsSheet.addCell(type);
                    }

                    // write() produces the file contents, and close() releases the workbook. The
                    // result string only needs to be non-null to signal success.
                    workbook.write();
                    workbook.close();
                    result = "Done";
                } catch (IOException e) {
                    e.printStackTrace();
                    result = null;
                } catch (RowsExceededException e) {
                    e.printStackTrace();
                    result = null;
                } catch (WriteException e) {
                    e.printStackTrace();
                    result = null;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String output) {
                // This also runs the progress dialog's dismiss listener. The task is still RUNNING
                // during onPostExecute, so the listener calls cancel(true), which no longer
                // affects the finished work.
                progressDialog.dismiss();

                // A non-null result means the workbook was written. The dialog offers to open the
                // file or just close the screen.
                if (output != null) {
                    final MaterialDialog resultDialog = new MaterialDialog.Builder(getActivity())
                            .title(getString(R.string.dialog_backup_text))
                            .content(String.format(getString(R.string.dialog_logs_backup_successful_text),
                                    file.getAbsolutePath()))
                            .neutralText(getString(R.string.dialog_ok_text))
                            .positiveText(getString(R.string.dialog_open_text))
                            .buttonsGravity(GravityEnum.CENTER)
                            .build();

                    // Fallback shown when no installed app handles the .xls file. Its positive
                    // button opens a store search URI and then shows the result dialog again.
                    final MaterialDialog storeDialog = new MaterialDialog.Builder(getActivity())
                            .title(getString(R.string.dialog_error_title))
                            .content(getString(R.string.dialog_google_play_description_text))
                            .positiveText("Google Play")
                            .negativeText(getString(R.string.dialog_cancel_text))
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    Uri uri = Uri.parse("market://search?q=Office Suite&c=apps");
                                    Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                                    storeIntent.setData(uri);
                                    startActivity(storeIntent);
                                    resultDialog.show();
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {

                                }
                            })
                            .build();

                    // Attached after storeDialog exists, so the open action can fall back to it
                    // while storeDialog's callback can in turn show resultDialog again.
                    resultDialog.getBuilder().callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri data = Uri.fromFile(file);
                            intent.setDataAndType(data, "application/vnd.ms-excel");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            try {
                                startActivity(intent);
                                // The settings screen closes once a viewer has started. The
                                // neutral button also closes it, without opening the file.
                                getActivity().finish();
                            } catch (ActivityNotFoundException ex) {
                                storeDialog.show();
                            }
                        }

                        @Override
                        public void onNeutral(MaterialDialog dialog) {
                            getActivity().finish();
                        }
                    })
                            .build();

                    resultDialog.show();
                } else {
                    // A null result also covers the missing call-log permission case, which ends
                    // with this same toast.
                    Toast.makeText(getActivity(), getString(R.string.error_writing_to_file_text), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
