package com.torrodex.contactsbookmanager.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.adapters.ImportAdapter;
import com.torrodex.contactsbookmanager.model.ContactImage;
import com.torrodex.contactsbookmanager.model.FullContact;
import com.torrodex.contactsbookmanager.model.ImportFile;
import com.torrodex.contactsbookmanager.utils.CustomMaterialDialogs;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

import jxl.Cell;
import jxl.Image;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

/**
 * Lists the .xls files found under /storage/, previews the names in the chosen file, and imports
 * its rows as device contacts. Scanning, reading and importing each run in their own AsyncTask
 * behind a progress dialog.
 */
public class ImportExcelFragment extends Fragment
        implements ImportAdapter.ImportClickListener {
    private Toolbar mToolbar;
    private ArrayList<ImportFile> allFiles;
    private RecyclerView mRecyclerView;
    private ImportAdapter adapter;
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_CODE = 1;
    private MaterialDialog progressDialog;
    private MaterialDialog readDialog;

    private ScanForFilesTask scanForFilesTask;
    private ReadExcelContactsTask readExcelContactsTask;
    private ImportExcelContactsTask importExcelContactsTask;
    private int clickedPosition;

    private ArrayList<String> contactNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allFiles = new ArrayList<>();
        // The retained instance keeps allFiles, the adapter and the running tasks across
        // configuration changes, so onStart can reuse the adapter instead of scanning again.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        View rootView = inflater.inflate(R.layout.
                fragment_import_vcf, container, false);

        mToolbar = (Toolbar) rootView.findViewById(R.id.app_bar);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // One divider decoration for each new view.
        mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getActivity())
                .margin(convertDPToPx(72), 0)
                .build());

        return rootView;
    }

    /**
     * Runs on every start. A scan happens only while there is no adapter, which covers the first
     * start and starts after refresh or delete. Otherwise the existing list is reattached.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Set a toolbar to replace the action bar.
        mToolbar.setNavigationIcon(R.drawable.ic_action_back);
        ((ActionBarActivity) getActivity()).setSupportActionBar(mToolbar);

        // Get a support ActionBar corresponding to this toolbar.
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set title for the action bar.
        ((ActionBarActivity) getActivity()).getSupportActionBar().
                setTitle(getString(R.string.title_activity_import_xls));

        // Use this setting to improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);

        // If the adapter hasn't been created yet.
        if (adapter == null) {
            // No need to check for permission on the API levels below 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Checking for Write Storage permission.
                if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Permission already granted.
                    showDialogAndRunScanning();
                } else {
                    MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                            .title(getString(R.string.contacts_text))
                            .content(getString(R.string.permission_write_storage_request))
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onNeutral(MaterialDialog dialog) {
                                    // Requesting permission only on the API levels of 23+.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // The result arrives in onRequestPermissionsResult, which
                                        // starts the scan whether or not permission was granted.
                                        requestPermissions(
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                WRITE_EXTERNAL_STORAGE_PERMISSION_CODE);
                                    }
                                }
                            })
                            .neutralText(getString(R.string.dialog_ok_text))
                            .canceledOnTouchOutside(false)
                            .build();

                    // Show the dialog.
                    dialog.show();
                }
            } else {
                showDialogAndRunScanning();
            }
        } else {
            // Setting up the adapter for RecyclerView.
            mRecyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // While the adapter is still null, the scanning dialog closes with the screen but leaves
        // the scan running; onStart then shows a new dialog and no second scan starts.
        if (progressDialog != null && adapter == null) {
            progressDialog.setOnDismissListener(null);
            progressDialog.dismiss();
        }
    }

    // Scan all of the folders under the given directory for ".xls" files.
    public void scanDirectory(File directory) {
        // Recursive walk that appends every file ending in ".xls" to allFiles. The match is
        // case-sensitive, so ".XLS" and ".xlsx" files are not listed. Runs on the scan task's
        // background thread.
        final String fileExtensionPattern = ".xls";
        // listFiles returns null for directories that cannot be read, and those are skipped
        // silently.
        File listFile[] = directory.listFiles();
        if (listFile != null) {
            for (File file : listFile) {
                if (file.isDirectory()) {
                    scanDirectory(file);
                } else {
                    if (file.getName().endsWith(fileExtensionPattern)) {
                        ImportFile newFile = new ImportFile();
                        newFile.setFileName(file.getName());
                        newFile.setFilePath(file.getPath());
                        newFile.setFileDirectory(file.getParent());
                        newFile.setFileIcon(R.drawable.ic_table);
                        allFiles.add(newFile);
                    }
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_import_vcf, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Clearing both is required because scanDirectory only appends. Without clearing,
                // a rescan would duplicate every entry.
                adapter = null;
                allFiles.clear();
                showDialogAndRunScanning();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a blocking progress dialog and starts a full scan from /storage/, unless a scan from an
     * earlier start is still running. Callers must clear allFiles first.
     */
    private void showDialogAndRunScanning() {
        progressDialog = new MaterialDialog.Builder(getActivity())
                .content(getString(R.string.dialog_scanning_xls_files_text))
                .progress(true, 0)
                .build();

        // Set the dialog to not be dismissable by touching outside the dialogue layout area.
        progressDialog.setCanceledOnTouchOutside(false);

        // If the user press Home button or back button
        // while the dialog is showing, that means we need to
        // cancel the current "scanForFilesTask".
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Dismissing the dialog while the scan is still running, with Back for example,
            // cancels the scan and closes the whole activity.
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cancelling the "task" if it's still running.
                if (scanForFilesTask.getStatus() == AsyncTask.Status.RUNNING) {
                    scanForFilesTask.cancel(true);
                    getActivity().finish();
                }
            }
        });

        progressDialog.show();

        // Create our directory object and scanning it for ".xls" files.
        File sdCardRoot = new File("/storage/");
        if (scanForFilesTask == null || scanForFilesTask.getStatus() == AsyncTask.Status.FINISHED) {
            scanForFilesTask = new ScanForFilesTask();
            scanForFilesTask.execute(sdCardRoot);
        }
    }

    /**
     * A long click opens the Details/Delete/Open menu for the file. A short click reads the file's
     * contact names and then offers the import.
     */
    @Override
    public void onClick(final View v, final int position, boolean isLongClick) {
        if (isLongClick) {
            // Setting up the dialog builder and showing it.
            MaterialDialog.Builder builder = CustomMaterialDialogs.createListDialog(
                    getActivity(),
                    allFiles.get(position).getFileName(),
                    R.array.import_xls_file_menu);
            MaterialDialog dialog = builder.itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View view, int which,
                                        CharSequence text) {
                    // If the user chooses "Details".
                    if (text.equals("Details")) {
                        // Details is the same as a short click on the item.
                        onClick(v, position, false);
                    } else if (text.equals("Delete")) {
                        // If the user chooses "Delete".
                        // First need to make sure if the user really wants to delete the file.
                        MaterialDialog deleteDialog = new MaterialDialog.Builder(getActivity())
                                .content(getString(R.string.dialog_confirmation_delete_text))
                                .title(allFiles.get(position).getFileName())
                                .positiveText(getString(R.string.delete_text))
                                .negativeText(getString(R.string.dialog_cancel_text))
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        // Deleting the selected file.
                                        File currentFile = new File(allFiles.get(position).getFilePath());
                                        // If we managed to delete it.
                                        if (currentFile.delete()) {
                                            // Clearing "allFiles" ArrayList.
                                            allFiles.clear();
                                            adapter = null;
                                            // Re-scan directories.
                                            showDialogAndRunScanning();
                                        }
                                    }
                                }).build();

                        // Showing the dialog.
                        deleteDialog.show();
                    } else {
                        // If the user chooses "Open", then we need to check if the user has an app
                        // for opening these types of files, if not, then offer to download
                        // from Google Play.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        File currentFile = new File(allFiles.get(position).getFilePath());
                        Uri fileUri = Uri.fromFile(currentFile);
                        intent.setDataAndType(fileUri, "application/vnd.ms-excel");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // Shown only when no activity can open the file.
                            MaterialDialog storeDialog = new MaterialDialog.Builder(getActivity())
                                    .title(getString(R.string.dialog_error_title))
                                    .content(getString(R.string.dialog_google_play_description_text))
                                    .positiveText("Google Play")
                                    .negativeText(getString(R.string.dialog_cancel_text))
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            // Creating a link to Google Play and searching for apps
                                            // to handle the given request.
                                            Uri marketUri = Uri.
                                                    parse("market://search?q=Office Suite&c=apps");
                                            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                            marketIntent.setData(marketUri);

                                            // Opening Google Play app.
                                            startActivity(marketIntent);
                                        }

                                        @Override
                                        public void onNegative(MaterialDialog dialog) {
                                        }
                                    })
                                    .build();

                            // Showing the dialog.
                            storeDialog.show();
                        }
                    }
                }
            }).build();

            // Showing the dialog.
            dialog.show();
        } else {
            // Initializing our "contactNames" ArrayList.
            contactNames = new ArrayList<>();

            // Creating and showing a progress dialog.
            readDialog = new MaterialDialog.Builder(getActivity())
                    .content(getString(R.string.dialog_reading_text))
                    .progress(true, 0)
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        // Dismissing while reading cancels the read. Once the read completes,
                        // onPostExecute dismisses this dialog itself.
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // If "readExcelContactsTask" task is running,
                            // that means we need to cancel it.
                            if (readExcelContactsTask.getStatus() == AsyncTask.Status.RUNNING) {
                                readExcelContactsTask.cancel(true);
                            }
                        }
                    })
                    .build();

            // Setting the dialog to be not-cancelable while touching outside the dialogue view.
            readDialog.setCanceledOnTouchOutside(false);
            readDialog.show();

            // Running "readExcelContactsTask" task, so we could gather all of the contacts
            // names from this file to show them to the user.
            readExcelContactsTask = new ReadExcelContactsTask();
            // allFiles is read at click time. A rescan before the read finishes could shift which
            // file clickedPosition names.
            readExcelContactsTask.execute(allFiles.get(position).getFilePath());

            // Assigning "position" to the global variable, so we could use it in the
            // "onPostExecute" method.
            clickedPosition = position;
        }
    }

    // Custom AsyncTask for scanning in the background for '.xls' files.
    private class ScanForFilesTask extends AsyncTask<File, Void, Void> {

        /**
         * params[0] is the scan root passed by showDialogAndRunScanning.
         */
        @Override
        protected Void doInBackground(File... params) {
            scanDirectory(params[0]);
            return null;
        }

        /**
         * The adapter is built only after the scan completes, so the RecyclerView never shows a
         * list that is still growing.
         */
        @Override
        protected void onPostExecute(Void result) {
            // Dismissing the dialog.
            progressDialog.dismiss();

            // Setting a new object of "ImportAdapter" class as our adapter
            // and we're passing in our "allFiles" ArrayList to that adapter.
            adapter = new ImportAdapter(getActivity(), allFiles);
            adapter.setClickListener(ImportExcelFragment.this);

            mRecyclerView.setAdapter(adapter);
        }
    }

    /**
     * Shows the sorted names and their count, and starts the import on confirmation. Sorting
     * affects only this list: contacts are still imported in sheet row order.
     */
    private void importDialogExcel(int position, Workbook workbook) {
        // Sort the "contactNames" ArrayList.
        Collections.sort(contactNames);

        // Converting the "contactNames" ArrayList into ListAdapter.
        ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<>
                (getActivity(), android.R.layout.simple_list_item_1, contactNames);

        // Creating the dialog and showing it to the user.
        MaterialDialog importDialog = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.dialog_import_vcf_layout, false)
                .positiveText(getString(R.string.dialog_import_text))
                .negativeText(getString(R.string.dialog_cancel_text))
                .title(allFiles.get(position).getFileName())
                .buttonsGravity(GravityEnum.CENTER)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Creating and showing the progress dialog.
                        progressDialog = new MaterialDialog.Builder(getActivity())
                                .title(getString(R.string.dialog_importing_text))
                                .progress(false, contactNames.size(), true)
                                .build();

                        // Setting the dialog to not be cancelable while
                        // touching outside of the dialog.
                        progressDialog.setCanceledOnTouchOutside(false);

                        // If the dialog gets dismissed, cancel the running import task.
                        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            // Cancelling the import stops later rows but keeps contacts already
                            // inserted. A cancelled AsyncTask skips onPostExecute, so no result
                            // dialog appears.
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Cancelling the task if it's still running.
                                if (importExcelContactsTask.getStatus() == AsyncTask.Status.RUNNING) {
                                    // "true" indicates that "interrupting" is allowed.
                                    importExcelContactsTask.cancel(true);
                                }
                            }
                        });

                        // Showing the progress dialog.
                        progressDialog.show();

                        // Triggering our new "importExcelContactsTask" task.
                        // "importExcelContactsTask" will read contacts from the selected
                        // "file" and will perform the import process.
                        importExcelContactsTask = new ImportExcelContactsTask();
                        // The same Workbook that produced contactNames is imported, so the columns
                        // are searched again on identical data.
                        importExcelContactsTask.execute(workbook);
                    }
                }).build();

        // Getting the custom view of the dialog.
        View dialogView = importDialog.getCustomView();

        // If the view is available.
        if (dialogView != null) {
            // Define our "contact_names_list" ListView.
            ListView mListView = (ListView) dialogView.findViewById(R.id.contact_names_list);

            // Setting up an ListAdapter for  our ListVew.
            mListView.setAdapter(stringArrayAdapter);

            // So we will not be able to select ListView items.
            mListView.setClickable(false);

            // Display the size of "contactNames" ArrayList,
            // so the user could have a view total contacts in the file.
            TextView contactsImportSize = (TextView) dialogView.
                    findViewById(R.id.contacts_import_size);

            // Displaying the size of "contactNames" ArrayList to the user.
            contactsImportSize.setText("(" + contactNames.size() + ")");
        }

        // Showing the dialog.
        importDialog.show();
    }

    // Used to convert dp to pixels.
    public int convertDPToPx(int dp) {
        // Truncates toward zero. For example, 72dp at density 1.5 is 108px, and at density 1.33 it
        // is 95.76, which truncates to 95px.
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Both outcomes start the scan. A denial only adds a toast before scanning.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION_CODE) {
            // If permission is granted.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showDialogAndRunScanning();
            } else {
                Toast.makeText(getActivity(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                showDialogAndRunScanning();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Reads the first sheet of the chosen file only to collect the non-blank names shown in the
     * confirmation dialog. The open Workbook is kept in the task and passed to the import task, so
     * the file is not parsed twice.
     */
    private class ReadExcelContactsTask extends AsyncTask<String, Void, Integer> {
        Workbook workbook;

        /**
         * These are Integer objects, compared with == in onPostExecute. The comparison matches
         * because Integer.valueOf caches small values such as 0 to 2.
         */
        public final Integer ERROR_ARRAY_INDEX_OUT_OF_BOUNDS = 2;
        public final Integer ERROR_READING_FILES = 1;
        public final Integer RESULT_OK = 0;

        @Override
        protected Integer doInBackground(String... strings) {
            // Creating a file object.
            File file = new File(strings[0]);

            try {
                // Assigning value to "workbook" global variable.
                workbook = Workbook.getWorkbook(file);
                // Only the first sheet is read, here and in the import task.
                Sheet sheet = workbook.getSheet(0);
                int NAME_COLUMN = -1;

                // Full name pattern.
                Pattern namePattern = Pattern.compile(
                        getString(R.string.excel_pattern_name),
                        Pattern.CASE_INSENSITIVE
                );

                // Searching for the "full name" column.
                Cell nameColumn = sheet.findCell
                        (namePattern, 0, 0, sheet.getColumns(), 0, false);

                // If we managed to find the "full name" cell.
                if (nameColumn != null) {
                    // If no header matches, NAME_COLUMN stays -1. getCell(-1, i) on the first data
                    // row then throws, which surfaces as ERROR_ARRAY_INDEX_OUT_OF_BOUNDS and the
                    // name-column error dialog.
                    NAME_COLUMN = nameColumn.getColumn();
                }

                // Row 0 is the header row, so names start at row 1. A sheet with only a header
                // yields an empty list and RESULT_OK.
                for (int i = 1; i < sheet.getRows(); i++) {
                    String name = sheet.getCell(NAME_COLUMN, i).getContents();

                    // Trim-ing the string.
                    name = name.trim();

                    // Blank or whitespace-only names are skipped, the same rule the import task
                    // uses, so the dialog count matches the number of contacts parsed.
                    if (!(name.length() == 0)) {
                        // Appended from the background thread. contactNames is a fresh list
                        // created for each click before this task starts.
                        contactNames.add(name);
                    }
                }

                // If there is no errors.
                return RESULT_OK;
            } catch (IOException | BiffException e) {
                e.printStackTrace();

                // "ERROR_READING_FILES".
                return ERROR_READING_FILES;
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();

                // "ERROR_ARRAY_INDEX_OUT_OF_BOUNDS".
                return ERROR_ARRAY_INDEX_OUT_OF_BOUNDS;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Cancelling "readDialog".
            readDialog.dismiss();

            // If no errors.
            if (result == RESULT_OK) {
                // clickedPosition is already set here. onPostExecute runs on the main thread after
                // onClick returns, and onClick assigns the position right after execute.
                importDialogExcel(clickedPosition, workbook);
            } else if (result == ERROR_READING_FILES) {
                // Display an error in case of an error during reading the file.
                MaterialDialog errorDialog = new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.dialog_error_title))
                        .content(getString(R.string.error_reading_file_text))
                        .positiveText(getString(R.string.dialog_ok_text))
                        .build();

                // Showing "errorDialog".
                errorDialog.show();
            } else {
                // In case of "ArrayIndexOutOfBoundsException" error.
                MaterialDialog errorDialog = new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.dialog_error_title))
                        .content(getString(R.string.dialog_error_out_of_bounds_name_column_text))
                        .positiveText(getString(R.string.dialog_ok_text))
                        .build();

                // Showing "errorDialog".
                errorDialog.show();
            }
        }
    }

    /**
     * Imports every named row of the first sheet into the device contacts. All rows are parsed
     * into FullContact objects before anything is written, so a missing or duplicate column aborts
     * the import with nothing inserted. Each contact is then written in its own batch, so one
     * failed contact does not stop the rest.
     */
    private class ImportExcelContactsTask extends AsyncTask<Workbook, Integer, Integer> {
        // Setting up the code for different results.
        int RESULT_OK = 0;
        /**
         * Each result code selects a dialog in onPostExecute. Any code other than RESULT_OK,
         * IDENTICAL_COLUMNS and INSERT_CONTACT falls through to the column-order dialog.
         */
        int RESULT_ERROR_OUT_OF_BOUNDS = 1;
        int RESULT_ERROR_IDENTICAL_COLUMNS = 2;
        int RESULT_ERROR_MISSING_COLUMNS = 3;
        int RESULT_ERROR_INSERT_CONTACT = 4;

        // Global variables for keeping track of columns.
        int NAME_COLUMN = -1;
        /**
         * -1 means the header was not found and -2 means its column was already taken by another
         * field. assignColumns sets these values, the catch block in doInBackground reads them,
         * and onPostExecute reads them again to build the error details.
         */
        int PHONES_COLUMN = -1;
        int EMAILS_COLUMN = -1;
        int ADDRESS_COLUMN = -1;
        int ORGANIZATION_COLUMN = -1;
        int JOB_TITLE_COLUMN = -1;
        int CHATS_COLUMN = -1;
        int NOTES_COLUMN = -1;
        int WEBSITE_COLUMN = -1;
        int FAVORITE_COLUMN = -1;
        int IMAGE_COLUMN = -1;

        // Will be used for error checking.
        String failedOperationString = "";
        /**
         * Counts successful applyBatch calls only. It is shown against fullContactsSize when some
         * inserts fail.
         */
        int importedContactsSize = 0;
        int fullContactsSize;

        @Override
        protected Integer doInBackground(Workbook... params) {
            // Retrieving the workbook to import from.
            Workbook workbook = params[0];

            // Accessing the first sheet at 0 position.
            Sheet sheet = workbook.getSheet(0);

            // Will hold all of the contacts from our EXCEL file.
            ArrayList<FullContact> fullContacts = new ArrayList<>();

            // Will assign correct columns to our data.
            assignColumns(sheet);

            // Will hold all of the images from our excel file.
            ArrayList<ContactImage> allImages = new ArrayList<>();

            // Going through all of the found images in the sheet.
            for (int i = 0; i < sheet.getNumberOfImages(); i++) {
                // Images are collected before rows are parsed, each with a whole row number, so
                // each contact row can look up its picture by row.
                ContactImage newContactImage = new ContactImage();

                // Retrieving the current image from the sheet.
                Image image = sheet.getDrawing(i);
                newContactImage.setImage(image);

                Log.d("Image Width", image.getImageWidth() + "");
                Log.d("Image Height", image.getImageHeight() + "");

                // Retrieving the position of the image to know which row the image belongs to.
                double imageRow = image.getRow();

                int roundedRow;

                // Get the fraction part of the value.
                double fractionPart = imageRow - Math.floor(imageRow);

                // If the fraction part is bigger than .5, round up.
                if (fractionPart > .5) {
                    roundedRow = (int) Math.ceil(imageRow);
                } else {
                    roundedRow = (int) Math.floor(imageRow);
                }

                // Putting the user image in that y position.
                newContactImage.setRow(roundedRow);

                // At the end of each new class object, add this object into
                // our "allImages" ArrayList.
                allImages.add(newContactImage);
            }

            // Any column left at -1 (not found) or -2 (duplicate) makes getCell throw
            // ArrayIndexOutOfBoundsException on the first row that has a name. The catch below
            // relies on that to turn the exception into a column error. A sheet with no named data
            // rows never reaches those reads and returns RESULT_OK with zero contacts.
            try {
                // Parsing the contents of the excel sheet trough.
                // We're starting with the second row, because first is the header row.
                for (int row = 1; row < sheet.getRows(); row++) {
                    // Retrieving the full name of the contact, that will be inserted.
                    String name = sheet.getCell(NAME_COLUMN, row).getContents();

                    // If the object isn't "null".
                    if (name != null) {
                        // Trim all white spaces.
                        name = name.trim();

                        // If the length of the string is a "0",
                        // that means we will not be able to insert this contact
                        // because it has no name in it.
                        if (!(name.length() == 0)) {
                            // Declaring a new object for a contact.
                            FullContact currentContact = new FullContact();

                            // Setting up the contacts name.
                            currentContact.setName(name);

                            // Retrieving the phones of the contact, that will be inserted.
                            String phones = sheet.getCell(PHONES_COLUMN, row).getContents();

                            // If the object isn't "null".
                            if (phones != null) {
                                // Trim all white spaces.
                                phones = phones.trim();

                                // If the string isn't empty.
                                if (!(phones.length() == 0)) {
                                    // Splitting the string into all "lines".
                                    String[] phoneLines = phones.split("\r\n|\r|\n|%n");

                                    // Going through all of the phones of the contact.
                                    for (String currentPhone : phoneLines) {
                                        // Each line may itself hold several tagged numbers. All of
                                        // them are appended to the contact's lists.
                                        extractPhones(currentPhone, currentContact);
                                    }

                                    // Set whenever the cell had text, even if parsing produced no
                                    // usable number.
                                    currentContact.setHasPhoneNumbers(true);
                                }
                            }

                            // Retrieving the emails of the contact, that will be inserted.
                            String emails = sheet.getCell(EMAILS_COLUMN, row).getContents();

                            // If the object isn't "null".
                            if (emails != null) {
                                // Trim all white spaces.
                                emails = emails.trim();

                                // If the string isn't empty.
                                if (!(emails.length() == 0)) {
                                    // Splitting the string into all "lines".
                                    String[] emailLines = emails.split("\r\n|\r|\n|%n");

                                    // Going through all of the emails of the contact.
                                    for (String currentEmail : emailLines) {
                                        extractEmails(currentEmail, currentContact);
                                    }
                                }
                            }

                            // Retrieving the addresses of the contact, that will be inserted.
                            String addresses = sheet.getCell(ADDRESS_COLUMN, row).getContents();

                            // If the object isn't "null".
                            if (addresses != null) {
                                // Trim all white spaces.
                                addresses = addresses.trim();

                                // If the string isn't empty.
                                if (!(addresses.length() == 0)) {
                                    // Splitting the string into all "lines".
                                    String[] addressLines = addresses.split("\r\n|\r|\n|%n");

                                    // Going through all of the addresses of the contact.
                                    for (String currentAddress : addressLines) {
                                        extractAddresses(currentAddress, currentContact);
                                    }
                                }
                            }

                            // Retrieving the organization of the contact, that will be inserted.
                            String organization = sheet.getCell(ORGANIZATION_COLUMN, row).
                                    getContents();

                            // Setting up the contact's organization.
                            currentContact.setOrganization(organization);

                            // Retrieving the job title of the contact, that will be inserted.
                            String jobTitle = sheet.getCell(JOB_TITLE_COLUMN, row).getContents();

                            // Setting up the contact's job title.
                            currentContact.setJobTitle(jobTitle);

                            // Retrieving the chats of the contact, that will be inserted.
                            String chats = sheet.getCell(CHATS_COLUMN, row).getContents();

                            // If the object isn't "null".
                            if (chats != null) {
                                // Trim all white spaces.
                                chats = chats.trim();

                                // If the string isn't empty.
                                if (!(chats.length() == 0)) {
                                    // Splitting the string into all "lines".
                                    String[] chatLines = chats.split("\r\n|\r|\n|%n");

                                    // Going through all of the chats of the contact.
                                    for (String currentChat : chatLines) {
                                        extractChats(currentChat, currentContact);
                                    }
                                }
                            }

                            // Retrieving the notes of the contact, that will be inserted.
                            String notes = sheet.getCell(NOTES_COLUMN, row).getContents();

                            // Setting up the contact's notes.
                            currentContact.setNotes(notes);

                            // Retrieving the websites of the contact, that will be inserted.
                            String websites = sheet.getCell(WEBSITE_COLUMN, row).getContents();

                            // If the object isn't "null".
                            if (websites != null) {
                                // Trim all white spaces.
                                websites = websites.trim();

                                // If the string isn't empty.
                                if (!(websites.length() == 0)) {
                                    // Splitting the string into all "lines".
                                    String[] websiteLines = websites.split("\r\n|\r|\n|%n");

                                    // Going through all of the websites of the contact.
                                    for (String currentWebsite : websiteLines) {
                                        extractWebsites(currentWebsite, currentContact);
                                    }
                                }
                            }

                            // Retrieving the favorite status of the contact, that will be inserted.
                            String isFavorite = sheet.getCell(FAVORITE_COLUMN, row).getContents();

                            // If the object isn't "null".
                            if (isFavorite != null) {
                                // If it's a "YES".
                                if (isFavorite.equals(getString(R.string.label_yes))) {
                                    currentContact.setStarred(true);
                                } else {
                                    currentContact.setStarred(false);
                                }
                            }

                            // Accessing the image cell, so a missing image column is detected.
                            sheet.getCell(IMAGE_COLUMN, row);

                            // Go trough all of the images and search for the one that will match
                            // the current row we're on.
                            for (ContactImage currentContactImage : allImages) {
                                // Only the first image whose rounded row equals this sheet row is
                                // used. Rows are compared by their sheet index, so the header row
                                // 0 never matches a contact.
                                if (currentContactImage.getRow() == row) {
                                    // Setting up this retrieved image for this contact.
                                    Image image = currentContactImage.getImage();

                                    // Getting the bytes of the image.
                                    byte[] imageAsBytes = image.getImageData();

                                    // Decoding the bytes into a bitmap.
                                    Bitmap mBitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);

                                    currentContact.setImageAsBitmap(mBitmap);

                                    // We only want to set image for the first found pair here.
                                    break;
                                }
                            }

                            // Adding the current contact to our "fullContacts" ArrayList.
                            fullContacts.add(currentContact);
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // Duplicates are checked first. If any field is -2, the identical-columns dialog
                // lists every -2 field. Otherwise the out-of-bounds code leads to the column-order
                // dialog, which lists every field still at -1.
                e.printStackTrace();

                // A duplicate column means identical columns, otherwise a column is missing.
                return (NAME_COLUMN == -2 ||
                        PHONES_COLUMN == -2 ||
                        EMAILS_COLUMN == -2 ||
                        ADDRESS_COLUMN == -2 ||
                        ORGANIZATION_COLUMN == -2 ||
                        JOB_TITLE_COLUMN == -2 ||
                        CHATS_COLUMN == -2 ||
                        NOTES_COLUMN == -2 ||
                        WEBSITE_COLUMN == -2 ||
                        FAVORITE_COLUMN == -2 ||
                        IMAGE_COLUMN == -2)
                        ? RESULT_ERROR_IDENTICAL_COLUMNS : RESULT_ERROR_OUT_OF_BOUNDS;
            }

            // If the operation to add contact to the Contacts database
            // was a failure, we need to remember this.
            boolean isOperationSuccessful = true;

            // Initializing the variable.
            fullContactsSize = fullContacts.size();

            // Looping trough all of our parsed contacts and inserting them one by one.
            for (int i = 0; i < fullContacts.size() && !isCancelled(); i++) {
                // Finding the contact on position i.
                FullContact currentContact = fullContacts.get(i);

                // This "boolean" variable will hold if the contact is a favorite contact or not.
                boolean isStarred = currentContact.isStarred();

                ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                // The list is new for each contact, so this is always 0. The RawContacts insert
                // must stay the first op, because every Data row below takes its RAW_CONTACT_ID by
                // back reference to the result at this index.
                int rawContactInsertIndex = ops.size();
                // Null account type and name create a local contact that is not tied to any sync
                // account. STARRED comes from the favorite column, and it stays at FullContact's
                // default when the cell was null.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .withValue(ContactsContract.RawContacts.STARRED, isStarred)
                        .build());
                // The display name is the only name field written. Every contact that reaches this
                // point has a non-empty trimmed name, because blank names were skipped during
                // parsing.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(
                                ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.
                                        CommonDataKinds.StructuredName.DISPLAY_NAME,
                                currentContact.getName())
                        .build());

                // Custom labels are kept in a separate list that holds only the TYPE_CUSTOM
                // entries, in the order they were parsed. The counter below walks that list in
                // step with the custom phones. For example, types [HOME, CUSTOM, MOBILE, CUSTOM]
                // use labels 0 and 1.
                if (currentContact.getPhoneNumbers().size() > 0) {
                    // This will be good for phones that has this type "CUSTOM".
                    int currentCustomPhoneTypeIndex = 0;

                    // getPhoneNumbers() and the phone type list are filled in pairs by
                    // extractPhones, so index j refers to the same entry in both.
                    for (int j = 0; j < currentContact.getPhoneNumbers().size(); j++) {
                        // Retrieving the type of the current phone.
                        int currentType = currentContact.getPhoneType(j);

                        // If the type is "CUSTOM".
                        if (currentType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                            // Adding the phone number to our contactsbook.
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(
                                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                            rawContactInsertIndex)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                                            currentContact.getPhoneNumbers().get(j))
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            currentContact.getPhoneType(j))
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL,
                                            currentContact.getCustomPhoneTypes().
                                                    get(currentCustomPhoneTypeIndex))
                                    .build());

                            // Incrementing the value.
                            currentCustomPhoneTypeIndex++;
                        } else {
                            // Adding a new phone number to the Contacts database.
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(
                                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                            rawContactInsertIndex)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
                                            currentContact.getPhoneNumbers().get(j))
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            currentContact.getPhoneType(j))
                                    .build());
                        }
                    }
                }

                // Email types are stored as strings of the integer constants, so they are parsed
                // back with Integer.valueOf. Labels for custom emails follow the same
                // separate-list order as phones.
                if (currentContact.getAllEmails().size() > 0) {
                    // We will use this while adding a "CUSTOM" email type.
                    int currentCustomEmailTypeIndex = 0;

                    for (int j = 0; j < currentContact.getAllEmails().size(); j++) {
                        // Retrieving current "email" type.
                        int currentType = Integer.valueOf(currentContact.getEmailTypes().get(j));

                        // If the current type is "CUSTOM".
                        if (currentType == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(
                                            ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
                                            rawContactInsertIndex)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS,
                                            currentContact.getEmail(j))
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                                            currentType)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Email.LABEL,
                                            currentContact.getCustomEmailTypes().
                                                    get(currentCustomEmailTypeIndex))
                                    .build());

                            // Incrementing the value.
                            currentCustomEmailTypeIndex++;
                        } else {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(
                                            ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
                                            rawContactInsertIndex)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS,
                                            currentContact.getEmail(j))
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                                            currentType)
                                    .build());
                        }
                    }
                }

                // Addresses are written only as FORMATTED_ADDRESS. The text is not split into
                // street, city and the other structured parts.
                if (currentContact.getAllAddresses().size() > 0) {
                    // This variable will be used while checking for "CUSTOM" address types.
                    // While using it to label the address.
                    int currentCustomAddressTypeIndex = 0;

                    // Custom address labels are consumed in order, one for each TYPE_CUSTOM entry,
                    // from the contact's custom address list.
                    for (int j = 0; j < currentContact.getAllAddresses().size(); j++) {
                        int currentType = Integer.valueOf(currentContact.getAddressTypes().get(j));

                        // If this is a "CUSTOM" type.
                        if (currentType == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(
                                            ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID,
                                            rawContactInsertIndex)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                                            currentContact.getAddress(j))
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                            currentType)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
                                            currentContact.getCustomAddressTypes().
                                                    get(currentCustomAddressTypeIndex))
                                    .build());

                            // Incrementing the value.
                            currentCustomAddressTypeIndex++;
                        } else {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(
                                            ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID,
                                            rawContactInsertIndex)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                                            currentContact.getAddress(j))
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                            currentType)
                                    .build());
                        }
                    }
                }

                // A single Organization row carries both company and title. It is added when
                // either of them is non-empty.
                if (currentContact.getOrganization().length() > 0 ||
                        currentContact.getJobTitle().length() > 0) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
                                    rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,
                                    currentContact.getOrganization())
                            .withValue(ContactsContract.CommonDataKinds.Organization.TITLE,
                                    currentContact.getJobTitle())
                            .withValue(ContactsContract.Data.DATA2, "0")
                            .build());
                }

                // For chats the type goes into PROTOCOL, and a custom entry carries its label in
                // CUSTOM_PROTOCOL rather than LABEL.
                if (currentContact.getAllChats().size() > 0) {
                    // This will help us while importing "CUSTOM" type of chats.
                    int currentCustomChatTypeIndex = 0;

                    for (int j = 0; j < currentContact.getAllChats().size(); j++) {
                        int chatType = Integer.valueOf(currentContact.getChatTypes().get(j));

                        if (chatType == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(
                                            ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID,
                                            rawContactInsertIndex)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Im.DATA,
                                            currentContact.getChat(j))
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
                                            currentContact.getCustomChatTypes().
                                                    get(currentCustomChatTypeIndex))
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,
                                            chatType)
                                    .build());

                            // Increment the value.
                            currentCustomChatTypeIndex++;
                        } else {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(
                                            ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID,
                                            rawContactInsertIndex)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Im.DATA,
                                            currentContact.getChat(j))
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,
                                            chatType)
                                    .build());
                        }
                    }
                }

                if (currentContact.getNotes().length() > 0) {
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID,
                                    rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Note.NOTE,
                                    currentContact.getNotes())
                            .build());
                }

                // Website types and labels follow the same scheme as the other multi-value fields,
                // with custom labels consumed in order.
                if (currentContact.getWebsites().size() > 0) {
                    // This will be used while assigning label for a custom website type.
                    int currentCustomWebsiteTypeIndex = 0;

                    for (int j = 0; j < currentContact.getWebsites().size(); j++) {
                        int websiteType = Integer.valueOf(currentContact.getWebsiteTypes().get(j));

                        if (websiteType == ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM) {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(
                                            ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID,
                                            rawContactInsertIndex)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Website.URL,
                                            currentContact.getWebsites().get(j))
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Website.TYPE,
                                            websiteType)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Website.LABEL,
                                            currentContact.getCustomWebsiteTypes().
                                                    get(currentCustomWebsiteTypeIndex))
                                    .build());

                            // Incrementing the value.
                            currentCustomWebsiteTypeIndex++;
                        } else {
                            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValueBackReference(
                                            ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID,
                                            rawContactInsertIndex)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Website.URL,
                                            currentContact.getWebsites().get(j))
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                            ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                                    .withValue(ContactsContract.CommonDataKinds.Website.TYPE,
                                            websiteType)
                                    .build());
                        }
                    }
                }

                // Attaching image of the contact.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                // Get the current contact image as a bitmap.
                Bitmap mBitmap = currentContact.getImageAsBitmap();

                // Only rows with a matching sheet image get a photo. The bitmap is PNG-encoded,
                // and PNG ignores the quality argument of 75.
                if (mBitmap != null) {
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 75, stream);

                    // IS_SUPER_PRIMARY set to 1 makes this photo the contact's primary photo.
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(
                                    ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID,
                                    rawContactInsertIndex)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO,
                                    stream.toByteArray())
                            .build());

                    try {
                        // Flushing the stream.
                        stream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // One applyBatch per contact. If it fails, only this contact is lost: it is
                // counted as failed, named in failedOperationString, and the loop continues with
                // the next one.
                try {
                    // Attempting to add our contact to the Contacts database.
                    getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                    // Counts only the contacts that were stored, for the "imported/total" text in
                    // the error dialog.
                    importedContactsSize++;
                } catch (RemoteException | OperationApplicationException e) {
                    e.printStackTrace();

                    // If the operation led to an error, the result will not be successful.
                    isOperationSuccessful = false;

                    // Adding the contact that generated a problem to the list of failed contact
                    // additions text.
                    failedOperationString += getString(R.string.excel_error_cannot_add_contact) +
                            currentContact.getName() + "\n";
                }

                // Calling "onProgressUpdate" method to update progress dialog.
                // "i + 1" is because we are starting with i=0.
                publishProgress(i + 1);
            }

            // If everything went smoothly return "RESULT_OK",
            // otherwise return "RESULT_ERROR_INSERT_CONTACT".
            return (isOperationSuccessful) ? RESULT_OK : RESULT_ERROR_INSERT_CONTACT;
        }

        /**
         * Finds each field's header in row 0 by its pattern and records its column index. A field
         * keeps -1 when no header matches. It becomes -2 when its matching column was already
         * claimed by a field checked earlier. The fields are checked in a fixed order (name,
         * phones, emails, address, organization, job title, chat, notes, website, favorite,
         * image), so the later of two clashing fields is the one marked -2.
         */
        private void assignColumns(Sheet sheet) {
            // This "boolean" array will tell us if this column
            // has already been assigned to a field or not. A column that is
            // already taken marks the field as a duplicate ('-2').
            boolean[] takenColumns = new boolean[sheet.getColumns()];

            // Initialization.
            for (int i = 0; i < takenColumns.length; i++) {
                // Columns start unclaimed. The first field whose pattern matches a column takes
                // it, and any later field matching the same column is marked as a duplicate.
                takenColumns[i] = false;
            }

            // Column: Full Name.
            Pattern namePattern = Pattern.compile(
                    getString(R.string.excel_pattern_name),
                    Pattern.CASE_INSENSITIVE
            );

            // Searching for the column header by RegEx.
            Cell nameColumn = sheet.findCell
                    (namePattern, 0, 0, sheet.getColumns(), 0, false);

            // If the column was found.
            if (nameColumn != null) {
                // If the current column isn't already a 'true'.
                if (!takenColumns[nameColumn.getColumn()]) {
                    // The column is claimed here, so a later field whose pattern also matches this
                    // header gets -2 instead of sharing it.
                    NAME_COLUMN = nameColumn.getColumn();
                    takenColumns[nameColumn.getColumn()] = true;
                } else {
                    // Setting the "NAME_COLUMN" to '-2' so we could know that this
                    // is a duplicate value, thus is invalid.
                    NAME_COLUMN = -2;
                }
            }

            // Column: Phone numbers.
            Pattern phonePattern = Pattern.compile(
                    getString(R.string.excel_pattern_phone),
                    Pattern.CASE_INSENSITIVE
            );

            // Searching for the column header by RegEx.
            Cell phonesColumn = sheet.findCell
                    (phonePattern, 0, 0, sheet.getColumns(), 0, false);

            // If the column was found.
            if (phonesColumn != null) {
                // If the current column isn't already a 'true'.
                if (!takenColumns[phonesColumn.getColumn()]) {
                    PHONES_COLUMN = phonesColumn.getColumn();
                    takenColumns[phonesColumn.getColumn()] = true;
                } else {
                    // Setting the "PHONES_COLUMN" to '-2' so we could know that this
                    // is a duplicate value, thus is invalid.
                    PHONES_COLUMN = -2;
                }
            }

            // Column: EMAIL.
            Pattern emailPattern = Pattern.compile(
                    getString(R.string.excel_pattern_email),
                    Pattern.CASE_INSENSITIVE
            );

            // Searching for the column header by RegEx.
            Cell emailsColumn = sheet.findCell
                    (emailPattern, 0, 0, sheet.getColumns(), 0, false);

            // If the column was found.
            if (emailsColumn != null) {
                // If the current column isn't already a 'true'.
                if (!takenColumns[emailsColumn.getColumn()]) {
                    EMAILS_COLUMN = emailsColumn.getColumn();
                    takenColumns[emailsColumn.getColumn()] = true;
                } else {
                    // Setting the "EMAILS_COLUMN" to '-2' so we could know that this
                    // is a duplicate value, thus is invalid.
                    EMAILS_COLUMN = -2;
                }
            }

            // Column: Address.
            Pattern addressPattern = Pattern.compile(
                    getString(R.string.excel_pattern_address),
                    Pattern.CASE_INSENSITIVE
            );

            // Searching for the column header by RegEx.
            Cell addressColumn = sheet.findCell
                    (addressPattern, 0, 0, sheet.getColumns(), 0, false);

            // If the column was found.
            if (addressColumn != null) {
                // If the current column isn't already a 'true'.
                if (!takenColumns[addressColumn.getColumn()]) {
                    ADDRESS_COLUMN = addressColumn.getColumn();
                    takenColumns[addressColumn.getColumn()] = true;
                } else {
                    // Setting the "ADDRESS_COLUMN" to '-2' so we could know that this
                    // is a duplicate value, thus is invalid.
                    ADDRESS_COLUMN = -2;
                }
            }

            // Column: Organization.
            Pattern organizationPattern = Pattern.compile(
                    getString(R.string.excel_pattern_organization),
                    Pattern.CASE_INSENSITIVE
            );

            // Searching for the column header by RegEx.
            Cell organizationColumn = sheet.findCell
                    (organizationPattern, 0, 0, sheet.getColumns(), 0, false);

            // If the column was found.
            if (organizationColumn != null) {
                // If the current column isn't already a 'true'.
                if (!takenColumns[organizationColumn.getColumn()]) {
                    ORGANIZATION_COLUMN = organizationColumn.getColumn();
                    takenColumns[organizationColumn.getColumn()] = true;
                } else {
                    // Setting the "ORGANIZATION_COLUMN" to '-2' so we could know that this
                    // is a duplicate value, thus is invalid.
                    ORGANIZATION_COLUMN = -2;
                }
            }

            // Column: Job Title.
            Pattern jobTitlePattern = Pattern.compile(
                    getString(R.string.excel_pattern_job),
                    Pattern.CASE_INSENSITIVE
            );

            // Searching for the column header by RegEx.
            Cell jobTitleColumn = sheet.findCell
                    (jobTitlePattern, 0, 0, sheet.getColumns(), 0, false);

            // If the column was found.
            if (jobTitleColumn != null) {
                // If the current column isn't already a 'true'.
                if (!takenColumns[jobTitleColumn.getColumn()]) {
                    JOB_TITLE_COLUMN = jobTitleColumn.getColumn();
                    takenColumns[jobTitleColumn.getColumn()] = true;
                } else {
                    // Setting the "JOB_TITLE_COLUMN" to '-2' so we could know that this
                    // is a duplicate value, thus is invalid.
                    JOB_TITLE_COLUMN = -2;
                }
            }

            // Column: Chat.
            Pattern chatPattern = Pattern.compile(
                    getString(R.string.excel_pattern_chat),
                    Pattern.CASE_INSENSITIVE
            );

            // Searching for the column header by RegEx.
            Cell chatColumn = sheet.findCell
                    (chatPattern, 0, 0, sheet.getColumns(), 0, false);

            // If the column was found.
            if (chatColumn != null) {
                // If the current column isn't already a 'true'.
                if (!takenColumns[chatColumn.getColumn()]) {
                    CHATS_COLUMN = chatColumn.getColumn();
                    takenColumns[chatColumn.getColumn()] = true;
                } else {
                    // Setting the "CHATS_COLUMN" to '-2' so we could know that this
                    // is a duplicate value, thus is invalid.
                    CHATS_COLUMN = -2;
                }
            }

            // Column: Notes.
            Pattern notesPattern = Pattern.compile(
                    getString(R.string.excel_pattern_notes),
                    Pattern.CASE_INSENSITIVE
            );

            // Searching for the column header by RegEx.
            Cell notesColumn = sheet.findCell
                    (notesPattern, 0, 0, sheet.getColumns(), 0, false);

            // If the column was found.
            if (notesColumn != null) {
                // If the current column isn't already a 'true'.
                if (!takenColumns[notesColumn.getColumn()]) {
                    NOTES_COLUMN = notesColumn.getColumn();
                    takenColumns[notesColumn.getColumn()] = true;
                } else {
                    // Setting the "NOTES_COLUMN" to '-2' so we could know that this
                    // is a duplicate value, thus is invalid.
                    NOTES_COLUMN = -2;
                }
            }

            // Column: Website.
            Pattern websitePattern = Pattern.compile(
                    getString(R.string.excel_pattern_website),
                    Pattern.CASE_INSENSITIVE
            );

            // Searching for the column header by RegEx.
            Cell websiteColumn = sheet.findCell
                    (websitePattern, 0, 0, sheet.getColumns(), 0, false);

            // If the column was found.
            if (websiteColumn != null) {
                // If the current column isn't already a 'true'.
                if (!takenColumns[websiteColumn.getColumn()]) {
                    WEBSITE_COLUMN = websiteColumn.getColumn();
                    takenColumns[websiteColumn.getColumn()] = true;
                } else {
                    // Setting the "WEBSITE_COLUMN" to '-2' so we could know that this
                    // is a duplicate value, thus is invalid.
                    WEBSITE_COLUMN = -2;
                }
            }

            // Column: Favorite.
            Pattern favoritePattern = Pattern.compile(
                    getString(R.string.excel_pattern_favorite),
                    Pattern.CASE_INSENSITIVE
            );

            // Searching for the column header by RegEx.
            Cell favoriteColumn = sheet.findCell
                    (favoritePattern, 0, 0, sheet.getColumns(), 0, false);

            // If the column was found.
            if (favoriteColumn != null) {
                // If the current column isn't already a 'true'.
                if (!takenColumns[favoriteColumn.getColumn()]) {
                    FAVORITE_COLUMN = favoriteColumn.getColumn();
                    takenColumns[favoriteColumn.getColumn()] = true;
                } else {
                    // Setting the "FAVORITE_COLUMN" to '-2' so we could know that this
                    // is a duplicate value, thus is invalid.
                    FAVORITE_COLUMN = -2;
                }
            }

            // Column: Image.
            Pattern imagePattern = Pattern.compile(
                    getString(R.string.excel_pattern_image),
                    Pattern.CASE_INSENSITIVE
            );

            // Searching for the column header by RegEx.
            Cell imageColumn = sheet.findCell
                    (imagePattern, 0, 0, sheet.getColumns(), 0, false);

            // If the column was found.
            if (imageColumn != null) {
                // If the current column isn't already a 'true'.
                if (!takenColumns[imageColumn.getColumn()]) {
                    IMAGE_COLUMN = imageColumn.getColumn();
                    takenColumns[imageColumn.getColumn()] = true;
                } else {
                    // Setting the "IMAGE_COLUMN" to '-2' so we could know that this
                    // is a duplicate value, thus is invalid.
                    IMAGE_COLUMN = -2;
                }
            }
        }

        /**
         * Parses one line of the phone cell into (number, type) pairs. "(type)" tags split a line
         * into several numbers. For example, "111 (home), 222 (work)" gives "111" as HOME and
         * "222" as WORK. A line without any tag becomes a single number typed MOBILE.
         */
        private void extractPhones(String phoneString, FullContact currentContact) {
            // Getting the allPhones ArrayList.
            ArrayList<String> allPhones = currentContact.getPhoneNumbers();
            ArrayList<Integer> allPhoneTypes = currentContact.getAllPhoneTypes();

            // The tagged number of the current phone.
            String mCurrentPhone;

            // The type of the current phone.
            String mCurrentTypeString;
            int mCurrentType;

            // The starting position of the string.
            int startStringIndex = 0;

            // Searching for these two characters in string.
            int bracketsClosedIndex = phoneString.indexOf(")");
            int bracketsOpenedIndex = phoneString.indexOf("(");

            // If there are some left parenthesis's and right parenthesis's in the string.
            if (!(bracketsClosedIndex == -1) && !(bracketsOpenedIndex == -1)) {
                // Each pass takes the text from startStringIndex up to the next "(" as the number,
                // and the bracketed text as its type. The open and close searches advance
                // independently, so the brackets are assumed to come in pairs in order.
                while (!(bracketsClosedIndex == -1) && !(bracketsOpenedIndex == -1)) {
                    // Phone without a type (without characters).
                    mCurrentPhone = phoneString.substring(startStringIndex, bracketsOpenedIndex);

                    // Removing all of the whitespaces from the string.
                    mCurrentPhone = mCurrentPhone.trim();

                    // Adding our phone numbers to our ArrayList.
                    allPhones.add(mCurrentPhone);

                    // Setting up the type of the current phone.
                    mCurrentTypeString = phoneString.substring(
                            bracketsOpenedIndex, bracketsClosedIndex + 1
                    );

                    // Matching is contains() on the lowercased bracketed text against localized
                    // strings. The first match in this chain wins, so when one label's text
                    // contains another's, the one checked earlier takes it.
                    if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_home))) {
                        mCurrentType = CommonDataKinds.Phone.TYPE_HOME;
                    } else if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_mobile))) {
                        mCurrentType = CommonDataKinds.Phone.TYPE_MOBILE;
                    } else if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_work))) {
                        mCurrentType = CommonDataKinds.Phone.TYPE_WORK;
                    } else if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_work_mobile))) {
                        mCurrentType = CommonDataKinds.Phone.TYPE_WORK_MOBILE;
                    } else if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_fax_home))) {
                        mCurrentType = CommonDataKinds.Phone.TYPE_FAX_HOME;
                    } else if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_fax_work))) {
                        mCurrentType = CommonDataKinds.Phone.TYPE_FAX_WORK;
                    } else if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_other_fax))) {
                        mCurrentType = CommonDataKinds.Phone.TYPE_OTHER_FAX;
                    } else if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_pager))) {
                        mCurrentType = CommonDataKinds.Phone.TYPE_PAGER;
                    } else if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_work_pager))) {
                        mCurrentType = CommonDataKinds.Phone.TYPE_WORK_PAGER;
                    } else if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_callback))) {
                        mCurrentType = CommonDataKinds.Phone.TYPE_CALLBACK;
                    } else if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_other))) {
                        mCurrentType = CommonDataKinds.Phone.TYPE_OTHER;
                    } else {
                        // Any tag not recognised becomes TYPE_CUSTOM. The tag text with its
                        // brackets removed is kept as the label, in its original case.
                        mCurrentType = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;

                        // Trying to extract a custom label from
                        // the "mCurrentTypeString" variable.

                        // If there are some "(" and ")" strings
                        // in the "mCurrentTypeString" String.
                        if (mCurrentTypeString.contains("(") ||
                                mCurrentTypeString.contains(")")) {
                            // Removing these parenthesis's from the string.
                            mCurrentTypeString = mCurrentTypeString.replace("(", "").
                                    replace(")", "");
                        }

                        // Adding a new custom label for the current type.
                        ArrayList<String> customTypes = currentContact.getCustomPhoneTypes();
                        // This label list holds entries only for TYPE_CUSTOM phones. The insert
                        // loop relies on that order to pair labels with custom numbers.
                        customTypes.add(mCurrentTypeString);

                        // Saving the customTypes ArrayList to the contact.
                        currentContact.setCustomPhoneTypes(customTypes);
                    }

                    allPhoneTypes.add(mCurrentType);

                    // Re-setting up the "startStringIndex" variable.
                    startStringIndex = bracketsClosedIndex + 2;

                    // Updating our "bracketsOpenedIndex" and "bracketsClosedIndex" variable.
                    bracketsOpenedIndex = phoneString.indexOf("(", bracketsOpenedIndex + 1);
                    bracketsClosedIndex = phoneString.indexOf(")", bracketsClosedIndex + 1);
                }
            } else {
                // A "(" without a ")" reaches this branch. The number is everything before the
                // bracket.
                if (!(bracketsOpenedIndex == -1)) {
                    mCurrentPhone = phoneString.substring(0, bracketsOpenedIndex);

                    // Removing all of the whitespaces from the string.
                    mCurrentPhone = mCurrentPhone.trim();
                } else {
                    // Only with a stray ")": cutting off everything after the last space.
                    int spaceIndex = bracketsClosedIndex == -1 ? -1 : phoneString.lastIndexOf(" ");

                    if (!(spaceIndex == -1)) {
                        mCurrentPhone = phoneString.substring(0, spaceIndex);

                        // Removing all of the whitespaces from the string.
                        mCurrentPhone = mCurrentPhone.trim();
                    } else {
                        mCurrentPhone = phoneString.substring(0, phoneString.length());
                    }
                }

                // Adding our phone numbers to our ArrayList.
                allPhones.add(mCurrentPhone);

                // An untagged number defaults to MOBILE.
                allPhoneTypes.add(CommonDataKinds.Phone.TYPE_MOBILE);
            }

            // Saving the "allPhones" ArrayList to the contact.
            currentContact.setPhoneNumbers(allPhones);

            // Saving the "allPhoneTypes"
            currentContact.setPhoneType(allPhoneTypes);
        }

        /**
         * Same parsing scheme as extractPhones, but only home, mobile, work and other are
         * recognised. Untagged entries default to TYPE_MOBILE, and types are stored as strings of
         * the integer constant.
         */
        private void extractEmails(String emailString, FullContact currentContact) {
            // Getting the allEmails ArrayList.
            ArrayList<String> allEmails = currentContact.getAllEmails();
            ArrayList<String> allEmailTypes = currentContact.getEmailTypes();

            // The current email.
            String mCurrentEmail;

            // The type of the current email.
            String mCurrentTypeString;
            int mCurrentType;

            // The starting position of the string.
            int startStringIndex = 0;

            // Searching for these two characters in string.
            int bracketsClosedIndex = emailString.indexOf(")");
            int bracketsOpenedIndex = emailString.indexOf("(");

            // If there are some left parenthesis's and right parenthesis's in the string.
            if (!(bracketsClosedIndex == -1) && !(bracketsOpenedIndex == -1)) {
                while (!(bracketsClosedIndex == -1) && !(bracketsOpenedIndex == -1)) {
                    // Email without a type (without characters).
                    mCurrentEmail = emailString.substring(startStringIndex, bracketsOpenedIndex);

                    // Removing all of the whitespaces from the string.
                    mCurrentEmail = mCurrentEmail.trim();

                    // Adding our emails to our ArrayList.
                    allEmails.add(mCurrentEmail);

                    // Setting up the type of the current email.
                    mCurrentTypeString = emailString.substring(
                            bracketsOpenedIndex, bracketsClosedIndex + 1
                    );

                    // The first contains() match in this order wins.
                    if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_home))) {
                        mCurrentType = CommonDataKinds.Email.TYPE_HOME;
                    } else if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_mobile))) {
                        mCurrentType = CommonDataKinds.Email.TYPE_MOBILE;
                    } else if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_work))) {
                        mCurrentType = CommonDataKinds.Email.TYPE_WORK;
                    } else if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_other))) {
                        mCurrentType = CommonDataKinds.Email.TYPE_OTHER;
                    } else {
                        mCurrentType = ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;

                        // Trying to extract a custom label from
                        // the "mCurrentTypeString" variable.

                        // If there are some "(" and ")" strings
                        // in the "mCurrentTypeString" String.
                        if (mCurrentTypeString.contains("(") ||
                                mCurrentTypeString.contains(")")) {
                            // Removing these parenthesis's from the string.
                            mCurrentTypeString = mCurrentTypeString.replace("(", "").
                                    replace(")", "");
                        }

                        // Adding a new custom label for the current type.
                        ArrayList<String> customTypes = currentContact.getCustomEmailTypes();
                        customTypes.add(mCurrentTypeString);

                        // Saving the customTypes ArrayList to the contact.
                        currentContact.setCustomEmailTypes(customTypes);
                    }

                    // Stored as a string. The insert loop converts it back with Integer.valueOf.
                    allEmailTypes.add(String.valueOf(mCurrentType));

                    // Re-setting up the "startStringIndex" variable.
                    startStringIndex = bracketsClosedIndex + 2;

                    // Updating our "bracketsOpenedIndex" and "bracketsClosedIndex" variable.
                    bracketsOpenedIndex = emailString.indexOf("(", bracketsOpenedIndex + 1);
                    bracketsClosedIndex = emailString.indexOf(")", bracketsClosedIndex + 1);
                }
            } else {
                if (!(bracketsOpenedIndex == -1)) {
                    mCurrentEmail = emailString.substring(0, bracketsOpenedIndex);

                    // Removing all of the whitespaces from the string.
                    mCurrentEmail = mCurrentEmail.trim();
                } else {
                    // Cutting off everything after the last space.
                    int spaceIndex = emailString.lastIndexOf(" ");

                    if (!(spaceIndex == -1)) {
                        mCurrentEmail = emailString.substring(0, spaceIndex);

                        // Removing all of the whitespaces from the string.
                        mCurrentEmail = mCurrentEmail.trim();
                    } else {
                        mCurrentEmail = emailString.substring(0, emailString.length());
                    }
                }

                // Adding our emails to our ArrayList.
                allEmails.add(mCurrentEmail);

                allEmailTypes.add(String.valueOf(CommonDataKinds.Email.TYPE_MOBILE));
            }

            // Saving the "allEmails" ArrayList to the contact.
            currentContact.setEmails(allEmails);

            // Saving the "allEmailTypes" ArrayList to the contact.
            currentContact.setEmailTypes(allEmailTypes);
        }

        /**
         * Same bracket parsing as extractPhones, with home, work and other recognised. An untagged
         * address defaults to TYPE_WORK.
         */
        private void extractAddresses(String addressString, FullContact currentContact) {
            // Getting the allAddresses ArrayList.
            ArrayList<String> allAddresses = currentContact.getAllAddresses();
            ArrayList<String> allAddressTypes = currentContact.getAddressTypes();

            // The current address.
            String mCurrentAddress;

            // The type of the current address.
            String mCurrentTypeString;
            int mCurrentType;

            // The starting position of the string.
            int startStringIndex = 0;

            // Searching for these two characters in string.
            int bracketsClosedIndex = addressString.indexOf(")");
            int bracketsOpenedIndex = addressString.indexOf("(");

            // If there are some left parenthesis's and right parenthesis's in the string.
            if (!(bracketsClosedIndex == -1) && !(bracketsOpenedIndex == -1)) {
                while (!(bracketsClosedIndex == -1) && !(bracketsOpenedIndex == -1)) {
                    // Address without a type (without characters).
                    mCurrentAddress = addressString.substring(startStringIndex, bracketsOpenedIndex);

                    // Removing all of the whitespaces from the string.
                    mCurrentAddress = mCurrentAddress.trim();

                    // Adding our addresses to our ArrayList.
                    allAddresses.add(mCurrentAddress);

                    // Setting up the type of the current address.
                    mCurrentTypeString = addressString.substring(
                            bracketsOpenedIndex, bracketsClosedIndex + 1
                    );

                    if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_home))) {
                        mCurrentType = CommonDataKinds.StructuredPostal.TYPE_HOME;
                    } else if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_work))) {
                        mCurrentType = CommonDataKinds.StructuredPostal.TYPE_WORK;
                    } else if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_other))) {
                        mCurrentType = CommonDataKinds.StructuredPostal.TYPE_OTHER;
                    } else {
                        mCurrentType = ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM;

                        // Trying to extract a custom label from
                        // the "mCurrentTypeString" variable.

                        // If there are some "(" and ")" strings
                        // in the "mCurrentTypeString" String.
                        if (mCurrentTypeString.contains("(") ||
                                mCurrentTypeString.contains(")")) {
                            // Removing these parenthesis's from the string.
                            mCurrentTypeString = mCurrentTypeString.replace("(", "").
                                    replace(")", "");
                        }

                        // Adding a new custom label for the current type.
                        ArrayList<String> customTypes = currentContact.getCustomAddressTypes();
                        customTypes.add(mCurrentTypeString);

                        // Saving the customTypes ArrayList to the contact.
                        currentContact.setCustomAddressTypes(customTypes);
                    }

                    allAddressTypes.add(String.valueOf(mCurrentType));

                    // Re-setting up the "startStringIndex" variable.
                    startStringIndex = bracketsClosedIndex + 2;

                    // Updating our "bracketsOpenedIndex" and "bracketsClosedIndex" variable.
                    bracketsOpenedIndex = addressString.indexOf("(", bracketsOpenedIndex + 1);
                    bracketsClosedIndex = addressString.indexOf(")", bracketsClosedIndex + 1);
                }
            } else {
                // Unlike emails, an address is cut at the last space only when a stray
                // ")" is present. An address with no brackets at all is kept whole, spaces
                // included.
                if (!(bracketsOpenedIndex == -1)) {
                    mCurrentAddress = addressString.substring(0, bracketsOpenedIndex);

                    // Removing all of the whitespaces from the string.
                    mCurrentAddress = mCurrentAddress.trim();
                } else {
                    if (!(bracketsClosedIndex == -1)) {
                        // Cutting off everything after the last space.
                        int spaceIndex = addressString.lastIndexOf(" ");

                        if (!(spaceIndex == -1)) {
                            mCurrentAddress = addressString.substring(0, spaceIndex);

                            // Removing all of the whitespaces from the string.
                            mCurrentAddress = mCurrentAddress.trim();
                        } else {
                            mCurrentAddress = addressString.substring(0, addressString.length());
                        }
                    } else {
                        mCurrentAddress = addressString.substring(0, addressString.length());
                    }
                }

                // Adding our addresses to our ArrayList.
                allAddresses.add(mCurrentAddress);

                // An untagged address defaults to TYPE_WORK.
                allAddressTypes.add(String.valueOf(CommonDataKinds.StructuredPostal.TYPE_WORK));
            }

            // Saving the "allAddresses" ArrayList to the contact.
            currentContact.setAddresses(allAddresses);

            // Saving the "allAddressTypes" ArrayList to the contact.
            currentContact.setAddressTypes(allAddressTypes);
        }

        /**
         * Same bracket parsing, mapping the tag to an Im protocol. Untagged chats default to
         * PROTOCOL_SKYPE. As with addresses, the text is cut at the last space only when a stray
         * ")" is present.
         */
        private void extractChats(String chatString, FullContact currentContact) {
            // Getting the allChats ArrayList.
            ArrayList<String> allChats = currentContact.getAllChats();
            ArrayList<String> allChatTypes = currentContact.getChatTypes();

            // The current chat.
            String mCurrentChat;

            // The type of the current chat.
            String mCurrentTypeString;
            int mCurrentType;

            // The starting position of the string.
            int startStringIndex = 0;

            // Searching for these two characters in string.
            int bracketsClosedIndex = chatString.indexOf(")");
            int bracketsOpenedIndex = chatString.indexOf("(");

            // If there are some left parenthesis's and right parenthesis's in the string.
            if (!(bracketsClosedIndex == -1) && !(bracketsOpenedIndex == -1)) {
                while (!(bracketsClosedIndex == -1) && !(bracketsOpenedIndex == -1)) {
                    // Chat without a type (without characters).
                    mCurrentChat = chatString.substring(startStringIndex, bracketsOpenedIndex);

                    // Removing all of the whitespaces from the string.
                    mCurrentChat = mCurrentChat.trim();

                    // Adding our chats to our ArrayList.
                    allChats.add(mCurrentChat);

                    // Setting up the type of the current chat.
                    mCurrentTypeString = chatString.substring(
                            bracketsOpenedIndex, bracketsClosedIndex + 1
                    );

                    if (mCurrentTypeString.toLowerCase().contains("aim")) {
                        mCurrentType = ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM;
                    } else if (mCurrentTypeString.toLowerCase().contains("google talk")) {
                        mCurrentType = ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK;
                    } else if (mCurrentTypeString.toLowerCase().contains("icq")) {
                        mCurrentType = ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ;
                    } else if (mCurrentTypeString.toLowerCase().contains("jabber")) {
                        mCurrentType = ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER;
                    } else if (mCurrentTypeString.toLowerCase().contains("windows live")) {
                        mCurrentType = ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN;
                    } else if (mCurrentTypeString.toLowerCase().contains("netmeeting")) {
                        mCurrentType = ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING;
                    } else if (mCurrentTypeString.toLowerCase().contains("qq")) {
                        mCurrentType = ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ;
                    } else if (mCurrentTypeString.toLowerCase().contains("skype")) {
                        mCurrentType = ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE;
                    } else if (mCurrentTypeString.toLowerCase().contains("yahoo")) {
                        mCurrentType = ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO;
                    } else {
                        // An unrecognised service name becomes PROTOCOL_CUSTOM, and its
                        // bracket-free text is stored as the custom protocol name.
                        mCurrentType = ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;

                        // Trying to extract a custom label from
                        // the "mCurrentTypeString" variable.

                        // If there are some "(" and ")" strings
                        // in the "mCurrentTypeString" String.
                        if (mCurrentTypeString.contains("(") ||
                                mCurrentTypeString.contains(")")) {
                            // Removing these parenthesis's from the string.
                            mCurrentTypeString = mCurrentTypeString.replace("(", "").
                                    replace(")", "");
                        }

                        // Adding a new custom label for the current type.
                        ArrayList<String> customTypes = currentContact.getCustomChatTypes();
                        customTypes.add(mCurrentTypeString);

                        // Saving the customTypes ArrayList to the contact.
                        currentContact.setCustomChatTypes(customTypes);
                    }

                    allChatTypes.add(String.valueOf(mCurrentType));

                    // Re-setting up the "startStringIndex" variable.
                    startStringIndex = bracketsClosedIndex + 2;

                    // Updating our "bracketsOpenedIndex" and "bracketsClosedIndex" variable.
                    bracketsOpenedIndex = chatString.indexOf("(", bracketsOpenedIndex + 1);
                    bracketsClosedIndex = chatString.indexOf(")", bracketsClosedIndex + 1);
                }
            } else {
                if (!(bracketsOpenedIndex == -1)) {
                    mCurrentChat = chatString.substring(0, bracketsOpenedIndex);

                    // Removing all of the whitespaces from the string.
                    mCurrentChat = mCurrentChat.trim();
                } else {
                    if (!(bracketsClosedIndex == -1)) {
                        // Cutting off everything after the last space.
                        int spaceIndex = chatString.lastIndexOf(" ");

                        if (!(spaceIndex == -1)) {
                            mCurrentChat = chatString.substring(0, spaceIndex);

                            // Removing all of the whitespaces from the string.
                            mCurrentChat = mCurrentChat.trim();
                        } else {
                            mCurrentChat = chatString.substring(0, chatString.length());
                        }
                    } else {
                        mCurrentChat = chatString.substring(0, chatString.length());
                    }
                }

                // Adding our chats to our ArrayList.
                allChats.add(mCurrentChat);

                // An untagged chat defaults to Skype.
                allChatTypes.add(String.valueOf(CommonDataKinds.Im.PROTOCOL_SKYPE));
            }

            // Saving the "allChats" ArrayList to the contact.
            currentContact.setChats(allChats);

            // Saving the "allChatTypes" ArrayList to the contact.
            currentContact.setChatTypes(allChatTypes);
        }

        /**
         * Same bracket parsing for websites. Untagged entries default to TYPE_HOMEPAGE, and the
         * text is cut at the last space only when a stray ")" is present.
         */
        private void extractWebsites(String websiteString, FullContact currentContact) {
            // Getting the allWebsites ArrayList.
            ArrayList<String> allWebsites = currentContact.getWebsites();
            ArrayList<String> allWebsiteTypes = currentContact.getWebsiteTypes();

            // The current website.
            String mCurrentWebsite;

            // The type of the current website.
            String mCurrentTypeString;
            int mCurrentType;

            // The starting position of the string.
            int startStringIndex = 0;

            // Searching for these two characters in string.
            int bracketsClosedIndex = websiteString.indexOf(")");
            int bracketsOpenedIndex = websiteString.indexOf("(");

            // If there are some left parenthesis's and right parenthesis's in the string.
            if (!(bracketsClosedIndex == -1) && !(bracketsOpenedIndex == -1)) {
                while (!(bracketsClosedIndex == -1) && !(bracketsOpenedIndex == -1)) {
                    // Website without a type (without characters).
                    mCurrentWebsite = websiteString.substring(startStringIndex, bracketsOpenedIndex);

                    // Removing all of the whitespaces from the string.
                    mCurrentWebsite = mCurrentWebsite.trim();

                    // Adding our websites to our ArrayList.
                    allWebsites.add(mCurrentWebsite);

                    // Setting up the type of the current website.
                    mCurrentTypeString = websiteString.substring(
                            bracketsOpenedIndex, bracketsClosedIndex + 1
                    );

                    // The order matters because contains() is used: the first label found in the
                    // tag text decides the type.
                    if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_homepage))) {
                        mCurrentType = CommonDataKinds.Website.TYPE_HOMEPAGE;
                    } else if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_home))) {
                        mCurrentType = CommonDataKinds.Website.TYPE_HOME;
                    } else if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_blog))) {
                        mCurrentType = CommonDataKinds.Website.TYPE_BLOG;
                    } else if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_profile))) {
                        mCurrentType = CommonDataKinds.Website.TYPE_PROFILE;
                    } else if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_work))) {
                        mCurrentType = CommonDataKinds.Website.TYPE_WORK;
                    } else if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_ftp))) {
                        mCurrentType = CommonDataKinds.Website.TYPE_FTP;
                    } else if (mCurrentTypeString.toLowerCase().contains(
                            getString(R.string.excel_import_type_other))) {
                        mCurrentType = CommonDataKinds.Website.TYPE_OTHER;
                    } else {
                        mCurrentType = ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM;

                        // Trying to extract a custom label from
                        // the "mCurrentTypeString" variable.

                        // If there are some "(" and ")" strings
                        // in the "mCurrentTypeString" String.
                        if (mCurrentTypeString.contains("(") ||
                                mCurrentTypeString.contains(")")) {
                            // Removing these parenthesis's from the string.
                            mCurrentTypeString = mCurrentTypeString.replace("(", "").
                                    replace(")", "");
                        }

                        // Adding a new custom label for the current type.
                        ArrayList<String> customTypes = currentContact.getCustomWebsiteTypes();
                        customTypes.add(mCurrentTypeString);

                        // Saving the customTypes ArrayList to the contact.
                        currentContact.setCustomWebsiteTypes(customTypes);
                    }

                    allWebsiteTypes.add(String.valueOf(mCurrentType));

                    // Re-setting up the "startStringIndex" variable.
                    startStringIndex = bracketsClosedIndex + 2;

                    // Updating our "bracketsOpenedIndex" and "bracketsClosedIndex" variable.
                    bracketsOpenedIndex = websiteString.indexOf("(", bracketsOpenedIndex + 1);
                    bracketsClosedIndex = websiteString.indexOf(")", bracketsClosedIndex + 1);
                }
            } else {
                if (!(bracketsOpenedIndex == -1)) {
                    mCurrentWebsite = websiteString.substring(0, bracketsOpenedIndex);

                    // Removing all of the whitespaces from the string.
                    mCurrentWebsite = mCurrentWebsite.trim();
                } else {
                    if (!(bracketsClosedIndex == -1)) {
                        // Cutting off everything after the last space.
                        int spaceIndex = websiteString.lastIndexOf(" ");

                        if (!(spaceIndex == -1)) {
                            mCurrentWebsite = websiteString.substring(0, spaceIndex);

                            // Removing all of the whitespaces from the string.
                            mCurrentWebsite = mCurrentWebsite.trim();
                        } else {
                            mCurrentWebsite = websiteString.substring(0, websiteString.length());
                        }
                    } else {
                        mCurrentWebsite = websiteString.substring(0, websiteString.length());
                    }
                }

                // Adding our websites to our ArrayList.
                allWebsites.add(mCurrentWebsite);

                // An untagged website defaults to TYPE_HOMEPAGE.
                allWebsiteTypes.add(String.valueOf(ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE));
            }

            // Saving the "allWebsites" ArrayList to the contact.
            currentContact.setWebsites(allWebsites);

            // Saving the "allWebsiteTypes" ArrayList to the contact.
            currentContact.setWebsiteTypes(allWebsiteTypes);
        }

        /**
         * progress[0] is the 1-based count of processed contacts, including those whose insert
         * failed.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Setting up the value of the progress dialog depending on
            // the current progress value.
            progressDialog.setProgress(progress[0]);
        }

        /**
         * Every outcome dismisses the progress dialog first. Only success finishes the activity,
         * and only when OK is pressed.
         */
        @Override
        protected void onPostExecute(Integer result) {
            // If there are no errors reading the file.
            if (result == RESULT_OK) {
                progressDialog.dismiss();

                // Display "Import successful" dialog to the user.
                MaterialDialog importDialog = new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.dialog_import_text))
                        .content(getString(R.string.dialog_import_successful_text))
                        .neutralText(getString(R.string.dialog_ok_text))
                        .buttonsGravity(GravityEnum.CENTER)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                // Closing our activity.
                                getActivity().finish();
                            }
                        })
                        .build();

                // Show the dialog to the user.
                importDialog.show();
            } else if (result == RESULT_ERROR_IDENTICAL_COLUMNS) {
                progressDialog.dismiss();

                // Creating an "errorDialog" and displaying it to the user.
                // The error contains the message saying some columns are identical.
                MaterialDialog errorDialog = new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.dialog_error_title))
                        .customView(R.layout.dialog_import_error_layout, true)
                        .positiveText(getString(R.string.dialog_ok_text))
                        .neutralText(getString(R.string.dialog_more_text))
                        .autoDismiss(false)
                        .callback(new MaterialDialog.ButtonCallback() {
                            // autoDismiss(false) keeps the dialog open while this button toggles
                            // the extra details and swaps its text between more and less.
                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                // Trying to get the "customView" of this dialog.
                                View dialogView = dialog.getCustomView();

                                // If the view is available.
                                if (dialogView != null) {
                                    // Trying to find and retrieve the "error_more_details" TextView.
                                    TextView errorDetails = (TextView) dialogView.
                                            findViewById(R.id.error_more_details);

                                    // Showing or hiding the additional details of this error.
                                    if (errorDetails.getVisibility() == View.GONE) {
                                        // Showing the details.
                                        errorDetails.setVisibility(View.VISIBLE);

                                        // Changing the button text.
                                        dialog.setActionButton(DialogAction.NEUTRAL, getString(R.string.dialog_less_text));
                                    } else {
                                        // Changing the visibility of the more details TextView.
                                        errorDetails.setVisibility(View.GONE);

                                        // Changing the button text.
                                        dialog.setActionButton(DialogAction.NEUTRAL, getString(R.string.dialog_more_text));
                                    }
                                }
                            }

                            // Because autoDismiss is off, OK has to close the dialog explicitly.
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // Dismissing this "errorDialog".
                                dialog.dismiss();
                            }
                        })
                        .build();

                // Get the dialog custom view.
                View dialogView = errorDialog.getCustomView();

                // If the dialog custom view is available.
                if (dialogView != null) {
                    // Get a TextView for the error details.
                    TextView errorDetails = (TextView) dialogView.findViewById
                            (R.id.error_details);
                    errorDetails.setText(getString(R.string.dialog_error_identical_columns_text));

                    // Get a TextView for the "more details".
                    TextView moreErrorDetails = (TextView) dialogView.
                            findViewById(R.id.error_more_details);

                    // Parsing string that we will set for a new TextView.
                    String errorMoreDetails = getString(R.string.excel_error_check_for_columns_text);

                    // Name.
                    if (NAME_COLUMN == -2) {
                        // Lists only the fields marked -2, each appended after the shared heading
                        // text.
                        errorMoreDetails += getString(R.string.excel_error_check_name_column);
                    }

                    // Phones.
                    if (PHONES_COLUMN == -2) {
                        errorMoreDetails += getString(R.string.excel_error_check_phone_column);
                    }

                    // Emails.
                    if (EMAILS_COLUMN == -2) {
                        errorMoreDetails += getString(R.string.excel_error_check_email_column);
                    }

                    // Address.
                    if (ADDRESS_COLUMN == -2) {
                        errorMoreDetails += getString(R.string.excel_error_check_address_column);
                    }

                    // Organization.
                    if (ORGANIZATION_COLUMN == -2) {
                        errorMoreDetails += getString(R.string.excel_error_check_organization_column);
                    }

                    // Job Title.
                    if (JOB_TITLE_COLUMN == -2) {
                        errorMoreDetails += getString(R.string.excel_error_check_job_column);
                    }

                    // Chat.
                    if (CHATS_COLUMN == -2) {
                        errorMoreDetails += getString(R.string.excel_error_check_chat_column);
                    }

                    // Notes.
                    if (NOTES_COLUMN == -2) {
                        errorMoreDetails += getString(R.string.excel_error_check_notes_column);
                    }

                    // Website.
                    if (WEBSITE_COLUMN == -2) {
                        errorMoreDetails += getString(R.string.excel_error_check_website_column);
                    }

                    // Favorite.
                    if (FAVORITE_COLUMN == -2) {
                        errorMoreDetails += getString(R.string.excel_error_check_favorite_column);
                    }

                    // Image.
                    if (IMAGE_COLUMN == -2) {
                        errorMoreDetails += getString(R.string.excel_error_check_image_column);
                    }

                    // Set the "errorMoreDetails" string to be a text for the
                    // "moreErrorDetails" TextView.
                    moreErrorDetails.setText(errorMoreDetails);
                }

                // Display the error dialog to the user.
                errorDialog.show();
            } else if (result == RESULT_ERROR_INSERT_CONTACT) {
                progressDialog.dismiss();

                // Creating an "errorDialog" and displaying it to the user.
                // The error contains the message saying not all contacts were imported.
                MaterialDialog errorDialog = new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.dialog_error_title))
                        .customView(R.layout.dialog_import_error_layout, true)
                        .positiveText(getString(R.string.dialog_ok_text))
                        .neutralText(getString(R.string.dialog_more_text))
                        .autoDismiss(false)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                // Trying to get the "customView" of this dialog.
                                View dialogView = dialog.getCustomView();

                                // If the view is available.
                                if (dialogView != null) {
                                    // Trying to find and retrieve the "error_more_details" TextView.
                                    TextView errorDetails = (TextView) dialogView.
                                            findViewById(R.id.error_more_details);

                                    // Showing or hiding the additional details of this error.
                                    if (errorDetails.getVisibility() == View.GONE) {
                                        // Showing the details.
                                        errorDetails.setVisibility(View.VISIBLE);

                                        // Changing the button text.
                                        dialog.setActionButton(DialogAction.NEUTRAL, getString(R.string.dialog_less_text));
                                    } else {
                                        // Changing the visibility of the more details TextView.
                                        errorDetails.setVisibility(View.GONE);

                                        // Changing the button text.
                                        dialog.setActionButton(DialogAction.NEUTRAL, getString(R.string.dialog_more_text));
                                    }
                                }
                            }

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // Dismissing this "errorDialog".
                                dialog.dismiss();
                            }
                        })
                        .build();

                // Get the dialog custom view.
                View dialogView = errorDialog.getCustomView();

                // If the dialog custom view is available.
                if (dialogView != null) {
                    // Get a TextView for the error details.
                    TextView errorDetails = (TextView) dialogView.findViewById
                            (R.id.error_details);
                    // Shows the count, for example 8/10 when two of ten parsed contacts failed to
                    // insert. The more-details text lists the names of the failed contacts.
                    errorDetails.setText(getString(R.string.excel_error_not_all_contacts_imported_text) +
                            importedContactsSize + "/" + fullContactsSize + "\n");

                    // Get a TextView for the "more details".
                    TextView moreErrorDetails = (TextView) dialogView.
                            findViewById(R.id.error_more_details);

                    // Set the list of failed contacts to be a text for the
                    // "moreErrorDetails" TextView.
                    moreErrorDetails.setText(failedOperationString);
                }

                // Display the error dialog to the user.
                errorDialog.show();
            } else {
                progressDialog.dismiss();

                // Creating an "errorDialog" and displaying it to the user.
                // The error contains the message about how to arrange columns.
                MaterialDialog errorDialog = new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.dialog_error_title))
                        .customView(R.layout.dialog_import_error_layout, true)
                        .positiveText(getString(R.string.dialog_ok_text))
                        .neutralText(getString(R.string.dialog_more_text))
                        .autoDismiss(false)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                // Trying to get the "customView" of this dialog.
                                View dialogView = dialog.getCustomView();

                                // If the view is available.
                                if (dialogView != null) {
                                    // Trying to find and retrieve the "error_more_details" TextView.
                                    TextView errorDetails = (TextView) dialogView.
                                            findViewById(R.id.error_more_details);

                                    // Showing or hiding the additional details of this error.
                                    if (errorDetails.getVisibility() == View.GONE) {
                                        // Showing the details.
                                        errorDetails.setVisibility(View.VISIBLE);

                                        // Changing the button text.
                                        dialog.setActionButton(DialogAction.NEUTRAL, getString(R.string.dialog_less_text));
                                    } else {
                                        // Changing the visibility of the more details TextView.
                                        errorDetails.setVisibility(View.GONE);

                                        // Changing the button text.
                                        dialog.setActionButton(DialogAction.NEUTRAL, getString(R.string.dialog_more_text));
                                    }
                                }
                            }

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // Dismissing this "errorDialog".
                                dialog.dismiss();
                            }
                        })
                        .build();

                // Get the dialog custom view.
                View dialogView = errorDialog.getCustomView();

                // If the dialog custom view is available.
                if (dialogView != null) {
                    // Get a TextView for the error details.
                    TextView errorDetails = (TextView) dialogView.findViewById
                            (R.id.error_details);
                    errorDetails.setText(getString(R.string.dialog_error_columns_order_text));

                    // Get a TextView for the "more details".
                    TextView moreErrorDetails = (TextView) dialogView.
                            findViewById(R.id.error_more_details);

                    // Parsing string that we will set for a new TextView.
                    String errorMoreDetails = getString(R.string.excel_error_check_for_columns_text);

                    // Name.
                    if (NAME_COLUMN == -1) {
                        // This branch is reached after an out-of-bounds read, so it lists the
                        // fields still at -1, meaning headers that were not found.
                        errorMoreDetails += getString(R.string.excel_error_check_name_column);
                    }

                    // Phones.
                    if (PHONES_COLUMN == -1) {
                        errorMoreDetails += getString(R.string.excel_error_check_phone_column);
                    }

                    // Emails.
                    if (EMAILS_COLUMN == -1) {
                        errorMoreDetails += getString(R.string.excel_error_check_email_column);
                    }

                    // Address.
                    if (ADDRESS_COLUMN == -1) {
                        errorMoreDetails += getString(R.string.excel_error_check_address_column);
                    }

                    // Organization.
                    if (ORGANIZATION_COLUMN == -1) {
                        errorMoreDetails += getString(R.string.excel_error_check_organization_column);
                    }

                    // Job Title.
                    if (JOB_TITLE_COLUMN == -1) {
                        errorMoreDetails += getString(R.string.excel_error_check_job_column);
                    }

                    // Chat.
                    if (CHATS_COLUMN == -1) {
                        errorMoreDetails += getString(R.string.excel_error_check_chat_column);
                    }

                    // Notes.
                    if (NOTES_COLUMN == -1) {
                        errorMoreDetails += getString(R.string.excel_error_check_notes_column);
                    }

                    // Website.
                    if (WEBSITE_COLUMN == -1) {
                        errorMoreDetails += getString(R.string.excel_error_check_website_column);
                    }

                    // Favorite.
                    if (FAVORITE_COLUMN == -1) {
                        errorMoreDetails += getString(R.string.excel_error_check_favorite_column);
                    }

                    // Image.
                    if (IMAGE_COLUMN == -1) {
                        errorMoreDetails += getString(R.string.excel_error_check_image_column);
                    }

                    // Set the "errorMoreDetails" string to be a text for the
                    // "moreErrorDetails" TextView.
                    moreErrorDetails.setText(errorMoreDetails);
                }

                // Display the error dialog to the user.
                errorDialog.show();
            }
        }
    }
}
