package com.torrodex.contactsbookmanager.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.adapters.ImportAdapter;
import com.torrodex.contactsbookmanager.model.ImportFile;
import com.torrodex.contactsbookmanager.utils.CustomMaterialDialogs;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;

/**
 * Lists every .vcf file found under /storage, previews the contact names in a chosen file and
 * hands the file to another app to import. The file list and adapter are fields kept across
 * configuration changes because the instance is retained.
 */
public class ImportVcfFragment extends Fragment implements ImportAdapter.ImportClickListener
{
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_CODE = 1;
    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private ArrayList<ImportFile> allFiles;
    private MaterialDialog progressDialog;
    private ImportAdapter adapter;
    private ScanForFilesTask scanForFilesTask;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        allFiles = new ArrayList<>();

        // Retaining the instance keeps allFiles, adapter and the running scan task across
        // rotation, which the adapter check in onStart relies on.
        setRetainInstance(true);

        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_import_vcf, container, false);

        mToolbar = (Toolbar) rootView.findViewById(R.id.app_bar);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        // Adds a dividing line between items of the mRecyclerView, once for each new view
        mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getActivity())
                                                .margin(convertDPToPx(72), 0).build());

        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        mToolbar.setNavigationIcon(R.drawable.ic_action_back);

        ((ActionBarActivity) getActivity()).setSupportActionBar(mToolbar);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getActivity().setTitle(getString(R.string.title_activity_import_vcf));

        // Sets the layout for the mRecyclerView
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setHasFixedSize(true);

        /** Once the adapter is different than null, the files were already scanned and loaded. No need to repeat the operation
         * again. This check prevents
         * a) doing again the operation
         * b) duplicating data in the list (the same files are added several times to the list, if there's no check) */
        if (adapter == null)
        {
            // From API 23 storage access must be granted at run time; older versions have it from
            // install, so they scan straight away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                {
                    showDialogAndRunScanning();
                }
                else
                {
                    // The explanation comes first. The system prompt only appears after the user
                    // taps OK, and its answer arrives in onRequestPermissionsResult.
                    MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                            .title(getString(R.string.contacts_text))
                            .content(getString(R.string.permission_write_storage_request))
                            .callback(new MaterialDialog.ButtonCallback()
                            {
                                @Override
                                public void onNeutral(MaterialDialog dialog)
                                {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    {
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                           WRITE_EXTERNAL_STORAGE_PERMISSION_CODE);
                                    }
                                }
                            })
                            .neutralText(getString(R.string.dialog_ok_text))
                            .canceledOnTouchOutside(false)
                            .build();

                    dialog.show();
                }
            }
            else
            {
                showDialogAndRunScanning();
            }
        }
        else
        {
            // Reattach the retained adapter to the RecyclerView created for this new view.
            mRecyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The scanning dialog closes with the screen but leaves the scan running; while the
        // adapter is still null, onStart shows a new dialog and no second scan starts.
        if (progressDialog != null)
        {
            progressDialog.setOnDismissListener(null);
            progressDialog.dismiss();
        }
    }

    /**
     * Recursively walks dir and appends every file whose name ends in ".vcf" to allFiles. The
     * match is case-sensitive, so "a.VCF" is skipped. This runs on the background thread of
     * ScanForFilesTask. Callers must clear allFiles first, since nothing here removes earlier
     * entries.
     */
    public void scanDirectory(File dir)
    {
        String fileExtensionPattern = ".vcf";

        File listFile[] = dir.listFiles();

        // listFiles returns null when dir is not a directory or cannot be read; such entries are
        // skipped instead of ending the scan.
        if (listFile != null)
        {
            for (File file : listFile)
            {
                if (file.isDirectory())
                {
                    scanDirectory(file);
                }
                else
                {
                    if (file.getName().endsWith(fileExtensionPattern))
                    {
                        ImportFile newFile = new ImportFile();
                        newFile.setFileName(file.getName());
                        newFile.setFilePath(file.getPath());
                        newFile.setFileDirectory(file.getParent());
                        newFile.setFileIcon(R.drawable.ic_vcard);

                        allFiles.add(newFile);
                    }
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_import_vcf, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch (item.getItemId())
        {
            case R.id.menu_refresh:
                // Dropping the adapter and the old entries makes the rescan start from an empty
                // list, because scanDirectory only appends.
                adapter = null;
                allFiles.clear();
                showDialogAndRunScanning();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a progress dialog that an outside tap cannot close, then starts a new scan of
     * /storage, unless a scan from an earlier start is still running. Each call replaces
     * progressDialog.
     */
    private void showDialogAndRunScanning()
    {
        // Show the progress dialog
        progressDialog = new MaterialDialog.Builder(getActivity())
                .content(getString(R.string.dialog_scanning_vcf_files_text))
                .progress(true, 0)
                .build();

        progressDialog.setCanceledOnTouchOutside(false);

        // If the user taps back button, then kill both AsyncTask and Activity
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            // This also fires after onPostExecute dismisses the dialog. The activity is finished
            // only while the task is still RUNNING, that is, when the user backs out mid-scan.
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Kill AsyncTask
                if (scanForFilesTask.getStatus() == AsyncTask.Status.RUNNING)
                {
                    // cancel(true) interrupts the worker thread. A cancelled task does not run
                    // onPostExecute, so no adapter is built.
                    scanForFilesTask.cancel(true);
                    // Kill Activity
                    getActivity().finish();
                }
            }
        });

        progressDialog.show();


        // Scan for vcf files in directory /storage
        File dir = new File("/storage/");

        if (scanForFilesTask == null || scanForFilesTask.getStatus() == AsyncTask.Status.FINISHED)
        {
            scanForFilesTask = new ScanForFilesTask();
            scanForFilesTask.execute(dir);
        }

    }

    /**
     * position indexes allFiles, the same list the adapter shows. A long press opens a menu of
     * actions for the file; a short press previews the contact names and offers to import them.
     */
    @Override
    public void onClick(final View v, final int position, boolean isLongClick)
    {
        if (isLongClick)
        {

            MaterialDialog.Builder builder = CustomMaterialDialogs.createListDialog(getActivity(), allFiles.get(position).getFileName(), R.array.import_vcf_file_menu);

            builder.itemsCallback(new MaterialDialog.ListCallback()
            {
                @Override
                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text)
                {
                    // "Details" repeats the short-press path for the same item; any other entry
                    // asks to delete the file.
                    if (text.equals("Details"))
                    {
                        onClick(v, position, false);
                    }
                    else
                    {
                        MaterialDialog alertDialog = new MaterialDialog.Builder(getActivity())
                                .content(getString(R.string.dialog_confirmation_delete_text))
                                .title(allFiles.get(position).getFileName())
                                .positiveText(getString(R.string.delete_text))
                                .negativeText(getString(R.string.dialog_cancel_text))
                                .buttonsGravity(GravityEnum.CENTER)
                                .callback(new MaterialDialog.ButtonCallback()
                                {
                                    @Override
                                    public void onPositive(MaterialDialog dialog)
                                    {
                                        File vcfFile = new File(allFiles.get(position).getFilePath());
                                        // The list is rescanned only when the file was actually
                                        // removed; if delete returns false nothing changes.
                                        if (vcfFile.delete())
                                        {
                                            allFiles.clear();
                                            adapter = null;
                                            // Start scanning for files again
                                            showDialogAndRunScanning();
                                        }
                                    }
                                })
                                .build();

                        alertDialog.show();
                    }
                }
            });

            MaterialDialog selectActionDialog = builder.build();

            selectActionDialog.show();
        }
        else
        {
            File file = new File(allFiles.get(position).getFilePath());
            //Read text from file
            StringBuilder text = new StringBuilder();

            try
            {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;

                // readLine strips line endings, so '\n' is put back to keep lines apart. The name
                // search below can still cross line boundaries.
                while ((line = br.readLine()) != null)
                {
                    text.append(line);
                    text.append('\n');
                }
                br.close();
            }
            catch (IOException e)
            {
                MaterialDialog alertDialog = new MaterialDialog.Builder(getActivity())
                        .title(getString(R.string.dialog_error_title))
                        .content(getString(R.string.error_reading_file_text))
                        .positiveText(getString(R.string.dialog_ok_text))
                        .build();

                alertDialog.show();
                // Stop here so no import dialog is shown for a file that could not be read in
                // full.
                return;
            }

            String fileContent = text.toString();

            ArrayList<String> contactNames = new ArrayList<>();

            // Names are found by their ";;;" tail. For "N:Doe;John;;;" the search finds the ";;;"
            // after John and the nearest ':' before it, then takes "Doe;John" between them, which
            // is shown as "John Doe". For "N:;John;;;" the text is ";John", shown as "John".
            int nameIndex = fileContent.indexOf(";;;");

            while (nameIndex != -1)
            {
                // Search backward from just before the ";;;" so the ':' found is the closest one
                // to its left. If there is none, no name is added for this match.
                int index = fileContent.lastIndexOf(":", nameIndex - 1);

                if (index != -1)
                {
                    // We get all the characters between ':' and ';'
                    String name = fileContent.substring(index + 1, nameIndex);

                    /** If string starts with ';' then that means the first/last name prefix and suffix are missing
                     * Don't take these prefixes/suffixes into consideration, get the name anyway */
                    if (name.startsWith(";"))
                    {
                        // 1. Remove ';' from string
                        String newName = name.replaceAll(";", "");

                        // 2. Decode the name
                        // Quoted Printable encoding needs to be taken into account due to characters such as ~, #, ?, ! etc.
                        String decodedName;
                        try
                        {
                            // Quoted-printable decoding turns each "=XX" escape into the byte with
                            // that hex value. The bytes are then turned back into a String with
                            // the platform default charset. A malformed escape throws
                            // DecoderException.
                            decodedName = new String(QuotedPrintableCodec.decodeQuotedPrintable(newName.getBytes()));
                        }
                        catch (DecoderException e)
                        {
                            // Advance before continue, because continue skips the step at the
                            // bottom of the loop. Without it the same ";;;" would be found
                            // forever.
                            nameIndex = fileContent.indexOf(";;;", nameIndex+1);
                            continue;
                        }

                        // 3. Add the name to final ArrayList
                        contactNames.add(decodedName);
                    }
                    else
                    {
                        /** If string contains ';' then that means the name must be formed with last name and first name */
                        if (name.contains(";"))
                        {
                            // 1. Check the index of ';'
                            int charIndex = name.indexOf(";");

                            // Always true here, since name contains ';'.
                            if (charIndex != -1)
                            {
                                // 2. Get the last name
                                String lastName = name.substring(0, charIndex);

                                // 3. Get the first name
                                String firstName = name.substring(charIndex + 1, name.length());

                                // 4. Rearrange the last name + first name (to get the name in this order 'first name last name')
                                String newName = firstName + " " + lastName;

                                // 5. Decode the name
                                // Quoted Printable encoding needs to be taken into account due to characters such as ~, #, ?, ! etc.
                                String decodedName;
                                try
                                {
                                    decodedName = new String(QuotedPrintableCodec.decodeQuotedPrintable(newName.getBytes()));
                                }
                                catch (DecoderException e)
                                {
                                    // If name can't be decoded, search for another name using the next index in the file
                                    nameIndex = fileContent.indexOf(";;;", nameIndex+1);
                                    continue;
                                }

                                // 6. Add the name to final ArrayList
                                contactNames.add(decodedName);
                            }
                        }
                        else /** Get the name without decoding prefix/suffix (e.g. this happens when a contact has no last name) */
                        {
                            // 1. Decode the name
                            // Quoted Printable encoding needs to be taken into account due to characters such as ~, #, ?, ! etc.
                            String decodedName;
                            try
                            {
                                decodedName = new String(QuotedPrintableCodec.decodeQuotedPrintable(name.getBytes()));
                            }
                            catch (DecoderException e)
                            {
                                // If name can't be decoded, search for another name using the next index in the file
                                nameIndex = fileContent.indexOf(";;;", nameIndex+1);
                                continue;
                            }

                            // 2. Add the name to final ArrayList
                            contactNames.add(decodedName);
                        }
                    }

                }

                // Prepare for the next iteration
                nameIndex = fileContent.indexOf(";;;", nameIndex + 1);
            }

            /*Display the results*/
            // Sort them in alphabetical order
            Collections.sort(contactNames);

            // contactNames was sorted with String.compareTo, so upper case sorts first: "Zoe"
            // comes before "adam".
            ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, contactNames);

            MaterialDialog importDialog = new MaterialDialog.Builder(getActivity())
                    .customView(R.layout.dialog_import_vcf_layout, false)
                    .positiveText(getString(R.string.dialog_import_text))
                    .negativeText(getString(R.string.dialog_cancel_text))
                    .buttonsGravity(GravityEnum.CENTER)
                    .title(allFiles.get(position).getFileName())
                    .callback(new MaterialDialog.ButtonCallback()
                    {
                        @Override
                        public void onPositive(MaterialDialog dialog)
                        {
                            // Import contacts
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // ACTION_VIEW with the vCard type lets whichever app handles vCards
                            // perform the import; this screen then closes.
                            intent.setDataAndType(Uri.fromFile(new File(allFiles.get(position).getFilePath())), "text/x-vcard");
                            startActivity(intent);
                            getActivity().finish();

                        }
                    }).build();

            View customDialogLayout = importDialog.getCustomView();

            // If getCustomView returns null, the dialog is shown without the name list or the
            // count.
            if (customDialogLayout != null)
            {
                ListView listView = (ListView) customDialogLayout.findViewById(R.id.contact_names_list);
                listView.setAdapter(stringArrayAdapter);
                listView.setClickable(false);

                TextView textView = (TextView) customDialogLayout.findViewById(R.id.contacts_import_size);
                // Shows the number of names found, e.g. "(3)".
                textView.setText("(" + contactNames.size() + ")");
            }

            importDialog.show();
        }

    }

    /**
     * Converts dp to pixels, truncating the result: 72 dp at density 1.5 gives 108 px, and at 2.0
     * gives 144 px.
     */
    public int convertDPToPx(int dp)
    {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // A grant and a denial both start the scan. After a denial, directories that cannot be
        // listed are skipped by scanDirectory.
        if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION_CODE)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                showDialogAndRunScanning();
            }
            else
            {
                Toast.makeText(getActivity(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                showDialogAndRunScanning();
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** ************************************************************************************
     *  ************************** Private Class ScanForFilesTask **************************
     ************************************************************************************* */
    private class ScanForFilesTask extends AsyncTask<File, Void, Void>
    {

        @Override
        protected Void doInBackground(File... params)
        {
            // Only the first argument is scanned.
            scanDirectory(params[0]);

            return null;
        }

        /**
         * Runs on the main thread once the scan ends. The adapter is created only here, so a
         * non-null adapter means the list is complete.
         */
        @Override
        protected void onPostExecute(Void v)
        {
            // Dismiss the progress dialog
            progressDialog.dismiss();

            // Set adapter to mRecyclerView
            adapter = new ImportAdapter(getActivity(), allFiles);
            adapter.setClickListener(ImportVcfFragment.this);
            mRecyclerView.setAdapter(adapter);
        }
    }

}
