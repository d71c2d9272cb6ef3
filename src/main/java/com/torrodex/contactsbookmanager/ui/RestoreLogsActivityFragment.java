/*
 * Lists the files under /storage/ whose names end in .xls and, when one is tapped, restores the
 * call log and SMS entries held in the chosen workbook's first two sheets. On start the fragment
 * checks storage permission where runtime permissions apply. ScanForFilesTask then walks the
 * directory tree off the main thread, filling mAllFiles, and its onPostExecute wraps the list in
 * an ImportAdapter whose clicks come back to onClick. A short tap opens the workbook and, once
 * confirmed, RestoreLogsTask finds each sheet's columns by matching header patterns in row 0,
 * reads the data rows into model objects and inserts them through the content resolver, ending in
 * a result code that picks the closing dialog. A long tap offers deleting the file, which triggers
 * a rescan, or opening it in another app; the single progressDialog field is shared by the scan
 * spinner and the restore progress bar.
 */
package com.torrodex.contactsbookmanager.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.adapters.ImportAdapter;
import com.torrodex.contactsbookmanager.model.CustomCallLog;
import com.torrodex.contactsbookmanager.model.CustomSMSLog;
import com.torrodex.contactsbookmanager.model.ImportFile;
import com.torrodex.contactsbookmanager.utils.CustomMaterialDialogs;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

/**
 * Registered as the adapter's click listener in ScanForFilesTask.onPostExecute, so row taps and
 * long presses arrive in onClick with a position that indexes mAllFiles.
 */
public class RestoreLogsActivityFragment extends Fragment implements ImportAdapter.ImportClickListener {

    /**
     * Filled by scanDirectory on the scan's background thread and handed to the adapter only after
     * the walk ends; every click handler looks up its file here by position.
     */
    private ArrayList<ImportFile> mAllFiles;
    /**
     * Null means no finished scan is attached yet. onStart then starts or waits for a scan;
     * otherwise it only reattaches this adapter to the freshly inflated RecyclerView. Refresh and
     * a successful delete set it back to null.
     */
    private ImportAdapter mAdapter;

    /**
     * Set when a restore is confirmed; the restore bar's dismiss listener reads its status to
     * decide whether to cancel it.
     */
    private RestoreLogsTask mRestoreLogsTask;

    /**
     * Kept so showDialogAndRunScanning can tell whether a scan is still running and skip starting
     * a second one, and so onStop and the spinner's dismiss listener can check its status.
     */
    private ScanForFilesTask mScanForFilesTask;

    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    /**
     * Holds whichever dialog is current, the indeterminate scanning spinner or the determinate
     * restore bar. Both tasks dismiss or update this field, so building one dialog replaces the
     * reference to the other.
     */
    private MaterialDialog progressDialog;

    // Permission codes
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_CODE = 0;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so none of the
     * setup can live here.
     */
    public RestoreLogsActivityFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAllFiles = new ArrayList<>();
        // A retained fragment keeps this object, with its list, adapter and running tasks, when
        // the activity is re-created, so onCreate runs once and a rotation does not empty
        // mAllFiles.
        setRetainInstance(true);
        // Without this the fragment's onCreateOptionsMenu is not called and the refresh item never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are inflated anew on each re-creation even though the fragment is retained, so
        // mToolbar and mRecyclerView are refreshed here and configured again in onStart.
        View view = inflater.inflate(R.layout.fragment_import_vcf, container, false);

        mToolbar = (Toolbar) view.findViewById(R.id.app_bar);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // The divider is inset 72dp on the left and 0 on the right, converted with the screen
        // density through convertDPToPx.
        mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getActivity())
                .margin(convertDPToPx(72), 0)
                .build());

        return view;
    }

    /**
     * Runs on every start, including after rotation or a return from the background; the list
     * setup repeats because the views may be new, and mAdapter decides between scanning and
     * reattaching.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The casts require the host to be an ActionBarActivity; the toolbar becomes its action
        // bar with an up arrow and the restore title.
        mToolbar.setNavigationIcon(R.drawable.ic_action_back);
        ((ActionBarActivity) getActivity()).setSupportActionBar(mToolbar);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_activity_restore_logs));

        // Layout manager and animator are set here rather than once, because onCreateView may have
        // produced a new RecyclerView since the last start.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);

        // Start scanning directory
        if (mAdapter == null) {
            // The runtime check applies only from API level M (23); on older versions storage is
            // granted at install time, so the else branch scans at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int hasWriteExternalStoragePermission = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
                    showDialogAndRunScanning();
                } else {

                    // Explains why storage is needed before the system prompt; an outside tap does
                    // not close it, and its neutral OK triggers requestPermissions, whose answer
                    // arrives in onRequestPermissionsResult.
                    MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                            .title(getString(R.string.contacts_text))
                            .content(getString(R.string.permission_write_storage_request))
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onNeutral(MaterialDialog dialog) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_PERMISSION_CODE);
                                    }
                                }
                            })
                            .neutralText(getString(R.string.dialog_ok_text))
                            .canceledOnTouchOutside(false)
                            .build();

                    dialog.show();
                }
            } else {
                showDialogAndRunScanning();
            }
        } else {
            // Reattaching the retained adapter shows the earlier results in the new view, so a
            // rotation does not cause a rescan.
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A scan still running goes on, but its spinner goes with this screen, quietly so that the
        // scan is not cancelled. onStart shows it again.
        if (mScanForFilesTask != null && mScanForFilesTask.getStatus() == AsyncTask.Status.RUNNING) {
            progressDialog.setOnDismissListener(null);
            progressDialog.dismiss();
        }
    }

    /**
     * Walks depth first, recursing into each subdirectory as soon as it is met, and appends an
     * ImportFile for each file whose name ends in .xls. The match is case-sensitive, so REPORT.XLS
     * is passed over, and so is a .xlsx name since it ends in x. listFiles returns null for a path
     * it cannot list, and that directory is simply skipped.
     */
    public void scanDirectory(File directory) {

        // Used with endsWith, so it is a plain suffix, not a regular expression.
        String fileExtensionPattern = ".xls";

        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    scanDirectory(file);
                } else if (file.getName().endsWith(fileExtensionPattern)) {
                    ImportFile newFile = new ImportFile();
                    newFile.setFileName(file.getName());
                    newFile.setFilePath(file.getPath());
                    newFile.setFileDirectory(file.getParent());
                    newFile.setFileIcon(R.drawable.ic_table);
                    mAllFiles.add(newFile);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Supplies the refresh item that onOptionsItemSelected handles.
        inflater.inflate(R.menu.menu_import_vcf, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only menu_refresh is handled here; every other id goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // The adapter and list are dropped first so the new results replace the old ones;
                // the RecyclerView keeps showing its old adapter until the scan's onPostExecute
                // attaches a new one.
                mAdapter = null;
                mAllFiles.clear();
                showDialogAndRunScanning();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a blocking spinner and scans everything under /storage/ in the background, unless a
     * scan is still running, which the spinner then waits for. When rescanning, callers must clear
     * mAllFiles first, because scanDirectory only appends.
     */
    private void showDialogAndRunScanning() {

        // progress(true, 0) makes an indeterminate spinner; an outside tap cannot close it.
        progressDialog = new MaterialDialog.Builder(getActivity())
                .content(R.string.dialog_scanning_files)
                .progress(true, 0)
                .build();
        progressDialog.setCanceledOnTouchOutside(false);
        // Status is read only when the spinner goes away: after a finished scan nothing happens,
        // while any dismissal during the scan cancels it and finishes the host activity. onStop
        // clears this listener first so its own dismissal does not count.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mScanForFilesTask.getStatus() == AsyncTask.Status.RUNNING) {
                    mScanForFilesTask.cancel(true);
                    getActivity().finish();
                }
            }
        });
        progressDialog.show();

        // Every listed file therefore sits somewhere under this root.
        File rootFile = new File("/storage/");
        // A scan still running from before, for example across onStop and onStart, is reused; its
        // onPostExecute dismisses whichever spinner progressDialog refers to by then.
        if (mScanForFilesTask == null || mScanForFilesTask.getStatus() != AsyncTask.Status.RUNNING) {
            mScanForFilesTask = new ScanForFilesTask();
            mScanForFilesTask.execute(rootFile);
        }
    }

    /**
     * isLongClick chooses between the file menu and a restore. position is final so the nested
     * callbacks can read it later, and they look the file up in mAllFiles again at that moment.
     */
    @Override
    public void onClick(View view, final int position, boolean isLongClick) {

        if (isLongClick) {
            // The list dialog is titled with the file name and takes its items from
            // R.array.restore_logs_file_menu.
            MaterialDialog.Builder builder = CustomMaterialDialogs.createListDialog(getActivity(), mAllFiles.get(position).getFileName(), R.array.restore_logs_file_menu);
            MaterialDialog dialog = builder.itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                    // The chosen item is matched by its displayed text: an item reading exactly
                    // Delete asks for confirmation, and every other item opens the file in another
                    // app.
                    if (charSequence.equals("Delete")) {
                        MaterialDialog deleteDialog = new MaterialDialog.Builder(getActivity())
                                .content(getString(R.string.dialog_confirmation_delete_text))
                                .title(mAllFiles.get(position).getFileName())
                                .positiveText(getString(R.string.delete_text))
                                .negativeText(getString(R.string.cancel_label))
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        File xlsFile = new File(mAllFiles.get(position).getFilePath());
                                        // The list is cleared and rescanned only when delete
                                        // reports success; on failure nothing changes and no
                                        // message is shown.
                                        if (xlsFile.delete()) {
                                            mAllFiles.clear();
                                            mAdapter = null;
                                            showDialogAndRunScanning();
                                        }
                                    }
                                })
                                .build();
                        deleteDialog.show();
                    } else {

                        // ACTION_VIEW with the Excel MIME type lets any installed app that handles
                        // .xls files open it, given a file Uri built from the stored path.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        File file = new File(mAllFiles.get(position).getFilePath());
                        Uri uri = Uri.fromFile(file);
                        intent.setDataAndType(uri, "application/vnd.ms-excel");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {

                            // With no app able to take the intent, startActivity throws
                            // ActivityNotFoundException and the user is offered a Google Play
                            // search through a market: Uri instead.
                            MaterialDialog storeDialog = new MaterialDialog.Builder(getActivity())
                                    .title(getString(R.string.dialog_error_title))
                                    .content(getString(R.string.dialog_google_play_description_text))
                                    .positiveText("Google Play")
                                    .negativeText(getString(R.string.dialog_cancel_text))
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            Uri uri = Uri.parse("market://search?q=Office Suite&c=apps");
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(uri);
                                            startActivity(intent);
                                        }

                                        @Override
                                        public void onNegative(MaterialDialog dialog) {

                                        }
                                    })
                                    .build();
                            storeDialog.show();
                        }
                    }
                }
            }).build();
            dialog.show();
        } else {

            // A plain tap reads the workbook on the main thread before any dialog, so a broken
            // file is reported at once and never reaches RestoreLogsTask.
            File file = new File(mAllFiles.get(position).getFilePath());

            final Workbook workbook;
            final Sheet callSheet;
            final Sheet smsSheet;
            try {
                // Call records are expected on sheet 0 and SMS records on sheet 1; RestoreLogsTask
                // reads the same two indices.
                workbook = Workbook.getWorkbook(file);
                callSheet = workbook.getSheet(0);
                smsSheet = workbook.getSheet(1);
            } catch (IOException | BiffException e) {
                // Raised when the file cannot be read or is not in the binary Excel format that
                // jxl parses.
                e.printStackTrace();
                new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.dialog_error_title))
                        .content(getString(R.string.dialog_error_opening_file_text))
                        .positiveText(getString(R.string.dialog_ok_text))
                        .build()
                        .show();
                return;
            } catch (IndexOutOfBoundsException e) {
                new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.dialog_error_title))
                        .content(getString(R.string.dialog_error_opening_file_text))
                        .positiveText(getString(R.string.dialog_ok_text))
                        .build()
                        .show();
                return;
            }

            // workbook and both sheets are final locals so the positive callback can size the bar
            // and pass the workbook on.
            MaterialDialog importDialog = new MaterialDialog.Builder(getActivity())
                    .positiveText(getString(R.string.dialog_restore_text))
                    .negativeText(getString(R.string.cancel_label))
                    .content(getString(R.string.dialog_restore_logs_text))
                    .title(mAllFiles.get(position).getFileName())
                    .buttonsGravity(GravityEnum.CENTER)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // The bar's maximum counts the data rows of both sheets, each minus
                            // its header row: 11 call rows and 6 SMS rows give 10 + 5 = 15. Rows
                            // the task skips publish no progress, so the bar then stops short of
                            // that maximum.
                            progressDialog = new MaterialDialog.Builder(getActivity())
                                    .title(getString(R.string.dialog_restoring_text))
                                    .progress(false, callSheet.getRows() - 1 + smsSheet.getRows() - 1, true)
                                    .build();
                            progressDialog.setCanceledOnTouchOutside(false);
                            // Dismissing the bar while the restore runs calls cancel(true);
                            // AsyncTask then skips onPostExecute, so no result dialog follows, and
                            // entries inserted before that point stay in place.
                            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (mRestoreLogsTask.getStatus() == AsyncTask.Status.RUNNING) {
                                        mRestoreLogsTask.cancel(true);
                                    }
                                }
                            });
                            progressDialog.show();

                            // A new task for each restore, so its column fields start again at -1.
                            mRestoreLogsTask = new RestoreLogsTask();
                            mRestoreLogsTask.execute(workbook);
                        }
                    })
                    .build();
            importDialog.show();

        }
    }

    /**
     * Multiplies by the display density and truncates: 72dp at density 2.0 gives 144 px, and at
     * 1.33 gives 95.76, cut to 95.
     */
    public int convertDPToPx(int dp) {
        float scale = getResources().getDisplayMetrics().density;

        return (int) (dp * scale);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // A granted or a denied answer both start the scan; a denial only adds a toast first.
        if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION_CODE) {
            // Request for external storage permission
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showDialogAndRunScanning();
            } else {
                Toast.makeText(getActivity(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                showDialogAndRunScanning();
            }
        } else {
            // Any other request code is left to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // Scans storage for .xls files in the background
    private class ScanForFilesTask extends AsyncTask<File, Void, Void> {

        @Override
        protected Void doInBackground(File... params) {

            // params[0] is the root from showDialogAndRunScanning; scanDirectory fills mAllFiles
            // here, off the main thread.
            scanDirectory(params[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after the walk: the spinner closes and an adapter is built
            // over the now complete mAllFiles and wired back to this fragment for clicks.
            progressDialog.dismiss();

            mAdapter = new ImportAdapter(getActivity(), mAllFiles);
            mAdapter.setClickListener(RestoreLogsActivityFragment.this);
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    // AsyncTask for restoring call and sms logs
    private class RestoreLogsTask extends AsyncTask<Workbook, Integer, Integer> {

        /**
         * Result codes returned by doInBackground and dispatched in onPostExecute. -2 and -1 also
         * serve as column markers: a field holding -2 found its header cell already taken, and one
         * left at -1 found no header.
         */
        int RESULT_OK = 0;
        int RESULT_ERROR_OUT_OF_BOUNDS = -1;
        int RESULT_ERROR_IDENTICAL_COLUMNS = -2;
        /**
         * Also the value convertDurationToSeconds returns for a non-numeric part, which lets the
         * caller compare against it directly.
         */
        int RESULT_ERROR_WRONG_NUMBER_FORMAT = -4;

        /**
         * Column indices on the call sheet, set by assignColumns from row 0.
         */
        int NAME_COLUMN = -1;
        int PHONES_COLUMN = -1;
        int DATE_COLUMN = -1;
        int DURATION_COLUMN = -1;
        int TYPE_COLUMN = -1;

        /**
         * Column indices on the SMS sheet, set by assignSMSColumns; the error dialogs in
         * onPostExecute read both groups to list the columns concerned.
         */
        int SMS_NAME_COLUMN = -1;
        int SMS_PHONE_COLUMN = -1;
        int SMS_BODY_COLUMN = -1;
        int SMS_DATE_COLUMN = -1;
        int SMS_TYPE_COLUMN = -1;

        @Override
        protected Integer doInBackground(Workbook... params) {

            Workbook workbook = params[0];
            Sheet callLogSheet = workbook.getSheet(0);
            ArrayList<CustomCallLog> allCustomLogs = new ArrayList<>();
            // Columns are assigned before any row is read; the catch below treats an
            // ArrayIndexOutOfBoundsException from these reads as a column problem and ends the
            // restore before anything is inserted.
            assignColumns(callLogSheet);
            try {
                // Row 0 holds the headers, so data starts at row 1; with only a header row the
                // body never runs and missing headers go unnoticed.
                for (int row = 1; row < callLogSheet.getRows(); row++) {

                    String name = callLogSheet.getCell(NAME_COLUMN, row).getContents();
                    name = name.trim();
                    // A blank name skips the row entirely, before any other cell is read.
                    if (name.length() == 0) continue;
                    CustomCallLog currentLog = new CustomCallLog();
                    currentLog.setName(name);

                    String phones = callLogSheet.getCell(PHONES_COLUMN, row).getContents();
                    phones = phones.trim();
                    if (phones.length() != 0) {
                        currentLog.setPhone(phones);
                    }

                    String time = callLogSheet.getCell(DATE_COLUMN, row).getContents();
                    if (time != null) {
                        currentLog.setTime(time);
                    }

                    String duration = callLogSheet.getCell(DURATION_COLUMN, row).getContents();
                    if (duration != null) {
                        currentLog.setDuration(duration);
                    }
                    // Any duration error ends the whole restore with the wrong-format result;
                    // since inserting starts only after this loop, no call has been written yet.
                    long result = convertDurationToSeconds(currentLog.getDuration());
                    if (result == RESULT_ERROR_WRONG_NUMBER_FORMAT) {
                        return RESULT_ERROR_WRONG_NUMBER_FORMAT;
                    } else if (result == RESULT_ERROR_OUT_OF_BOUNDS) {
                        return RESULT_ERROR_WRONG_NUMBER_FORMAT;
                    }
                    currentLog.setDurationInLong(result);

                    String type = callLogSheet.getCell(TYPE_COLUMN, row).getContents();
                    if (type != null) {
                        CustomCallLog.Type mType;
                        // The cell is lower-cased before the comparison, so a match needs the
                        // resource text in lower case; anything unmatched, including an empty
                        // cell, becomes CANCELLED.
                        if (type.toLowerCase().equals(getString(R.string.excel_restore_call_type_incoming))) {
                            mType = CustomCallLog.Type.INCOMING;
                        } else if (type.toLowerCase().equals(getString(R.string.excel_restore_call_type_outgoing))) {
                            mType = CustomCallLog.Type.OUTGOING;
                        } else if (type.toLowerCase().equals(getString(R.string.excel_restore_call_type_missed))) {
                            mType = CustomCallLog.Type.MISSED;
                        } else {
                            mType = CustomCallLog.Type.CANCELLED;
                        }
                        currentLog.setType(mType);
                    }
                    allCustomLogs.add(currentLog);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                // A duplicate header takes precedence: if any call field holds -2 the
                // identical-columns result is returned and the SMS sheet is not examined.
                if (NAME_COLUMN == RESULT_ERROR_IDENTICAL_COLUMNS ||
                        PHONES_COLUMN == RESULT_ERROR_IDENTICAL_COLUMNS ||
                        DATE_COLUMN == RESULT_ERROR_IDENTICAL_COLUMNS ||
                        DURATION_COLUMN == RESULT_ERROR_IDENTICAL_COLUMNS ||
                        TYPE_COLUMN == RESULT_ERROR_IDENTICAL_COLUMNS) {
                    return RESULT_ERROR_IDENTICAL_COLUMNS;
                }
                // The SMS headers are looked up too, so that the details list only those missing.
                assignSMSColumns(workbook.getSheet(1));
                return RESULT_ERROR_OUT_OF_BOUNDS;
            }

            // Inserting starts only after every call row was read without the caught exception; i
            // + 1 is the progress count for the calls.
            for (int i = 0; i < allCustomLogs.size(); i++) {
                CustomCallLog currentCustomLog = allCustomLogs.get(i);
                ContentValues values = new ContentValues();
                values.put(CallLog.Calls.NUMBER, currentCustomLog.getPhone());
                // The pattern reads day, full month name, short day-of-week name, 24-hour time,
                // numeric zone offset and year, with month and day names in the device's default
                // locale. Control characters are stripped first; a row that still fails to parse
                // is skipped without being inserted or counted.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM E HH:mm:ss Z yyyy", Locale.getDefault());
                Date date = null;
                try {
                    date = simpleDateFormat.parse(currentCustomLog.getTime().replaceAll("\\p{Cntrl}", ""));
                } catch (ParseException e) {
                    continue;
                }
                values.put(CallLog.Calls.DATE, date.getTime());
                values.put(CallLog.Calls.DURATION, currentCustomLog.getDurationInLong());
                int type;
                // CANCELLED has no case of its own and falls to the default, so it is stored as an
                // incoming call.
                switch (currentCustomLog.getType()) {
                    case MISSED:
                        type = CallLog.Calls.MISSED_TYPE;
                        break;
                    case INCOMING:
                        type = CallLog.Calls.INCOMING_TYPE;
                        break;
                    case OUTGOING:
                        type = CallLog.Calls.OUTGOING_TYPE;
                        break;
                    default:
                        type = CallLog.Calls.INCOMING_TYPE;
                        break;
                }
                values.put(CallLog.Calls.TYPE, type);
                // The entry is marked as new, and CACHED_NAME takes the name read from the sheet.
                values.put(CallLog.Calls.NEW, 1);
                values.put(CallLog.Calls.CACHED_NAME, currentCustomLog.getName());

                // Each insert is gated on WRITE_CALL_LOG; without it the entry is dropped, but
                // progress still advances.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                    getActivity().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
                }
                // publish progress
                publishProgress(i + 1);
            }

            // navigate to the SMS sheet
            Sheet smsLogSheet = workbook.getSheet(1);
            ArrayList<CustomSMSLog> allCustomSMS = new ArrayList<>();
            // SMS columns are found the same way; unlike the call sheet, a blank name does not
            // skip the row here.
            assignSMSColumns(smsLogSheet);
            try {
                for (int row = 1; row < smsLogSheet.getRows(); row++) {
                    String name = smsLogSheet.getCell(SMS_NAME_COLUMN, row).getContents();
                    name = name.trim();
                    CustomSMSLog currentSMS = new CustomSMSLog();
                    currentSMS.setName(name);

                    String phones = smsLogSheet.getCell(SMS_PHONE_COLUMN, row).getContents();
                    phones = phones.trim();
                    if (phones.length() != 0) {
                        currentSMS.setNumber(phones);
                    }

                    String time = smsLogSheet.getCell(SMS_DATE_COLUMN, row).getContents();
                    if (time != null) {
                        currentSMS.setDate(time);

                        // Convert date to long
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM E HH:mm:ss Z yyyy", Locale.getDefault());
                        Date date = null;
                        try {
                            date = simpleDateFormat.parse(currentSMS.getDate().replaceAll("\\p{Cntrl}", ""));
                        } catch (ParseException e) {
                            continue;
                        }
                        currentSMS.setDateInLong(date.getTime());
                    }

                    String body = smsLogSheet.getCell(SMS_BODY_COLUMN, row).getContents();
                    if (body != null) {
                        currentSMS.setBody(body);
                    }

                    // Inbox and sent are matched against lower-cased resource text; any other
                    // value, including an empty cell, is saved as a draft.
                    String type = smsLogSheet.getCell(SMS_TYPE_COLUMN, row).getContents();
                    if (type != null) {
                        CustomSMSLog.SMSType mType;
                        if (type.toLowerCase().equals(getString(R.string.excel_restore_sms_type_inbox))) {
                            // this is RECEIVED message
                            mType = CustomSMSLog.SMSType.INBOX;
                        } else if (type.toLowerCase().equals(getString(R.string.excel_restore_sms_type_sent))) {
                            // this is SENT message
                            mType = CustomSMSLog.SMSType.SENT;
                        } else {
                            // this is not assigned to any main list, so this is DRAFT message
                            mType = CustomSMSLog.SMSType.DRAFT;
                        }
                        currentSMS.setType(mType);
                    }
                    allCustomSMS.add(currentSMS);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                // As for calls, a duplicate header yields -2 and anything else -1. Call entries
                // inserted above stay in place, since this phase runs after them.
                if (SMS_NAME_COLUMN == RESULT_ERROR_IDENTICAL_COLUMNS ||
                        SMS_PHONE_COLUMN == RESULT_ERROR_IDENTICAL_COLUMNS ||
                        SMS_DATE_COLUMN == RESULT_ERROR_IDENTICAL_COLUMNS ||
                        SMS_BODY_COLUMN == RESULT_ERROR_IDENTICAL_COLUMNS ||
                        SMS_TYPE_COLUMN == RESULT_ERROR_IDENTICAL_COLUMNS) {
                    return RESULT_ERROR_IDENTICAL_COLUMNS;
                }
                return RESULT_ERROR_OUT_OF_BOUNDS;
            }

            for (int i = 0; i < allCustomSMS.size(); i++) {
                CustomSMSLog smsLog = allCustomSMS.get(i);
                ContentValues values = new ContentValues();
                values.put(Telephony.TextBasedSmsColumns.ADDRESS, smsLog.getNumber());
                values.put(Telephony.TextBasedSmsColumns.DATE, smsLog.getDateInLong());
                values.put(Telephony.TextBasedSmsColumns.BODY, smsLog.getBody());

                int type;
                switch (smsLog.getType()) {
                    case INBOX:
                        type = Telephony.Sms.MESSAGE_TYPE_INBOX;
                        break;
                    case SENT:
                        type = Telephony.Sms.MESSAGE_TYPE_SENT;
                        break;
                    default:
                        type = Telephony.Sms.MESSAGE_TYPE_DRAFT;
                        break;
                }
                values.put(Telephony.TextBasedSmsColumns.TYPE, type);
                getActivity().getContentResolver().insert(Uri.parse("content://sms"), values);
                // publish progress
                publishProgress(allCustomLogs.size() + (i + 1));
            }
            // Reached only when both sheets were read without the caught exception.
            return RESULT_OK;
        }

        /**
         * Splits the text at its first two colons: "01:02:03" gives 1*3600 + 2*60 + 3 = 3723. With
         * one colon, as in "5:30", the second indexOf returns -1, substring throws and -1 comes
         * back; a non-numeric part such as "a:00:00" gives -4. Parts are not range-checked, so
         * "0:90:00" gives 5400.
         */
        private long convertDurationToSeconds(String duration) {
            long time = 0;
            try {
                int seperatorPosition = duration.indexOf(":");
                String hours = duration.substring(0, seperatorPosition);
                time += (Long.parseLong(hours) * 3600); // Get time in seconds

                int seperatorPosition2 = duration.indexOf(":", seperatorPosition + 1);
                String minutes = duration.substring(seperatorPosition + 1, seperatorPosition2);
                time += (Long.parseLong(minutes) * 60); // Get time in seconds

                String seconds = duration.substring(seperatorPosition2 + 1, duration.length());
                time += Long.parseLong(seconds);  // In seconds
            } catch (NumberFormatException e) {
                time = RESULT_ERROR_WRONG_NUMBER_FORMAT;
            } catch (IndexOutOfBoundsException e) {
                time = RESULT_ERROR_OUT_OF_BOUNDS;
            }
            return time;
        }

        // Find the call log columns
        private void assignColumns(Sheet sheet) {

            // Each call field gets the column of the first header cell in row 0 that matches its
            // pattern. takenColumns records columns already taken. Patterns are tried in the order
            // name, phone, date, duration, type, so when two patterns match the same cell, the
            // later field gets -2. A header that is not found leaves its field at -1.
            boolean[] takenColumns = new boolean[sheet.getColumns()];
            for (int i = 0; i < takenColumns.length; i++) takenColumns[i] = false;

            // Find NAME column
            Pattern name = Pattern.compile(getString(R.string.excel_pattern_name), Pattern.CASE_INSENSITIVE);
            // findCell searches only row 0, from column 0 across the sheet's width, and returns
            // the first cell whose contents match, or null; each pattern comes from a string
            // resource and ignores case.
            Cell nameCell = sheet.findCell(name, 0, 0, sheet.getColumns(), 0, false);
            if (nameCell != null) {
                if (!takenColumns[nameCell.getColumn()]) {
                    NAME_COLUMN = nameCell.getColumn();
                    takenColumns[nameCell.getColumn()] = true;
                } else {
                    NAME_COLUMN = RESULT_ERROR_IDENTICAL_COLUMNS;
                }
            }

            // Find PHONE column
            Pattern phones = Pattern.compile(getString(R.string.excel_pattern_phone), Pattern.CASE_INSENSITIVE);
            // With distinct headers in columns 0 to 4, each field takes its own column; if the
            // phone pattern's first match were column 0, already claimed by the name,
            // PHONES_COLUMN would become -2.
            Cell phonesCell = sheet.findCell(phones, 0, 0, sheet.getColumns(), 0, false);
            if (phonesCell != null) {
                if (!takenColumns[phonesCell.getColumn()]) {
                    PHONES_COLUMN = phonesCell.getColumn();
                    takenColumns[phonesCell.getColumn()] = true;
                } else {
                    PHONES_COLUMN = RESULT_ERROR_IDENTICAL_COLUMNS;
                }
            }

            // Find DATE column
            Pattern date = Pattern.compile(getString(R.string.excel_pattern_date), Pattern.CASE_INSENSITIVE);
            Cell dateCell = sheet.findCell(date, 0, 0, sheet.getColumns(), 0, false);
            if (dateCell != null) {
                if (!takenColumns[dateCell.getColumn()]) {
                    DATE_COLUMN = dateCell.getColumn();
                    takenColumns[dateCell.getColumn()] = true;
                } else {
                    DATE_COLUMN = RESULT_ERROR_IDENTICAL_COLUMNS;
                }
            }

            // Find DURATION columns
            Pattern duration = Pattern.compile(getString(R.string.excel_pattern_duration), Pattern.CASE_INSENSITIVE);
            Cell durationCell = sheet.findCell(duration, 0, 0, sheet.getColumns(), 0, false);
            if (durationCell != null) {
                if (!takenColumns[durationCell.getColumn()]) {
                    DURATION_COLUMN = durationCell.getColumn();
                    takenColumns[durationCell.getColumn()] = true;
                } else {
                    DURATION_COLUMN = RESULT_ERROR_IDENTICAL_COLUMNS;
                }
            }

            // Find TYPE column
            Pattern type = Pattern.compile(getString(R.string.excel_pattern_type), Pattern.CASE_INSENSITIVE);
            Cell typeCell = sheet.findCell(type, 0, 0, sheet.getColumns(), 0, false);
            if (typeCell != null) {
                if (!takenColumns[typeCell.getColumn()]) {
                    TYPE_COLUMN = typeCell.getColumn();
                    takenColumns[typeCell.getColumn()] = true;
                } else {
                    TYPE_COLUMN = RESULT_ERROR_IDENTICAL_COLUMNS;
                }
            }
        }

        /**
         * Applies the same first-match, first-claim rule as assignColumns to row 0 of the SMS
         * sheet, in the order name, number, date, body, type. The number field uses its own
         * pattern resource; name, date and type reuse the call sheet's resources. It is also
         * called from the call phase's catch.
         */
        private void assignSMSColumns(Sheet sheet) {

            boolean[] takenColumns = new boolean[sheet.getColumns()];
            for (int i = 0; i < takenColumns.length; i++) takenColumns[i] = false;

            // find Name column from the sms sheet
            Pattern smsName = Pattern.compile(getString(R.string.excel_pattern_name), Pattern.CASE_INSENSITIVE);
            Cell nameCell = sheet.findCell(smsName, 0, 0, sheet.getColumns(), 0, false);
            if (nameCell != null) {
                if (!takenColumns[nameCell.getColumn()]) {
                    SMS_NAME_COLUMN = nameCell.getColumn();
                    takenColumns[nameCell.getColumn()] = true;
                } else {
                    SMS_NAME_COLUMN = RESULT_ERROR_IDENTICAL_COLUMNS;
                }
            }

            // find PHONE column from the sms sheet
            Pattern smsPhone = Pattern.compile(getString(R.string.excel_pattern_number), Pattern.CASE_INSENSITIVE);
            Cell phoneCell = sheet.findCell(smsPhone, 0, 0, sheet.getColumns(), 0, false);
            if (phoneCell != null) {
                if (!takenColumns[phoneCell.getColumn()]) {
                    SMS_PHONE_COLUMN = phoneCell.getColumn();
                    takenColumns[phoneCell.getColumn()] = true;
                } else {
                    SMS_PHONE_COLUMN = RESULT_ERROR_IDENTICAL_COLUMNS;
                }
            }

            // find DATE column from the sms sheet
            Pattern smsDate = Pattern.compile(getString(R.string.excel_pattern_date), Pattern.CASE_INSENSITIVE);
            Cell dateCell = sheet.findCell(smsDate, 0, 0, sheet.getColumns(), 0, false);
            if (dateCell != null) {
                if (!takenColumns[dateCell.getColumn()]) {
                    SMS_DATE_COLUMN = dateCell.getColumn();
                    takenColumns[dateCell.getColumn()] = true;
                } else {
                    SMS_DATE_COLUMN = RESULT_ERROR_IDENTICAL_COLUMNS;
                }
            }

            // find BODY column from the sms sheet
            Pattern smsBody = Pattern.compile(getString(R.string.excel_pattern_body), Pattern.CASE_INSENSITIVE);
            Cell bodyCell = sheet.findCell(smsBody, 0, 0, sheet.getColumns(), 0, false);
            if (bodyCell != null) {
                if (!takenColumns[bodyCell.getColumn()]) {
                    SMS_BODY_COLUMN = bodyCell.getColumn();
                    takenColumns[bodyCell.getColumn()] = true;
                } else {
                    SMS_BODY_COLUMN = RESULT_ERROR_IDENTICAL_COLUMNS;
                }
            }

            // find TYPE column from the sms sheet
            Pattern smsType = Pattern.compile(getString(R.string.excel_pattern_type), Pattern.CASE_INSENSITIVE);
            Cell typeCell = sheet.findCell(smsType, 0, 0, sheet.getColumns(), 0, false);
            if (typeCell != null) {
                if (!takenColumns[typeCell.getColumn()]) {
                    SMS_TYPE_COLUMN = typeCell.getColumn();
                    takenColumns[typeCell.getColumn()] = true;
                } else {
                    SMS_TYPE_COLUMN = RESULT_ERROR_IDENTICAL_COLUMNS;
                }
            }
        }

        /**
         * Runs on the main thread with the value given to publishProgress, the running count
         * across both sheets, and moves the bar the restore dialog created.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(final Integer result) {

            // Each branch dismisses the restore bar and then shows exactly one result dialog.
            if (result == RESULT_OK) {

                progressDialog.dismiss();
                new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.dialog_restore_text))
                        .content(getString(R.string.dialog_logs_successful_text))
                        .neutralText(getString(R.string.dialog_ok_text))
                        .buttonsGravity(GravityEnum.CENTER)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                // Acknowledging the success closes the host activity.
                                getActivity().finish();
                            }
                        })
                        .build()
                        .show();
            } else if (result == RESULT_ERROR_IDENTICAL_COLUMNS) {

                progressDialog.dismiss();
                // autoDismiss(false) keeps the dialog open while the neutral button toggles the
                // details, so onPositive must dismiss it itself.
                MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.dialog_error_title))
                        .customView(R.layout.dialog_import_error_layout, true)
                        .positiveText(getString(R.string.dialog_ok_text))
                        .neutralText(getString(R.string.dialog_more_text))
                        .autoDismiss(false)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                // Flips the details line between hidden and shown and relabels the
                                // neutral button to match, so one button serves as both more and
                                // less.
                                View customLayout = dialog.getCustomView();
                                if (customLayout != null) {
                                    TextView moreDetails = (TextView) customLayout.findViewById(R.id.error_more_details);
                                    if (moreDetails.getVisibility() == View.GONE) {
                                        moreDetails.setVisibility(View.VISIBLE);
                                        dialog.setActionButton(DialogAction.NEUTRAL, getString(R.string.dialog_less_text));
                                    } else {
                                        moreDetails.setVisibility(View.GONE);
                                        dialog.setActionButton(DialogAction.NEUTRAL, getString(R.string.dialog_more_text));
                                    }
                                }
                            }

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dialog.dismiss();
                            }
                        })
                        .build();
                // The details list each field holding -2 on either sheet; when the call sheet
                // failed, the SMS fields were never assigned and stay -1, so only call columns
                // appear.
                View customLayout = dialog.getCustomView();
                if (customLayout != null) {
                    TextView mainErrorText = (TextView) customLayout.findViewById(R.id.error_details);
                    mainErrorText.setText(getString(R.string.dialog_error_identical_columns_text));
                    TextView moreDetails = (TextView) customLayout.findViewById(R.id.error_more_details);
                    String moreText = getString(R.string.excel_error_check_for_columns_text);
                    if (NAME_COLUMN == RESULT_ERROR_IDENTICAL_COLUMNS) {
                        moreText += getString(R.string.excel_error_check_call_name_column);
                    }
                    if (PHONES_COLUMN == RESULT_ERROR_IDENTICAL_COLUMNS) {
                        moreText += getString(R.string.excel_error_check_call_phone_column);
                    }
                    if (DATE_COLUMN == RESULT_ERROR_IDENTICAL_COLUMNS) {
                        moreText += getString(R.string.excel_error_check_call_date_column);
                    }
                    if (DURATION_COLUMN == RESULT_ERROR_IDENTICAL_COLUMNS) {
                        moreText += getString(R.string.excel_error_check_call_duration_column);
                    }
                    if (TYPE_COLUMN == RESULT_ERROR_IDENTICAL_COLUMNS) {
                        moreText += getString(R.string.excel_error_check_call_type_column);
                    }

                    if (SMS_NAME_COLUMN == RESULT_ERROR_IDENTICAL_COLUMNS) {
                        moreText += getString(R.string.excel_error_check_sms_name_column);
                    }
                    if (SMS_PHONE_COLUMN == RESULT_ERROR_IDENTICAL_COLUMNS) {
                        moreText += getString(R.string.excel_error_check_sms_phone_column);
                    }
                    if (SMS_BODY_COLUMN == RESULT_ERROR_IDENTICAL_COLUMNS) {
                        moreText += getString(R.string.excel_error_check_sms_body_column);
                    }
                    if (SMS_DATE_COLUMN == RESULT_ERROR_IDENTICAL_COLUMNS) {
                        moreText += getString(R.string.excel_error_check_sms_date_column);
                    }
                    if (SMS_TYPE_COLUMN == RESULT_ERROR_IDENTICAL_COLUMNS) {
                        moreText += getString(R.string.excel_error_check_sms_type_column);
                    }
                    moreDetails.setText(moreText);
                }
                dialog.show();

            } else if (result == RESULT_ERROR_WRONG_NUMBER_FORMAT) {

                // Reached for both duration errors, since doInBackground reports each of them as
                // -4.
                progressDialog.dismiss();
                new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.dialog_error_title))
                        .content(getString(R.string.dialog_error_duration_format_text))
                        .positiveText(getString(R.string.dialog_ok_text))
                        .buttonsGravity(GravityEnum.CENTER)
                        .build()
                        .show();
            } else {
                // Covers -1 and any other code: the details name each field still at -1, whose
                // header was not found. When the call sheet failed, its catch scanned the SMS
                // headers too, so missing SMS headers are listed as well.
                progressDialog.dismiss();
                MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.dialog_error_title))
                        .customView(R.layout.dialog_import_error_layout, true)
                        .positiveText(getString(R.string.dialog_ok_text))
                        .neutralText(getString(R.string.dialog_more_text))
                        .autoDismiss(false)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                View customLayout = dialog.getCustomView();
                                if (customLayout != null) {
                                    TextView moreDetails = (TextView) customLayout.findViewById(R.id.error_more_details);
                                    if (moreDetails.getVisibility() == View.GONE) {
                                        moreDetails.setVisibility(View.VISIBLE);
                                        dialog.setActionButton(DialogAction.NEUTRAL, getString(R.string.dialog_less_text));
                                    } else {
                                        moreDetails.setVisibility(View.GONE);
                                        dialog.setActionButton(DialogAction.NEUTRAL, getString(R.string.dialog_more_text));
                                    }
                                }
                            }

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dialog.dismiss();
                            }
                        })
                        .build();
                View customLayout = dialog.getCustomView();
                if (customLayout != null) {
                    TextView mainErrorText = (TextView) customLayout.findViewById(R.id.error_details);
                    mainErrorText.setText(getString(R.string.dialog_error_columns_order_text));
                    TextView moreDetails = (TextView) customLayout.findViewById(R.id.error_more_details);
                    String moreText = getString(R.string.excel_error_check_for_columns_text);
                    if (NAME_COLUMN == -1) {
                        moreText += getString(R.string.excel_error_check_call_name_column);
                    }
                    if (PHONES_COLUMN == -1) {
                        moreText += getString(R.string.excel_error_check_call_phone_column);
                    }
                    if (DATE_COLUMN == -1) {
                        moreText += getString(R.string.excel_error_check_call_date_column);
                    }
                    if (DURATION_COLUMN == -1) {
                        moreText += getString(R.string.excel_error_check_call_duration_column);
                    }
                    if (TYPE_COLUMN == -1) {
                        moreText += getString(R.string.excel_error_check_call_type_column);
                    }

                    if (SMS_NAME_COLUMN == -1) {
                        moreText += getString(R.string.excel_error_check_sms_name_column);
                    }
                    if (SMS_PHONE_COLUMN == -1) {
                        moreText += getString(R.string.excel_error_check_sms_phone_column);
                    }
                    if (SMS_BODY_COLUMN == -1) {
                        moreText += getString(R.string.excel_error_check_sms_body_column);
                    }
                    if (SMS_DATE_COLUMN == -1) {
                        moreText += getString(R.string.excel_error_check_sms_date_column);
                    }
                    if (SMS_TYPE_COLUMN == -1) {
                        moreText += getString(R.string.excel_error_check_sms_type_column);
                    }
                    moreDetails.setText(moreText);
                }
                dialog.show();
            }
        }
    }

}
