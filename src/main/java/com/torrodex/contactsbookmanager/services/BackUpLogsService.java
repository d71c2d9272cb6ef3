/*
 * Exports the device call log and SMS messages into a two-sheet Excel workbook on the
 * IntentService worker thread, then reports the outcome with a toast or a notification.
 * onHandleIntent checks permissions, fills the two list fields through the query methods, picks a
 * target folder and a timestamped file name, and only then calls backUpLogs, which reads those
 * fields, so the queries must run before the write. When the chosen folder is missing,
 * checkAvailableFolder walks up the path and leaves the nearest existing ancestor in
 * newDownloadPath for the caller.
 */
package com.torrodex.contactsbookmanager.services;

import android.Manifest;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.torrodex.contactsbookmanager.R;
import com.torrodex.contactsbookmanager.model.CustomCallLog;
import com.torrodex.contactsbookmanager.model.CustomSMSLog;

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

public class BackUpLogsService extends IntentService {

    /**
     * Filled by onHandleIntent before each export and read by backUpLogs; the call list is null
     * when queryAllCallLogs found a permission missing.
     */
    private ArrayList<CustomCallLog> allCallLogs;
    private ArrayList<CustomSMSLog> allSmsLogs;

    /**
     * Set only by checkAvailableFolder, to the nearest existing ancestor of a missing target
     * folder.
     */
    private String newDownloadPath;

    /**
     * The system creates the service through this no-argument constructor; the name labels the
     * worker thread.
     */
    public BackUpLogsService() {
        super("BackUpLogsService");
    }

    /**
     * Lets a caller choose the worker thread name.
     */
    public BackUpLogsService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the logs action starts an export; other actions do nothing.
        if (intent.getAction().equals(AlarmLogsReceiver.ACTION_BACKUP_LOGS)) {
            // On Android 6.0 and later both runtime permissions must already be granted, since a
            // service cannot ask for them; without them it shows a toast and returns without
            // writing.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_CALL_LOG)
                        != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.READ_SMS)
                        != PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this, "Excel Export requires permissions to backup logs",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                allCallLogs = queryAllCallLogs();
                allSmsLogs = queryAllSMSLogs();
            } else {
                allCallLogs = queryAllCallLogs();
                allSmsLogs = queryAllSMSLogs();
            }

            Date date = new Date();
            SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
            // Locale.US keeps the digits ASCII in every locale; the name is logs_ plus
            // year_month_day_hour_minute_second plus .xls, so each run to the second gets its own
            // file.
            String fileName = "logs_" + simpleDateFormat.format(date) + ".xls";

            String filePath = intent.getStringExtra("settings_logs_file_path");
            // An empty path means no folder was configured, so the app's internal files directory
            // is used.
            if (filePath.isEmpty())
                filePath = getFilesDir().getAbsolutePath();

            String wholeFilePath = filePath + File.separator + fileName;

            File file = new File(filePath);
            // Example: if /storage/emulated/0/Backups/Logs is missing but
            // /storage/emulated/0/Backups exists, the file is written into Backups instead.
            if (!file.exists()) {
                checkAvailableFolder(filePath);
                wholeFilePath = newDownloadPath + File.separator + fileName;
            }

            // A null call list means queryAllCallLogs found a permission missing; then nothing is
            // written and no message is shown.
            if (allCallLogs != null && allSmsLogs != null) {

                boolean saved = backUpLogs(wholeFilePath);

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                // A failed write always shows the failure toast; a successful one shows a
                // notification when this checkbox is on and a toast otherwise.
                boolean showNotification = pref.getBoolean("checkbox_notification", false);
                if (!saved) {
                    Toast.makeText(this, "Logs service : Failed", Toast.LENGTH_SHORT).show();

                } else if (showNotification) {
                    // show notification
                    sendNotification(wholeFilePath);

                } else {
                    Toast.makeText(this, "Logs service : Done", Toast.LENGTH_SHORT).show();
                }

            }

        }// if
    }// onHandleIntent

    /**
     * Reads every call-log row, newest first, into CustomCallLog objects with display-ready text.
     * Returns null rather than an empty list when either permission is missing, which
     * onHandleIntent treats as no export; an empty call log gives an empty list.
     */
    private ArrayList<CustomCallLog> queryAllCallLogs() {
        ArrayList<CustomCallLog> temporaryCallLogs = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)
                != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        Cursor cursor =
                getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null,
                        null, android.provider.CallLog.Calls.DATE + " DESC");

        while (cursor.moveToNext()) {
            String name =
                    cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
            String phone =
                    cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER));
            String logDate =
                    cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.DATE));
            // DATE is milliseconds since the epoch, read as a string and parsed back to a long.
            Date callDate = new Date(Long.valueOf(logDate));

            String durationS =
                    cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.DURATION));

            String type =
                    cursor.getString(cursor.getColumnIndex(android.provider.CallLog.Calls.TYPE));
            int callType = Integer.parseInt(type);

            CustomCallLog callLog = new CustomCallLog();

            // Calls from numbers with no cached contact name are labelled Unknown, so the name is
            // never null.
            if (name == null) {
                callLog.setName("Unknown");
            }
            else {
                callLog.setName(name);
            }

            callLog.setPhone(phone);

            // Formatted in the device locale as two-digit day, full month name, short weekday,
            // time, zone offset, then year.
            SimpleDateFormat formatter = new SimpleDateFormat(
                            "dd MMMM E HH:mm:ss Z yyyy", Locale.getDefault());
            callLog.setTime(formatter.format(callDate));

            // DURATION is in seconds and becomes HH:MM:SS text.
            String duration = convertDurationToMinutes(durationS);
            callLog.setDuration(duration);

            switch (callType) {
                case android.provider.CallLog.Calls.INCOMING_TYPE:
                    callLog.setType(CustomCallLog.Type.INCOMING);
                    break;

                case android.provider.CallLog.Calls.OUTGOING_TYPE:
                    callLog.setType(CustomCallLog.Type.OUTGOING);
                    break;

                case android.provider.CallLog.Calls.MISSED_TYPE:
                    callLog.setType(CustomCallLog.Type.MISSED);
                    break;

                // Any type code other than incoming, outgoing or missed is stored as CANCELLED.
                default:
                    callLog.setType(CustomCallLog.Type.CANCELLED);
                    break;
            }

            temporaryCallLogs.add(callLog);

        }// while
        cursor.close();

        return temporaryCallLogs;
    }// queryAllCallLogs

    /**
     * Reads every message from the SMS provider in the provider's default order and looks up a
     * contact name for each sender, running one contacts query per message.
     */
    private ArrayList<CustomSMSLog> queryAllSMSLogs() {
        ArrayList<CustomSMSLog> temporarySmsLogs = new ArrayList<>();

        Uri uri = Uri.parse("content://sms");
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);

        while (cursor.moveToNext()) {
            String body =
                    cursor.getString(cursor.getColumnIndexOrThrow("body"));
            String number =
                    cursor.getString(cursor.getColumnIndexOrThrow("address"));
            // A draft may have no address yet; it is kept as an empty number.
            if (number == null)
                number = "";
            String dateMS =
                    cursor.getString(cursor.getColumnIndexOrThrow("date"));
            Date dayTime = new Date(Long.valueOf(dateMS));
            SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM E HH:mm:ss Z yyyy",
                                                    Locale.getDefault());

            String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
            CustomSMSLog.SMSType smsType;
            // Provider type codes 1, 2 and 3 are inbox, sent and draft; every other code is
            // reported as INBOX.
            switch (Integer.parseInt(type)) {
                case 1:
                    smsType = CustomSMSLog.SMSType.INBOX;
                    break;

                case 2:
                    smsType = CustomSMSLog.SMSType.SENT;
                    break;

                case 3:
                    smsType = CustomSMSLog.SMSType.DRAFT;
                    break;

                default:
                    smsType = CustomSMSLog.SMSType.INBOX;
                    break;
            }

            CustomSMSLog customSMSLog = new CustomSMSLog();


            // An exact match on the stored phone number string, so the same number saved in a
            // different format is not found and the message is labelled Unknown.
            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                    ContactsContract.CommonDataKinds.Phone.NUMBER + " =?",
                    new String[] {number}, null);

            // When several contacts share the number, only the first row's display name is used.
            if (phones.moveToFirst()) {
                String contactName = phones
                        .getString(phones.getColumnIndex(ContactsContract.CommonDataKinds
                        .Phone.DISPLAY_NAME));
                customSMSLog.setName(contactName);
            } else
                customSMSLog.setName("Unknown");


            phones.close();

            customSMSLog.setBody(body);
            customSMSLog.setNumber(number);
            customSMSLog.setDate(formatter.format(dayTime));
            // The raw milliseconds are kept beside the formatted date.
            customSMSLog.setDateInLong(Long.valueOf(dateMS));
            customSMSLog.setType(smsType);

            temporarySmsLogs.add(customSMSLog);

        }// while
        cursor.close();

        return temporarySmsLogs;
    }// queryAllSMSLogs

    /**
     * Turns a duration in seconds into zero-padded HH:MM:SS. Example: 3725 gives 1 hour, leaving
     * 125; then 2 minutes, leaving 5; result 01:02:05. 45 gives 00:00:45, and 100 hours or more
     * print with three hour digits. A non-numeric string throws NumberFormatException.
     */
    private String convertDurationToMinutes(String dur) {
        String result = "";
        long duration = Long.valueOf(dur);

        if (duration / 3600 > 0) {
            int hour = (int) duration / 3600;
            duration = duration % 3600;
            if (hour < 10)
                result += "0" + hour + ":";
            else
                result += hour + ":";
        } else
            result += "00:";

        if (duration / 60 > 0) {
            int minute = (int) duration / 60;
            duration = duration % 60;
            if (minute < 10)
                result += "0" + minute + ":";
            else
                result += minute + ":";
        } else
            result += "00:";

        if (duration < 10)
            result += "0" + duration;
        else
            result += duration;

        return result;
    }//convertDurationToMinutes

    /**
     * Writes sheet 0 "Logs" for calls and sheet 1 "SMS Logs". Row 0 holds the headers and data
     * starts at row 1. Returns false on an I/O or write error, so the caller does not report the
     * file as saved.
     */
    private boolean backUpLogs(String filePath) {
        // The workbook is created at filePath, but its cells exist only in memory until write()
        // near the end.
        try{
            WritableWorkbook workbook = Workbook.createWorkbook(new File(filePath));

            // sheet name, page number
            WritableSheet calllog = workbook.createSheet("Logs", 0);


            // Both formats use Arial 11, wrapped and centred; the title format adds dark blue
            // text, a pale blue fill and thin borders on every side.
            WritableFont wf_normal = new WritableFont(WritableFont.ARIAL, 11);
            WritableCellFormat cf_normal = new WritableCellFormat(wf_normal);
            cf_normal.setWrap(true);
            cf_normal.setVerticalAlignment(VerticalAlignment.CENTRE);
            cf_normal.setAlignment(Alignment.CENTRE);

            WritableFont wf_title = new WritableFont(WritableFont.ARIAL, 11);
            wf_title.setColour(Colour.DARK_BLUE);
            WritableCellFormat cf_title = new WritableCellFormat(wf_title);
            cf_title.setWrap(true);
            cf_title.setBackground(Colour.PALE_BLUE);
            cf_title.setBorder(Border.ALL, BorderLineStyle.THIN);
            cf_title.setVerticalAlignment(VerticalAlignment.CENTRE);
            cf_title.setAlignment(Alignment.CENTRE);

            // Each pass writes one header cell into column i of row 0, for i from 0 to 4.
            for (int i = 0; i < 5; i++) {
                Label label = null;

                switch (i) {
                    case 0:
                         label = new Label(0, 0, "Name", cf_title);
                        break;

                    case 1:
                        label = new Label(1, 0, "Phone Number", cf_title);
                        break;

                    case 2:
                        label = new Label(2, 0, "Date", cf_title);
                        break;

                    case 3:
                        label = new Label(3, 0, "Duration", cf_title);
                        break;

                    case 4:
                        label = new Label(4, 0, "Type", cf_title);
                        break;

                    default:break;
                }
                calllog.addCell(label);
            }// for

            // Call i goes into row i+1, below the header, in the columns name, phone, date,
            // duration and type.
            for (int i = 0; i < allCallLogs.size(); i++) {
                Label label = null;
                CustomCallLog currentLog = allCallLogs.get(i);

                if (currentLog.getName().isEmpty())
                    label = new Label(0, i+1, "", cf_normal);
                else
                    label = new Label(0, i+1, currentLog.getName(), cf_normal);

                calllog.addCell(label);

                if (currentLog.getPhone().isEmpty())
                    label = new Label(1, i+1, "", cf_normal);
                else
                    label = new Label(1, i+1, currentLog.getPhone(), cf_normal);

                calllog.addCell(label);

                // Column 2 holds the call time formatted in queryAllCallLogs.
                if (currentLog.getDuration().isEmpty())
                    label = new Label(2, i+1, "", cf_normal);
                else
                    label = new Label(2, i+1, currentLog.getTime(), cf_normal);

                calllog.addCell(label);

                if (currentLog.getDuration().isEmpty())
                    label = new Label(3, i+1, "", cf_normal);
                else
                    label = new Label(3, i+1, currentLog.getDuration(), cf_normal);

                calllog.addCell(label);

                // The enum value is turned into the word shown in the sheet.
                if (currentLog.getType() == null)
                    label = new Label(4, i+1, "", cf_normal);
                else {
                    String typeString;
                    switch (currentLog.getType()) {
                        case INCOMING:
                            typeString = "Incoming";
                            break;

                        case OUTGOING:
                            typeString = "Outgoing";
                            break;

                        case MISSED:
                            typeString = "Missed";
                            break;

                        default:
                            typeString = "Cancelled";
                            break;
                    }// switch
                    label = new Label(4, i+1, typeString, cf_normal);
                }
                calllog.addCell(label);
            }// for

            // SMS Logs
            WritableSheet smsSheet = workbook.createSheet("SMS Logs", 1);
            // The SMS columns are name, number, body, date and type, in the same order as the data
            // rows below.
            for (int x = 0; x < 5; x++) {
                Label smsLabel = null;

                switch (x) {
                    case 0:
                        smsLabel = new Label(0, 0, "Name", cf_title);
                        break;

                    case 1:
                        smsLabel = new Label(1, 0, "Phone Number", cf_title);
                        break;

                    case 2:
                        smsLabel = new Label(2, 0, "Body", cf_title);
                        break;

                    case 3:
                        smsLabel = new Label(3, 0, "Date", cf_title);
                        break;

                    case 4:
                        smsLabel = new Label(4, 0, "Type", cf_title);
                        break;

                    default:break;
                }
                smsSheet.addCell(smsLabel);
            }// for

            // Message x goes into row x+1, below the header.
            for (int x = 0; x < allSmsLogs.size(); x++) {
                Label smsLabel = null;
                CustomSMSLog currentSMSLog = allSmsLogs.get(x);

                if (currentSMSLog.getName() == null)
                    smsLabel = new Label(0, x+1, "", cf_normal);
                else
                    smsLabel = new Label(0, x+1, currentSMSLog.getName(), cf_normal);

                smsSheet.addCell(smsLabel);

                // queryAllSMSLogs stores an empty string, not null, when a message has no address.
                if (currentSMSLog.getNumber().isEmpty())
                    smsLabel = new Label(1, x+1, "", cf_normal);
                else
                    smsLabel = new Label(1, x+1, currentSMSLog.getNumber(), cf_normal);

                smsSheet.addCell(smsLabel);

                if (currentSMSLog.getBody() == null)
                    smsLabel = new Label(2, x+1, "", cf_normal);
                else
                    smsLabel = new Label(2, x+1, currentSMSLog.getBody(), cf_normal);

                smsSheet.addCell(smsLabel);

                if (currentSMSLog.getDate() == null)
                    smsLabel = new Label(3, x+1, "", cf_normal);
                else
                    smsLabel = new Label(3, x+1, currentSMSLog.getDate(), cf_normal);

                smsSheet.addCell(smsLabel);

                if (currentSMSLog.getType() == null)
                    smsLabel = new Label(4, x+1, "", cf_normal);
                else {
                    String smsTypeString;
                    switch (currentSMSLog.getType()) {
                        case INBOX:
                            smsTypeString = "Inbox";
                            break;

                        case SENT:
                            smsTypeString = "Sent";
                            break;

                        case DRAFT:
                            smsTypeString = "Draft";
                            break;

                        default:
                            smsTypeString = "Inbox";
                            break;
                    }// switch

                    smsLabel = new Label(4, x+1, smsTypeString, cf_normal);
                }
                smsSheet.addCell(smsLabel);
            }// for

            // write() must come before close(): the cells reach the file only here, and close()
            // then releases it.
            workbook.write();
            workbook.close();
        } catch (IOException | WriteException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }// backUpLogs

    /**
     * Posts a notification whose tap opens the saved file in an app that handles the Excel MIME
     * type; it dismisses itself when tapped.
     */
    private void sendNotification(String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.ms-excel");

        // Request code 0 and notification id 0 are fixed, so each new export notification replaces
        // the previous one.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);

        String content = "Saved in : " + filePath;
        Notification.Builder builder = new Notification.Builder(this)
                .setContentText(content)
                .setContentTitle("Logs")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true);

        // BigTextStyle shows the full path when expanded, since it may be too long for one line.
        Notification n = new Notification.BigTextStyle(builder)
                .bigText(content).build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(0, n);

    }// sendNotification

    /**
     * Strips the last path segment and recurses until it reaches a folder that exists, then stores
     * that folder in newDownloadPath. Example: for /a/b/c with only /a present, it tries /a/b,
     * then /a, and sets newDownloadPath to /a.
     */
    private void checkAvailableFolder(String pathSummary) {
        // find last slash character index in path string
        int index = pathSummary.lastIndexOf("/");

        // get new path
        String newPath = pathSummary.substring(0, index);

        // check chosen path exist or not
        File file = new File(newPath);
        if (file.exists())
            newDownloadPath = newPath;
        else
            checkAvailableFolder(newPath);

    }// checkAvailableFolder

}// BackUpLogsService
