/*
 * Backs up the device's contacts to a file named with the current time when the service receives
 * the backup action. The file is either a run of vCards or a spreadsheet built with the jxl
 * library. onHandleIntent gets the contact list from queryAllContacts and then resolves the target
 * folder. An empty setting falls back to app storage, and a missing folder falls back to its
 * nearest existing parent, which checkAvailableFolder hands back through the newDownloadPath
 * field. It then calls exportToVcf or exportToExcel based on the requested extension. The
 * spreadsheet path first copies each contact's basic fields, then fills emails, organization,
 * addresses, chats, notes and websites with one provider query per kind per contact. A toast
 * reports the outcome, or a notification that opens the file when that preference is on.
 */
package com.torrodex.contactsbookmanager.services;

import android.Manifest;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.Toast;

import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.interfaces.ContactsQueryInterface;
import com.torrodex.contactsbookmanager.interfaces.PhonesQueryInterface;
import com.torrodex.contactsbookmanager.model.FullContact;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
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
import jxl.write.WritableImage;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * IntentService hands queued intents to a single worker thread one at a time, so one backup
 * finishes before the next one starts reading or writing the field below.
 */
public class BackUpContactsService extends IntentService
{

    /**
     * Nearest existing parent folder found by checkAvailableFolder. onHandleIntent reads it right
     * after that call to build the output path, and no other method reads it.
     */
    private String newDownloadPath;

    /**
     * No-argument constructor that the platform uses to create the service; the name given to the
     * superclass labels its worker thread.
     */
    public BackUpContactsService()
    {
        super("BackUpContactsService");
    }

    /**
     * Lets a caller choose the worker thread name instead of the default one above.
     */
    public BackUpContactsService(String name)
    {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is ignored, so the service only backs up when it is started with the
        // action that the alarm receiver defines.
        if (intent.getAction().equals(AlarmReceiver.ACTION_BACKUP_CONTACTS))
        {
            ArrayList<FullContact> contacts;

            // From Marshmallow on, contacts access is a runtime permission that the user may have
            // revoked, so it is checked here. Older releases grant it at install time and go
            // straight to the query.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            {
               if (checkSelfPermission(Manifest.permission.READ_CONTACTS)!= PackageManager.PERMISSION_GRANTED)
                {
                    // Without the permission the backup stops here, before any path is resolved or
                    // any file is created.
                    Toast.makeText(this, "Excel Export requires Read Contacts permission to backup contacts", Toast.LENGTH_SHORT).show();

                    return;
                }
                else
                {
                    contacts = queryAllContacts();
                }
            }
            else
            {
                contacts = queryAllContacts();
            }

            // The extension comes from the starting intent and does two jobs: it ends the file
            // name and it picks the exporter. For example, ".vcf" gives a vCard file, and any
            // value not containing "vcf" gives a spreadsheet.
            String fileExtension = intent.getStringExtra("file_contacts_extension");
            Date date = new Date();
            // The fixed US locale keeps the digits in the name ASCII whatever the device language.
            // The name is "contacts_" followed by year, month, day, hour, minute and second joined
            // with underscores, then the extension, so runs in different seconds get different
            // files.
            SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
            String fileName = "contacts_"+format.format(date)+fileExtension;

            // An empty download setting makes the backup go to the app's private files directory.
            String filePath = intent.getStringExtra("settings_download_path");
            if (filePath.isEmpty())
            {
                filePath = getFilesDir().getAbsolutePath();
            }

            String wholeFilePath = filePath + File.separator +fileName;

            // If the configured folder no longer exists, the missing folders are not recreated;
            // the file goes into the nearest parent that does exist. For example, with /a/b/c
            // configured and only /a present, the file is written in /a.
            File downloadPathFile = new File(filePath);
            if (!downloadPathFile.exists())
            {
                checkAvailableFolder(filePath);

                wholeFilePath = newDownloadPath + File.separator +fileName;
            }

            if (contacts != null)
            {
                boolean saved;
                // The same check on the extension picks the exporter here and the MIME type later
                // in sendNotification, so the two stay in step.
                if (fileExtension.contains("vcf"))
                {
                    saved = exportToVcf(contacts, wholeFilePath);
                }
                else
                {
                    saved = exportToExcel(contacts, wholeFilePath);
                }

                // The notification preference is only read for a successful save; a failed save
                // always shows the failure toast.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                boolean isCheckEnabled = sharedPreferences.getBoolean("checkbox_notification", false);

                if (!saved)
                {
                    Toast.makeText(this, "Contacts service : Failed", Toast.LENGTH_SHORT).show();
                }
                else if (isCheckEnabled)
                {
                    // A successful save gets either this notification or the done toast below,
                    // never both.
                    sendNotification(wholeFilePath);
                }
                else
                {
                    Toast.makeText(this, "Contacts service : Done", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Posts a notification that, when tapped, opens the saved file in a viewer for its type, using
     * a file URI built from the full path.
     */
    private void sendNotification(String filePath)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type is chosen from the file ending alone: ".vcf" maps to the vCard type and
        // anything else to the Excel type, which matches the two exporters onHandleIntent can
        // pick.
        intent.setDataAndType(Uri.fromFile(new File(filePath)),
                filePath.endsWith(".vcf") ? "text/x-vcard" : "application/vnd.ms-excel");

        // Request code 0 and no flags; tapping the notification launches the view intent built
        // above.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

        String notificationContent = "Saved in : "+filePath;
        Notification.Builder builder = new Notification.Builder(this)
                .setContentText(notificationContent)
                .setContentTitle(getString(R.string.contacts_text))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true);
        // The big-text style lets the whole "Saved in" path show when the notification is
        // expanded; the collapsed content text only has one line for it.
        Notification n  = new Notification.BigTextStyle(builder).bigText(notificationContent).build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The id is fixed at 0, so each new backup notification replaces the previous one instead
        // of stacking beside it.
        notificationManager.notify(0, n);
    }

    /**
     * Writes the vCard of every contact, fetched from the provider by its lookup key, into one
     * file one after another. Returns false if reading or writing any contact threw.
     */
    private boolean exportToVcf(ArrayList<FullContact> contacts, String filePath)
    {
        File downloadPathFile = new File(filePath);
        // Stays true unless some contact throws. A failure for one contact does not stop the loop,
        // so a false result can still leave a file holding the vCards of the other contacts.
        boolean saved = true;

        for (int i=0; i<contacts.size(); i++)
        {
            String lookupKey = contacts.get(i).getLookupKey();

            // The provider's vCard URI with this lookup key appended returns the vCard text for
            // that one contact.
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);

            try
            {
                AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(uri, "r");
                FileInputStream fis = fd.createInputStream();
                // The buffer is sized from the length the provider declares for this vCard, and
                // the read loop below fills it.
                byte[] buf = new byte[(int) fd.getDeclaredLength()];
                // A single read may return only part of the vCard, so reading goes on until the
                // buffer is full or the stream ends.
                int length = 0;
                int read;
                while (length < buf.length && (read = fis.read(buf, length, buf.length - length)) > 0)
                {
                    length += read;
                }
                // Closing the stream also closes the descriptor it was created from.
                fis.close();
                String vCard = new String(buf, 0, length);
                // Append mode puts each contact after the one before it in the same file. The
                // stream is reopened and closed for every contact, so whatever was written before
                // a later failure stays on disk.
                FileOutputStream outputStream = new FileOutputStream(downloadPathFile.getAbsolutePath(), true);
                // getBytes turns the text back into bytes with the platform default charset.
                outputStream.write( vCard.getBytes() );
                outputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                saved = false;
            }
        }

        return saved;
    }

    /**
     * Builds a spreadsheet with a header row and one row per contact. The columns hold picture,
     * name, phones, emails, addresses, company, job title, chats, notes, websites and a favorite
     * flag. Returns false when creating the file or any jxl step throws.
     */
    private boolean exportToExcel(ArrayList<FullContact> allContacts, String filePath)
    {
        ArrayList<FullContact> contacts = new ArrayList<>();
        /*copy the basic fields of each contact before loading the details*/
        for (int i=0; i<allContacts.size(); i++)
        {
            FullContact fullContact = allContacts.get(i);

            // Only these basic fields are carried over. The loaders below then add emails,
            // addresses and the other details through the copies' own getters and setters.
            FullContact fullContactCopy = new FullContact();
            fullContactCopy.setId(fullContact.getId());
            fullContactCopy.setName(fullContact.getName());
            fullContactCopy.setStarred(fullContact.isStarred());
            fullContactCopy.setPhoneType(fullContact.getAllPhoneTypes());
            fullContactCopy.setHasPhoneNumbers(fullContact.getHasPhoneNumbers());
            fullContactCopy.setCustomPhoneTypes(fullContact.getCustomPhoneLabels());
            fullContactCopy.setPhoneNumbers(fullContact.getPhoneNumbers());
            fullContactCopy.setImageUri(fullContact.getImageUri());
            fullContactCopy.setLookupKey(fullContact.getLookupKey());

            contacts.add(fullContactCopy);
        }

        // Each of the six loaders runs its own provider query, so every contact costs six queries
        // before any cell is written.
        for (int i=0; i<contacts.size(); i++)
        {
            FullContact fullContact = contacts.get(i);

            // The loaders only add to the contact's lists and fields, so the order of these six
            // calls does not change the result.
            getEmailDetails(fullContact);
            getOrganizationDetails(fullContact);
            getAddressDetails(fullContact);
            getChatDetails(fullContact);
            getNotesDetails(fullContact);
            getWebsiteDetails(fullContact);
        }

        /*Backup all the contacts of the phone in Excel file with all details*/
        File downloadPathFile = new File(filePath);

        try
        {
            // If a file already exists at the path, createNewFile leaves it in place;
            // createWorkbook then targets that path either way.
            downloadPathFile.createNewFile();

            WritableWorkbook workbook = Workbook.createWorkbook(downloadPathFile);
            WritableSheet sheet = workbook.createSheet("First Sheet", 0);

            // Style for data cells. Wrapping is on so that lists built with one entry per line,
            // such as phones or emails, show each entry on its own line inside the cell.
            WritableFont arialFont = new WritableFont(WritableFont.ARIAL, 11);
            WritableCellFormat arialNormal = new WritableCellFormat(arialFont);
            arialNormal.setWrap(true);
            arialNormal.setVerticalAlignment(VerticalAlignment.CENTRE);

            // Header style: dark blue text on a pale blue fill, thin borders on every side,
            // centered horizontally and vertically.
            WritableFont arialFontBold = new jxl.write.WritableFont(WritableFont.ARIAL, 11);
            arialFontBold.setColour(Colour.DARK_BLUE);
            WritableCellFormat arial = new WritableCellFormat(arialFontBold);
            arial.setWrap(true);
            arial.setBackground(Colour.PALE_BLUE);
            arial.setBorder(Border.ALL, BorderLineStyle.THIN);
            arial.setVerticalAlignment(VerticalAlignment.CENTRE);
            arial.setAlignment(Alignment.CENTRE);

            /*Set headers of columns and store their indexes*/
            int NAME_COLUMN = -1;
            int PHONE_COLUMN = -1;
            int EMAIL_COLUMN = -1;
            int ADDRESS_COLUMN = -1;
            int ORGANIZATION_COLUMN = -1;
            int JOB_COLUMN = -1;
            int CHAT_COLUMN = -1;
            int NOTES_COLUMN = -1;
            int WEB_COLUMN = -1;
            int IMAGE_COLUMN = -1;
            int FAVORITE_COLUMN = -1;
            // Widths go to setColumnView and heights to setRowView, in the units jxl uses for
            // each. A row that gets a picture is raised to twice the default height.
            int DEFAULT_WIDTH_COLUMN_BIG = 20;
            int DEFAULT_WIDTH_COLUMN_SMALL = 10;
            int DEFAULT_WIDTH_COLUMN_VERY_SMALL = 5;
            int DEFAULT_HEIGHT_ROW = 1000;
            int DEFAULT_HEIGHT_IMAGE_ROW = 2000;

            Label label;
            // Writes the 11 header cells into row 0 and records each column's index. The case
            // number is the column, so the picture is column 0 and favorite is column 10. To
            // reorder columns, change only the case numbers, since the data code below uses only
            // the recorded indexes.
            for (int i=0; i<11; i++)
            {
                label = null;

                switch (i)
                {
                    case 0:
                        label = new Label(i, 0, getString(R.string.excel_label_image_text), arial);

                        IMAGE_COLUMN = i;

                        sheet.setColumnView(i, DEFAULT_WIDTH_COLUMN_BIG);
                        break;

                    case 1:
                        label = new Label(i, 0, getString(R.string.excel_label_name_text), arial);

                        NAME_COLUMN = i;

                        sheet.setColumnView(i, DEFAULT_WIDTH_COLUMN_BIG);
                        break;

                    case 2:
                        label = new Label(i, 0, getString(R.string.excel_label_phone_text), arial);

                        PHONE_COLUMN = i;

                        sheet.setColumnView(i, DEFAULT_WIDTH_COLUMN_BIG);
                        break;

                    case 3:
                        label = new Label(i, 0, getString(R.string.excel_label_emails_text), arial);

                        EMAIL_COLUMN = i;

                        sheet.setColumnView(i, DEFAULT_WIDTH_COLUMN_BIG);
                        break;

                    case 4:
                        label = new Label(i, 0, getString(R.string.excel_label_address_text), arial);

                        ADDRESS_COLUMN = i;

                        sheet.setColumnView(i, DEFAULT_WIDTH_COLUMN_BIG);
                        break;

                    case 5:
                        label = new Label(i, 0, getString(R.string.excel_label_organization_text), arial);

                        ORGANIZATION_COLUMN = i;

                        sheet.setColumnView(i, DEFAULT_WIDTH_COLUMN_SMALL);
                        break;

                    case 6:
                        label = new Label(i, 0, getString(R.string.excel_label_job_text), arial);

                        JOB_COLUMN = i;

                        sheet.setColumnView(i, DEFAULT_WIDTH_COLUMN_SMALL);
                        break;

                    case 7:
                        label = new Label(i, 0, getString(R.string.excel_label_chat_text), arial);

                        CHAT_COLUMN = i;

                        sheet.setColumnView(i, DEFAULT_WIDTH_COLUMN_SMALL);
                        break;

                    case 8:
                        label = new Label(i, 0, getString(R.string.excel_label_notes_text), arial);

                        NOTES_COLUMN = i;

                        sheet.setColumnView(i, DEFAULT_WIDTH_COLUMN_SMALL);
                        break;

                    case 9:
                        label = new Label(i, 0, getString(R.string.excel_label_website_text), arial);

                        WEB_COLUMN = i;

                        sheet.setColumnView(i, DEFAULT_WIDTH_COLUMN_SMALL);
                        break;

                    case 10:
                        label = new Label(i, 0, getString(R.string.excel_label_favorite_text), arial);

                        FAVORITE_COLUMN = i;

                        sheet.setColumnView(i, DEFAULT_WIDTH_COLUMN_VERY_SMALL);
                        break;
                }

                // Every i from 0 to 10 has a case, so label is set on each pass before it is
                // added.
                sheet.addCell(label);
            }

            /*Backup the contacts*/
            for (int i=0; i<contacts.size(); i++)
            {
                FullContact contact = contacts.get(i);
                Label contactNameData;
                Label contactPhonesData;
                Label contactEmailsData;
                Label contactAddressesData;
                Label contactOrganizationData;
                Label contactPositionData;
                Label contactChatData;
                Label contactNotesData;
                Label contactWebsitesData;
                Label contactFavoriteData;
                jxl.write.WritableImage image;
                byte[] imageBytes = null;

                // The default height is set first and is raised later only if a picture is added
                // to this row.
                sheet.setRowView(i+1, DEFAULT_HEIGHT_ROW);

                // An empty name still gets a cell, so each data column of the row holds a cell
                // even when the value is blank.
                if (!contact.getName().isEmpty())
                {
                    contactNameData = new Label(NAME_COLUMN, i+1, contact.getName(), arialNormal);
                }
                else
                {
                    contactNameData = new Label(NAME_COLUMN, i+1, "", arialNormal);
                }
                sheet.addCell(contactNameData);

                // Phones are listed as "number (type)" lines, one per number, in the order
                // queryAllContacts collected them.
                if (contact.getPhoneNumbers().size() == 0)
                {
                    contactPhonesData = new Label(PHONE_COLUMN, i+1, "", arialNormal);
                }
                else
                {
                    // counterCustom steps through the custom label list apart from y, because
                    // queryAllContacts stores a label only for phones of custom type, in the same
                    // order as the numbers. With types [mobile, custom, home, custom] and labels
                    // [Gym, Cabin], y = 1 reads label 0 and y = 3 reads label 1.
                    int counterCustom = 0;
                    String allPhonesSummary = "";

                    for (int y=0; y<contact.getPhoneNumbers().size(); y++)
                    {
                        String type = "";
                        // getPhoneType(y) gives the type code stored for the y-th number; codes
                        // not listed below fall to the default label.
                        int phoneType = contact.getPhoneType(y);

                        switch (phoneType)
                        {
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:

                                type = getString(R.string.contact_type_mobile);

                                // The number and type are arguments of a fixed format string. %n
                                // ends each entry with the platform line separator, so the
                                // wrapping cell shows one phone per line.
                                allPhonesSummary += String.format("%s (%s)%n", contact.getPhoneNumbers().get(y), type);

                                break;

                            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:

                                type = getString(R.string.contact_type_fax_home);

                                allPhonesSummary += String.format("%s (%s)%n", contact.getPhoneNumbers().get(y), type);

                                break;

                            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:

                                type = getString(R.string.contact_type_fax_work);

                                allPhonesSummary += String.format("%s (%s)%n", contact.getPhoneNumbers().get(y), type);

                                break;

                            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:

                                type = getString(R.string.contact_type_home);

                                allPhonesSummary += String.format("%s (%s)%n", contact.getPhoneNumbers().get(y), type);

                                break;

                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:

                                type = getString(R.string.contact_type_work);

                                allPhonesSummary += String.format("%s (%s)%n", contact.getPhoneNumbers().get(y), type);

                                break;

                            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:

                                type = getString(R.string.contact_type_other_fax);

                                allPhonesSummary += String.format("%s (%s)%n", contact.getPhoneNumbers().get(y), type);

                                break;

                            case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:

                                type = getString(R.string.contact_type_callback);

                                allPhonesSummary += String.format("%s (%s)%n", contact.getPhoneNumbers().get(y), type);

                                break;

                            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:

                                type = getString(R.string.contact_type_other);

                                allPhonesSummary += String.format("%s (%s)%n", contact.getPhoneNumbers().get(y), type);

                                break;

                            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:

                                type = getString(R.string.contact_type_pager);

                                allPhonesSummary += String.format("%s (%s)%n", contact.getPhoneNumbers().get(y), type);

                                break;

                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:

                                type = getString(R.string.contact_type_work_mobile);

                                allPhonesSummary += String.format("%s (%s)%n", contact.getPhoneNumbers().get(y), type);

                                break;

                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:

                                type = getString(R.string.contact_type_work_pager);

                                allPhonesSummary += String.format("%s (%s)%n", contact.getPhoneNumbers().get(y), type);

                                break;

                            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:

                                type = contact.getCustomPhoneTypes().get(counterCustom);

                                allPhonesSummary += String.format("%s (%s)%n", contact.getPhoneNumbers().get(y), type);

                                // It moves forward only in this case, which keeps it in step with
                                // the custom label list.
                                counterCustom++;

                                break;

                            default:

                                // Type codes not matched above, such as car or assistant, get the
                                // default label text.
                                type = getString(R.string.contact_type_default);

                                allPhonesSummary += String.format("%s (%s)%n", contact.getPhoneNumbers().get(y), type);

                                break;
                        }
                    }

                    contactPhonesData = new Label(PHONE_COLUMN, i+1, allPhonesSummary, arialNormal);
                }

                sheet.addCell(contactPhonesData);

                // Addresses and labels are parallel lists that getEmailDetails fills together, so
                // index y in one matches index y in the other.
                if (contact.getAllEmails().size() == 0)
                {
                    contactEmailsData = new Label(EMAIL_COLUMN, i+1, "", arialNormal);
                }
                else
                {
                    String emailsData = "";
                    String type = "";

                    for (int y=0; y<contact.getAllEmails().size(); y++)
                    {
                        type = contact.getEmailTypes().get(y);
                        String email = contact.getEmail(y);

                        emailsData += String.format("%s (%s)%n", email, type);
                    }

                    contactEmailsData = new Label(EMAIL_COLUMN, i+1, emailsData, arialNormal);
                }

                sheet.addCell(contactEmailsData);

                // Addresses use the same parallel-list pattern, filled by getAddressDetails. Each
                // entry is the provider's formatted address followed by its type in brackets.
                if (contact.getAllAddresses().size() == 0)
                {
                    contactAddressesData = new Label(ADDRESS_COLUMN, i+1, "", arialNormal);
                }
                else
                {
                    String addressesData = "";
                    String type = "";

                    for (int y=0; y<contact.getAllAddresses().size(); y++)
                    {
                        type = contact.getAddressTypes().get(y);
                        String address = contact.getAddress(y);

                        addressesData += String.format("%s (%s)%n", address, type);
                    }

                    contactAddressesData =  new Label(ADDRESS_COLUMN, i+1, addressesData, arialNormal);
                }

                sheet.addCell(contactAddressesData);

                // Company and job title come from getOrganizationDetails; a null value gives an
                // empty cell.
                if (contact.getOrganization() == null)
                {
                    contactOrganizationData = new Label(ORGANIZATION_COLUMN, i+1, "", arialNormal);
                }
                else
                {
                    contactOrganizationData = new Label(ORGANIZATION_COLUMN, i+1, contact.getOrganization(), arialNormal);
                }

                sheet.addCell(contactOrganizationData);

                if (contact.getJobTitle() == null)
                {
                    contactPositionData = new Label(JOB_COLUMN, i+1, "" , arialNormal);
                }
                else
                {
                    contactPositionData = new Label(JOB_COLUMN, i+1, contact.getJobTitle() , arialNormal);
                }

                sheet.addCell(contactPositionData);

                // Each chat account is paired with the protocol name that getChatDetails stored at
                // the same index.
                if (contact.getAllChats().size() == 0)
                {
                    contactChatData = new Label(CHAT_COLUMN, i+1, "", arialNormal);
                }
                else
                {
                    String chatsData = "";
                    String type = "";

                    for (int y=0; y<contact.getAllChats().size(); y++)
                    {
                        type = contact.getChatTypes().get(y);
                        String chatOption = contact.getChat(y);

                        chatsData += String.format("%s (%s)%n", chatOption, type);
                    }

                    contactChatData = new Label(CHAT_COLUMN, i+1, chatsData, arialNormal);
                }

                sheet.addCell(contactChatData);

                // Only the note that getNotesDetails kept, the last one it read, appears here.
                if (contact.getNotes() == null)
                {
                    contactNotesData = new Label(NOTES_COLUMN, i+1, "", arialNormal);
                }
                else
                {
                    contactNotesData = new Label(NOTES_COLUMN, i+1, contact.getNotes(), arialNormal);
                }

                sheet.addCell(contactNotesData);

                // Websites and their labels come from getWebsiteDetails as parallel lists, written
                // one "url (type)" line each.
                if (contact.getWebsites().size() == 0)
                {
                    contactWebsitesData = new Label(WEB_COLUMN, i+1, "", arialNormal);
                }
                else
                {
                    String websitesData = "";
                    String type = "";

                    for (int y=0; y<contact.getWebsites().size(); y++)
                    {
                        type = contact.getWebsiteTypes().get(y);
                        String website = contact.getWebsites().get(y);

                        websitesData += String.format("%s (%s)%n", website, type);
                    }

                    contactWebsitesData = new Label(WEB_COLUMN, i+1, websitesData, arialNormal);
                }

                sheet.addCell(contactWebsitesData);

                // Starred contacts get the localized yes text and all others the no text.
                if (contact.isStarred())
                {
                    contactFavoriteData = new Label(FAVORITE_COLUMN, i+1, getString(R.string.label_yes), arialNormal);
                }
                else
                {
                    contactFavoriteData = new Label(FAVORITE_COLUMN, i+1, getString(R.string.label_no), arialNormal);
                }

                sheet.addCell(contactFavoriteData);

                /*get contact picture and add it to the sheet*/
                if (!contact.getImageUri().isEmpty())
                {
                    // A picture is only tried when queryAllContacts found a thumbnail URI;
                    // contacts without one keep the default row height and an empty picture cell.
                    Uri photoUri;
                    Bitmap bitmap;

                    try
                    {
                        // The first choice is the full-size display photo under the contact's own
                        // URI, opened through an asset file descriptor.
                        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getId());
                        photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

                        ContentResolver cr = this.getContentResolver();
                        InputStream imageStream;

                        try
                        {
                            AssetFileDescriptor fd = cr.openAssetFileDescriptor(photoUri, "r");
                            imageStream = fd.createInputStream();

                            bitmap = BitmapFactory.decodeStream(imageStream);
                            imageStream.close();
                        }
                        catch (IOException e)
                        {
                            // If the display photo cannot be opened, the thumbnail URI stored
                            // earlier is decoded through the media store instead.
                            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(contact.getImageUri()));
                        }

                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        // The bitmap is encoded again as PNG, the byte format the jxl image below
                        // is built from. The quality argument has no effect on lossless PNG
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        imageBytes = outputStream.toByteArray();

                        // The picture is anchored at the picture column of this row and spans one
                        // column and one row, so it is drawn into that single cell's area.
                        image = new WritableImage(IMAGE_COLUMN, i+1, 1, 1, imageBytes);

                        // The taller row gives the picture more room than a text-only row.
                        sheet.setRowView(i+1, DEFAULT_HEIGHT_IMAGE_ROW);

                        sheet.addImage(image);
                    }
                    catch (IOException e)
                    {
                        // A failed picture only leaves the picture cell empty, because the text
                        // cells of this row were already added.
                        e.printStackTrace();
                    }
                }
            }

            // Cells reach the file only when write runs; close then releases the workbook. Both
            // must run, in this order, for a usable file.
            workbook.write();
            workbook.close();
        }
        catch (IOException | WriteException e)
        {
            // Any IO or jxl failure drops the whole sheet and reports false, so the caller shows
            // the failure toast.
            e.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     *
     * @param contact All the email information follows the loaded contact
     */
    public  void getEmailDetails(FullContact contact)
    {
        final ArrayList<String> emlRecs = new ArrayList<String>();
        // Holds the lowercased addresses seen so far, used to skip an address that differs only in
        // letter case from one already kept.
        final HashSet<String> emlRecsHS = new HashSet<String>();

        // New addresses are added to the contact's existing lists and set back at the end. Each
        // kept address adds exactly one label, which is empty when the type is not handled, so the
        // two lists stay the same length.
        ArrayList<String> contactEmailAddresses = contact.getAllEmails();
        ArrayList<String> contactEmailTypes = contact.getEmailTypes();

        ContentResolver cr = this.getContentResolver();
        final String[] PROJECTION = new String[]
                {
                        ContactsContract.CommonDataKinds.Email._ID, ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.TYPE,
                        ContactsContract.CommonDataKinds.Email.LABEL
                };

        // Within one contact the display name is the same on every row, so the order comes down to
        // the address compared without case. The duplicate check below keeps whichever spelling
        // comes first in this order.
        final String ORDER = "CASE WHEN "
                + ContactsContract.Data.DISPLAY_NAME
                + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                + ContactsContract.Data.DISPLAY_NAME
                + ", "
                + ContactsContract.CommonDataKinds.Email.DATA
                + " COLLATE NOCASE";

        String FILTER = ContactsContract.CommonDataKinds.Email.DATA
                + " NOT LIKE ''"+" AND "+ContactsContract.CommonDataKinds.Email.CONTACT_ID+" = ?";

        // Rows are matched by contact id, so different contacts that share a name keep their own
        // emails. The filter drops rows whose address is empty.
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, FILTER, new String[]{String.valueOf(contact.getId())}, ORDER);

        if (cur.moveToFirst())
        {
            do
            {
                String emlAddr = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                int contactEmailType = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

                if (emlRecsHS.add(emlAddr.toLowerCase()))
                {
                    emlRecs.add(emlAddr);
                    contactEmailAddresses.add(emlAddr);

                    String labelEmail = "";

                    switch (contactEmailType)
                    {
                        // Custom types use the label text the user typed; types not handled here
                        // leave the label empty.
                        case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:

                            labelEmail = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));

                            break;

                        case ContactsContract.CommonDataKinds.Email.TYPE_HOME:

                            labelEmail = getString(R.string.contact_type_home);

                            break;

                        case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:

                            labelEmail = getString(R.string.contact_type_mobile);

                            break;

                        case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:

                            labelEmail = getString(R.string.contact_type_other);

                            break;

                        case ContactsContract.CommonDataKinds.Email.TYPE_WORK:

                            labelEmail = getString(R.string.contact_type_work);
                            break;
                    }

                    contactEmailTypes.add(labelEmail);
                }
            } while (cur.moveToNext());
        }

        contact.setEmails(contactEmailAddresses);
        contact.setEmailTypes(contactEmailTypes);

        cur.close();
    }

    /**
     *
     * @param contact All the organization details(job/company) follows the loaded contact
     */
    private void getOrganizationDetails(FullContact contact)
    {
        // Organization rows are also matched by contact id.
        String columnOrganizationSelection = ContactsContract.Data.MIMETYPE + "=? AND "+ContactsContract.Data.CONTACT_ID + "=?";
        ContentResolver cr = this.getContentResolver();

        Cursor columnOrganizationCur;

        columnOrganizationCur =  cr.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Organization.COMPANY, ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION, ContactsContract.CommonDataKinds.Organization.TITLE},
                columnOrganizationSelection,
                new String[]{ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, String.valueOf(contact.getId())}, null);

        // Each row overwrites the previous one, so when the contact has several organization rows,
        // the last row returned wins.
        while (columnOrganizationCur.moveToNext())
        {
            // Company and title are read, but job description is not used; a contact with no
            // organization row leaves both fields unchanged.
            String organization = columnOrganizationCur.getString(columnOrganizationCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
            String jobTitle = columnOrganizationCur.getString(columnOrganizationCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));

            contact.setOrganization(organization);
            contact.setJobTitle(jobTitle);
        }

        columnOrganizationCur.close();
    }

    /**
     *
     * @param contact All the address details follows the loaded contact
     */
    private void getAddressDetails(FullContact contact)
    {
        ContentResolver cr = this.getContentResolver();

        // Addresses are read from this contact's own data directory through its lookup URI.
        Uri mContactUri = ContactsContract.Contacts.getLookupUri(contact.getId(), contact.getLookupKey());

        ArrayList<String> contactAddresses = contact.getAllAddresses();
        ArrayList<String> contactAddressTypes = contact.getAddressTypes();

        Uri selectUri = Uri.withAppendedPath(mContactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        // The postal MIME type is a framework constant placed directly in the selection, so the
        // query needs no selection arguments.
        String addressWhere = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'";

        Cursor columnAddressCur = cr.query(selectUri,
                new String[]{
                                ContactsContract.CommonDataKinds.StructuredPostal._ID,
                                ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                                ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                ContactsContract.CommonDataKinds.StructuredPostal.LABEL},
                addressWhere, null, null);

        while (columnAddressCur.moveToNext())
        {
            String address = columnAddressCur.getString(columnAddressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
            int addressType = columnAddressCur.getInt(columnAddressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));

            String addressTypeText = "";

            // Types other than the four handled here leave the label empty; an entry is still
            // added to both lists, so they stay the same length.
            switch (addressType)
            {
                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
                    addressTypeText = columnAddressCur.getString(columnAddressCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));

                    break;

                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
                    addressTypeText = getString(R.string.contact_type_home);

                    break;

                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
                    addressTypeText = getString(R.string.contact_type_work);

                    break;

                case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
                    addressTypeText = getString(R.string.contact_type_other);

                    break;
            }

            contactAddresses.add(address);
            contactAddressTypes.add(addressTypeText);
        }

        contact.setAddresses(contactAddresses);
        contact.setAddressTypes(contactAddressTypes);

        columnAddressCur.close();
    }

    /**
     *
     * @param contact All the chats details (Skype, ICQ etc.) follows the loaded contact
     */
    private void getChatDetails(FullContact contact)
    {
        // As with emails, chat rows are matched by contact id.
        String columnChatSelection = ContactsContract.Data.MIMETYPE + "=? AND "+ContactsContract.Data.CONTACT_ID + "=?";
        ContentResolver cr = this.getContentResolver();
        // Accounts and protocol names go into parallel lists, one entry each per row, which the
        // chat column in exportToExcel reads by index.
        ArrayList<String> chatProfiles = contact.getAllChats();
        ArrayList<String> chatTypes = contact.getChatTypes();

        Cursor columnChatCur = cr.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Im.DATA,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL,
                        ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL},
                columnChatSelection,
                new String[]{ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, String.valueOf(contact.getId())}, null);

        while (columnChatCur.moveToNext())
        {
            String chatAccount = columnChatCur.getString(columnChatCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
            int chatProtocol = columnChatCur.getInt(columnChatCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));

            String chatTypeText = "";

            // Protocol codes map to fixed display names, custom protocols use the stored protocol
            // text, and unlisted codes leave the name empty.
            switch (chatProtocol)
            {
                case ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM:
                    chatTypeText = "AIM";

                    break;

                case ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM:
                    chatTypeText = columnChatCur.getString(columnChatCur.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));

                    break;

                case ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
                    chatTypeText = "Google Talk";

                    break;

                case ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ:
                    chatTypeText = "ICQ";

                    break;

                case ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER:
                    chatTypeText = "Jabber";

                    break;

                case ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN:
                    chatTypeText = "Windows Live";

                    break;

                case ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING:
                    chatTypeText = "Netmeeting";

                    break;

                case ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ:
                    chatTypeText = "QQ";

                    break;

                case ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE:
                    chatTypeText = "Skype";

                    break;

                case ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO:
                    chatTypeText = "Yahoo";

                    break;
            }

            chatProfiles.add(chatAccount);
            chatTypes.add(chatTypeText);
        }

        contact.setChats(chatProfiles);
        contact.setChatTypes(chatTypes);

        columnChatCur.close();
    }

    /**
     *
     * @param contact All the notes details follows the loaded contact
     */
    private void getNotesDetails(FullContact contact)
    {
        // Note rows are matched by MIME type and contact id.
        String columnNotesSelection = ContactsContract.Data.MIMETYPE + "=? AND "+ContactsContract.Data.CONTACT_ID + "=?";
        ContentResolver cr = this.getContentResolver();

        Cursor columnNotesCur = cr.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Note.DATA1},
                columnNotesSelection,
                new String[]{ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, String.valueOf(contact.getId())}, null);

        // Each row overwrites the previous note, so when a contact has several note rows, the last
        // one returned is kept.
        while (columnNotesCur.moveToNext())
        {
            String note = columnNotesCur.getString(columnNotesCur.getColumnIndex(ContactsContract.CommonDataKinds.Note.DATA1));

            contact.setNotes(note);
        }

        columnNotesCur.close();
    }

    /**
     *
     * @param contact All the website details follows the loaded contact
     */
    private void getWebsiteDetails(FullContact contact)
    {
        ContentResolver cr = this.getContentResolver();

        // Rows come from this contact's own data directory, found through its lookup URI.
        Uri mContactUri = ContactsContract.Contacts.getLookupUri(contact.getId(), contact.getLookupKey());

        ArrayList<String> contactWebsites = contact.getWebsites();
        ArrayList<String> contactWebsiteTypes = contact.getWebsiteTypes();

        Uri selectUri = Uri.withAppendedPath(mContactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        // Besides the website MIME type, a row must carry a display name equal to the name stored
        // on the contact to be read.
        String selectNameWhere = ContactsContract.Data.MIMETYPE + "= ? AND "+ContactsContract.Data.DISPLAY_NAME + "= ?";

        Cursor columnUrlCur = cr.query(selectUri,
                new String[]
                        {
                                ContactsContract.CommonDataKinds.Website._ID,
                                ContactsContract.CommonDataKinds.Website.URL,
                                ContactsContract.CommonDataKinds.Website.TYPE,
                                ContactsContract.CommonDataKinds.Website.LABEL
                        },
                selectNameWhere,
                new String[]{ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, contact.getName()}, null);

        while (columnUrlCur.moveToNext())
        {
            String website = columnUrlCur.getString(columnUrlCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
            int websiteType = columnUrlCur.getInt(columnUrlCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE));

            String websiteTypeText = "";

            // Unlisted type codes leave the label empty, and an entry is still added to both
            // lists.
            switch (websiteType)
            {
                case ContactsContract.CommonDataKinds.Website.TYPE_BLOG:
                    websiteTypeText = getString(R.string.contact_type_blog);

                    break;

                case ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM:
                    websiteTypeText = columnUrlCur.getString(columnUrlCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.LABEL));

                    break;

                case ContactsContract.CommonDataKinds.Website.TYPE_FTP:
                    websiteTypeText = getString(R.string.contact_type_ftp);

                    break;

                case ContactsContract.CommonDataKinds.Website.TYPE_HOME:
                    websiteTypeText = getString(R.string.contact_type_home);

                    break;

                case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE:
                    websiteTypeText = getString(R.string.contact_type_homepage);

                    break;

                case ContactsContract.CommonDataKinds.Website.TYPE_OTHER:
                    websiteTypeText = getString(R.string.contact_type_other);

                    break;

                case ContactsContract.CommonDataKinds.Website.TYPE_PROFILE:
                    websiteTypeText = getString(R.string.contact_type_profile);

                    break;

                case ContactsContract.CommonDataKinds.Website.TYPE_WORK:
                    websiteTypeText = getString(R.string.contact_type_work);

                    break;
            }

            contactWebsites.add(website);
            contactWebsiteTypes.add(websiteTypeText);
        }

        contact.setWebsites(contactWebsites);
        contact.setWebsiteTypes(contactWebsiteTypes);

        columnUrlCur.close();
    }

    /**
     *
     * @return All the contacts of the device without details
     */
    private ArrayList<FullContact> queryAllContacts()
    {
        // The query keeps only contacts with a non-empty display name and a phone, ordered by sort
        // key; contacts without a phone never reach either exporter.
        ArrayList<FullContact> fullContactsList = new ArrayList<>();

        /*get contacts details*/
        Cursor contactsCur  = this.getContentResolver().query(ContactsQueryInterface.CONTENT_URI, ContactsQueryInterface.PROJECTION, "display_name<>'' AND has_phone_number=1", null, "sort_key");

        while (contactsCur.moveToNext())
        {
            FullContact fullContact = new FullContact();

            // The id drives every detail query and the photo URI. The lookup key links phone rows
            // back to this contact and identifies it in the vCard export.
            long id = contactsCur.getLong(contactsCur.getColumnIndex("_id"));
            fullContact.setId(id);

            String lookupKey = contactsCur.getString(contactsCur.getColumnIndex("lookup"));
            fullContact.setLookupKey(lookupKey);

            String name = contactsCur.getString(contactsCur.getColumnIndex("display_name"));
            fullContact.setName(name);

            // A missing thumbnail is stored as an empty string, which exportToExcel treats as no
            // picture.
            String imageUri = contactsCur.getString(contactsCur.getColumnIndex("photo_thumb_uri"));
            if (imageUri == null)
            {
                fullContact.setImageUri("");
            }
            else
            {
                fullContact.setImageUri(imageUri);
            }

            // This checks the storage type of the column rather than its value, so any integer in
            // it sets the flag to true.
            int hasPhone = contactsCur.getType(contactsCur.getColumnIndex("has_phone_number"));
            if (hasPhone == Cursor.FIELD_TYPE_INTEGER)
            {
                fullContact.setHasPhoneNumbers(true);
            }
            else
            {
                fullContact.setHasPhoneNumbers(false);
            }

            // starred is treated as a flag: any positive value marks a favorite.
            int starred = contactsCur.getInt(contactsCur.getColumnIndex("starred"));
            if (starred > 0)
            {
                fullContact.setStarred(true);
            }
            else
            {
                fullContact.setStarred(false);
            }

            fullContactsList.add(fullContact);
        }

        contactsCur.close();

        /*get contacts phones*/
        Cursor phones = this.getContentResolver().query(PhonesQueryInterface.CONTENT_URI, PhonesQueryInterface.PROJECTION, null, null, "sort_key");

        // Each phone row is attached to the contact with the same lookup key, found by a linear
        // scan, so the work grows with the number of phones times the number of contacts. Rows
        // whose key matches no listed contact are skipped.
        while (phones.moveToNext())
        {
            FullContact fullContact = null;
            String lookupKey = phones.getString(phones.getColumnIndex("lookup"));

            for (FullContact contact : fullContactsList)
            {
                if (contact != null)
                {
                    if (contact.getLookupKey().equals(lookupKey))
                    {
                        fullContact = contact;

                        break;
                    }
                }
            }

            // data1 holds the number and data2 the type code; data3 is read below only for custom
            // types.
            String phoneNumber = phones.getString(phones.getColumnIndex("data1"));
            int phoneType = phones.getInt(phones.getColumnIndex("data2"));

            if (fullContact!=null)
            {
                /*check if this number was not entered earlier to current contact*/
                boolean isNew = true;

                // Duplicates are found by exact string equality, so the same number written with
                // different spacing, such as "555 1234" and "5551234", is kept twice.
                ArrayList<String> contactNumbers = fullContact.getPhoneNumbers();
                for (String number : contactNumbers)
                {
                    if (number.equals(phoneNumber))
                    {
                        isNew = false;

                        break;
                    }
                }

                /*if phone number is new - add it to the current contact*/
                if (isNew)
                {
                    ArrayList<Integer> phoneTypes = fullContact.getAllPhoneTypes();
                    // Type, optional custom label and number are added together. The n-th type
                    // then matches the n-th number, and custom labels follow the order of the
                    // custom-typed numbers, which the phone column in exportToExcel relies on.
                    phoneTypes.add(phoneType);

                    if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                    {
                        String cutsomPhoneLabel = phones.getString(phones.getColumnIndex("data3"));

                        ArrayList<String> customLabels = fullContact.getCustomPhoneLabels();
                        customLabels.add(cutsomPhoneLabel);

                        fullContact.setCustomPhoneLabels(customLabels);
                    }

                    fullContact.setPhoneType(phoneTypes);

                    contactNumbers.add(phoneNumber);

                    fullContact.setPhoneNumbers(contactNumbers);
                }
            }
        }

        phones.close();

        return  fullContactsList;
    }

    /**
     * Walks up the path one segment at a time until it finds an existing folder, and stores that
     * folder in newDownloadPath. Each call drops everything after the last "/", so /a/b/c is tried
     * as /a/b, then /a.
     */
    private void checkAvailableFolder(String pathSummary)
    {
        int index = pathSummary.lastIndexOf("/");
        String newPath = pathSummary.substring(0, index);

        File downloadPathFile = new File(newPath);

        // Only an existing folder ends the recursion; otherwise the shorter path is tried next.
        if (downloadPathFile.exists())
        {
            newDownloadPath = newPath;
        }
        else
        {
            checkAvailableFolder(newPath);
        }
    }
}
