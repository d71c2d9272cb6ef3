/*
 * Hosts ExportExcelFragment and lets the user pick the folder that an export goes to. Tapping a
 * path TextView calls edit; on Android M and later edit first checks the write-storage permission,
 * asking for it through an explanatory dialog and onRequestPermissionsResult when it is missing,
 * and then shows a DirectoryChooserFragment under the tag "hello". The chosen path is shown in
 * that TextView and saved in the default shared preferences along with the first-run flag.
 * checkLanguage applies the saved language each time the activity is created.
 */
package com.torrodex.contactsbookmanager.ui;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.torrodex.contactsbookmanager.R;

import java.util.Locale;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

public class ExportExcelActivity extends ActionBarActivity implements DirectoryChooserFragment.OnFragmentInteractionListener {
    /**
     * This preference checks if this is the first run of the export to excel process or not.
     */
    public static final String EXPORT_PATH_RUN_FOR_FIRST_TIME = "export_path_run_for_first_time";
    private static final int REQUEST_DIRECTORY = 0;
    /**
     * Request code that onRequestPermissionsResult matches before it opens the chooser.
     */
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_CODE = 1;
    /**
     * Set by edit or by the permission result before it is shown, found again by tag in onCreate,
     * and dismissed by both chooser callbacks.
     */
    private DirectoryChooserFragment mDialog;
    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        // The fragment is added only on first creation; after a recreation the manager restores
        // it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ExportExcelFragment())
                    .commit();
        }
        // A folder chooser open before the screen was recreated is restored by its manager.
        mDialog = (DirectoryChooserFragment) getFragmentManager().findFragmentByTag("hello");
        checkLanguage();
    }


    /**
     * The View passed in must be a TextView: it is kept so that onSelectDirectory can write into
     * it, and its text seeds the chooser's start folder.
     */
    public void edit(View v) {
        textView = (TextView) v;
        // Runtime permission exists only from M; on older versions it is granted at install, so
        // the chooser opens straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // The field's text is used as the start folder only after a path has been saved
                // once; otherwise the chooser opens at its own default.
                if (PreferenceManager.getDefaultSharedPreferences(this).contains("last_download_path")) {
                    mDialog = DirectoryChooserFragment.newInstance(
                            DirectoryChooserConfig.builder().newDirectoryName("New Folder")
                                    .initialDirectory(textView.getText().toString()).build());
                } else {
                    mDialog = DirectoryChooserFragment.newInstance(
                            DirectoryChooserConfig.builder().newDirectoryName("New Folder").build());
                }
                // The tag must match the one that onCreate looks up.
                mDialog.show(getFragmentManager(), "hello");
            } else {
                // An explanation comes before the system prompt, and it cannot be dismissed by
                // touching outside, so the user reaches the request through OK.
                MaterialDialog dialog = new MaterialDialog.Builder(this)
                        .title(getString(R.string.contacts_text))
                        .content(getString(R.string.permission_write_storage_request))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, WRITE_EXTERNAL_STORAGE_PERMISSION_CODE);
                                }
                            }
                        })
                        .neutralText(getString(R.string.dialog_ok_text))
                        .canceledOnTouchOutside(false)
                        .build();
                dialog.show();
            }
        } else {
            if (PreferenceManager.getDefaultSharedPreferences(this).contains("last_download_path")) {
                mDialog = DirectoryChooserFragment.newInstance(
                        DirectoryChooserConfig.builder().newDirectoryName("New Folder")
                                .initialDirectory(textView.getText().toString()).build());
            } else {
                mDialog = DirectoryChooserFragment.newInstance(
                        DirectoryChooserConfig.builder().newDirectoryName("New Folder").build());
            }
            mDialog.show(getFragmentManager(), "hello");
        }
    }


    @Override
    public void onSelectDirectory(@NonNull String path) {
        // The path field is gone when the screen was recreated; the saved path fills the next one.
        if (textView != null) {
            textView.setText(path);
        }
        // The path and the first-run flag both go to the default shared preferences, with the flag
        // stored as the string "true".
        saveToPreferences("last_download_path", path);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(EXPORT_PATH_RUN_FOR_FIRST_TIME, "true").apply();
        mDialog.dismiss();
    }

    @Override
    public void onCancelChooser() {
        mDialog.dismiss();
    }


    /**
     * Reads data from preferences
     *
     * @param key          the requested preference
     * @param defaultValue default value if no preference has been saved
     * @return String the requested preference
     */
    public String readFromPreferences(String key, String defaultValue) {
        // Reads the private "contacts_settings" file, which is a different store from the default
        // preferences that saveToPreferences writes.
        SharedPreferences sharedPreferences = getSharedPreferences("contacts_settings", Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defaultValue);
    }


    /**
     * Saves data to preferences
     */
    public void saveToPreferences(String key, String value) {
        SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor mPrefsEditor = mSharedPrefs.edit();
        mPrefsEditor.putString(key, value);
        // apply updates memory at once and writes to disk in the background, so later reads in
        // this process already see the value.
        mPrefsEditor.apply();
    }

    private void checkLanguage() {
        // Only "English" (en_US) and "Български" (bg) change the locale; any other stored value
        // leaves it as it is.
        String language = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "English");
        if (language.equals("English")) {
            Locale locale = new Locale("en", "US");
            // Locale.setDefault changes the JVM-wide default, which also affects formatting
            // outside these resources.
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        } else if (language.equals("Български")) {
            Locale locale = new Locale("bg");
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION_CODE) {
            // An empty result array, as when the request is interrupted, is treated like a denial
            // and only shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (PreferenceManager.getDefaultSharedPreferences(this).contains("last_download_path")) {
                    mDialog = DirectoryChooserFragment.newInstance(
                            DirectoryChooserConfig.builder().newDirectoryName("New Folder")
                                    .initialDirectory(textView.getText().toString()).build());
                } else {
                    mDialog = DirectoryChooserFragment.newInstance(
                            DirectoryChooserConfig.builder().newDirectoryName("New Folder").build());
                }
                mDialog.show(getFragmentManager(), "hello");
            } else {
                Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Other request codes go on to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
