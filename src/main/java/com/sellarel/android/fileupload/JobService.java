/*
 * Runs queued background uploads: each work intent carries a parcelled UploadContainer whose files
 * are sent one at a time to its upload URL. For each file, onHandleWork uses the file at the uri's
 * path if one exists there, or else copies the content into app storage. It then posts the file
 * with up to four attempts, records the result code and message on the container and broadcasts
 * the whole container inside the app. A single NotificationCompat.Builder is shared between two
 * notifications. The ongoing foreground notification is built from it first; after the last file
 * the same builder produces the summary notification, and the service then leaves the foreground.
 */
package com.sellarel.android.fileupload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Spanned;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.sellarel.android.MainActivity;
import com.sellarel.android.R;
import com.sellarel.android.fileupload.utils.IJobRequestService;
import com.sellarel.android.fileupload.utils.ServiceGenerator;
import com.sellarel.android.utils.EventLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class JobService extends JobIntentService {
    /**
     * Every enqueued intent uses this one job ID; JobIntentService expects the same ID each time
     * work is enqueued for this class.
     */
    static final int JOB_ID = 123456;
    public static final String JOB_SERVICE_UPLOAD_ACTION = "com.sellarel.android.JOB_SERVICE_UPLOAD_ACTION";
    public static final String JOB_SERVICE_NOTIFICATION_ACTION = "com.sellarel.android.JOB_SERVICE_NOTIFICATION_ACTION";
    public static final String UPLOAD_DONE_BROADCAST_ACTION = "com.sellarel.android.UPLOAD_DONE";
    public static final String EXTENDED_DATA_UC = "com.sellarel.android.UC";
    public static final String EXTENDED_DATA_PROJECT_ID = "projectUid";
    public static final String EXTENDED_DATA_USER_UID = "userUid";
    public static final String JOB_SERVICE = "JobService";
    private static final String MY_UPLOADED_JOBS_CHANNEL_ID = "my_uploaded_jobs";

    /**
     * Counts attempts per file, not retries after a first try: the loop in uploadFileWithAsyncApi
     * makes at most four calls.
     */
    public final int CALL_RETRY_COUNT = 4;

    /**
     * Shared by createLocalNotification and issueFinalNotification, so settings made for the
     * ongoing notification and not set again, such as the minimum priority, carry into the
     * summary.
     */
    private NotificationCompat.Builder mBuilder;

    public JobService() {
        super();
        this.mBuilder = new NotificationCompat.Builder(this, MY_UPLOADED_JOBS_CHANNEL_ID);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // this needs to be done on app start > here, or elsewhere
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // The channel has to exist before startForeground posts a notification on it from
            // onHandleWork, and onCreate runs before any work is handled.
            createMyUploadedJobsNotificationChannel();
        }
    }

    static void enqueueWork(Context context, Intent work) {
        // Callers hand in intents with JOB_SERVICE_UPLOAD_ACTION and an "uploadContainer" extra;
        // onHandleWork drops intents with any other action.
        enqueueWork(context, JobService.class, JOB_ID, work);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // restart after being killed, without redelivering the intent
        return START_STICKY;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if(!JOB_SERVICE_UPLOAD_ACTION.equals(intent.getAction())) return; // if intent has different action, it is not intent for uploading.

        // get object describing upload
        final UploadContainer uploadContainer = intent.getParcelableExtra("uploadContainer");

        ArrayList<JobContainer> jobContainers = uploadContainer.getJobContainers();
        // An empty job list ends the work before any notification is posted, so the service never
        // enters the foreground for it.
        if (jobContainers.isEmpty()) {
            Log.e(JOB_SERVICE, "there are zero jobContainers to upload. Congratulations, this should not be possible");
            return;
        }

        // Enters the foreground under the upload ID before the first file, so the service runs as
        // a foreground service while files are sent.
        createLocalNotification(uploadContainer, getString(R.string.uploading_to_sellarel), null);

        // files are uploaded one after another
        for (JobContainer jc:
                jobContainers) {
            Uri uri = jc.uri;
                File file = null;
                // A failure while copying, or an exception the upload itself doesn't catch, marks
                // only this file with JOB_DOWNLOAD_OR_UPLOAD_FAILED, and the loop goes on with the
                // next file.
                try {
                    file = downloadFileFromURI(uri);

                    uploadFileWithAsyncApi(uploadContainer, uri, file);

                } catch (Exception e) {
                    EventLogger.e(JOB_SERVICE, e);

                    flagJobUploadAsFinished(uploadContainer, uri, FileUploadModule.JOB_DOWNLOAD_OR_UPLOAD_FAILED, e.getMessage());
                } finally {
                    // Deletes a copy made of the content behind the uri. A local file stays.
                    if (file != null && !file.equals(new File(uri.getPath()))) file.delete();
                }
        }

        // all the files in this uploadContainer are done
        issueFinalNotification(this,uploadContainer);
    }

    /**
     * Returns the file at the uri's path when one exists; otherwise reads the uri through the
     * ContentResolver and writes a copy named by a random UUID into the app's files directory.
     * onHandleWork deletes that copy afterwards. An IOException or SecurityException from the
     * resolver propagates to onHandleWork.
     */
    private File downloadFileFromURI(Uri uri) throws IOException, SecurityException {
        File file = new File(uri.getPath());
        if (!file.exists()) {
            Log.d(JOB_SERVICE, "downloading remote file. this will create its copy on device");
            // Create file
            UUID randomUUID = UUID.randomUUID();
            file = new File(getFilesDir(), randomUUID.toString());
            try (InputStream inputStream = getApplicationContext()
                    .getContentResolver().openInputStream(uri)) {

                // openInputStream can return null instead of throwing; that case becomes an
                // IOException, so the job is flagged as failed.
                if (inputStream == null)
                    throw new IOException("unable to open InputStream when downloading");

                try (OutputStream outputStream = new FileOutputStream(file)) {
                    // Copies in 32 KiB chunks until read returns -1 at end of stream; only the
                    // bytes read are written, so a short last chunk isn't padded.
                    byte[] buffer = new byte[32768];
                    int read;
                    while((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                }
            }

        } else {
            Log.d(JOB_SERVICE, "using local file");
        }
        return file;
    }

    /**
     * Sends one file and records its outcome on the container. The request body is made once and
     * reused, but a new Call is built for every attempt, because a Retrofit Call can be executed
     * only once. A 2xx response records its code and body text and ends the loop. A non-2xx
     * response or an IOException leads to the next attempt. After four attempts without success,
     * the last response seen goes to handleErrorOfUnsuccessfulRepeatedUpload.
     */
    private void uploadFileWithAsyncApi(final UploadContainer uploadContainer, Uri uri, File file) throws IOException {

        IJobRequestService userService = ServiceGenerator.createService(IJobRequestService.class);

        String filename = uploadContainer.getJobFilename(uri);

        // A type that can't be told stays null; the request's Content-Type header is sent anyway.
        String mime = hopefullyGetMime(this, uri);
        RequestBody requestFile = RequestBody.create(
                mime == null ? null : MediaType.parse(mime),
                file);
        Log.d(JOB_SERVICE, "added " + filename + " to upload");

        // Not reset per attempt: if attempt three gets a 500 and attempt four throws an
        // IOException, the 500 response is what the error handling sees afterwards.
        Response<ResponseBody> response = null;
        for (int i = 0; i < CALL_RETRY_COUNT; i++) {
            // The filename is percent-encoded as UTF-8 for the header value, e.g. "ž.txt" becomes
            // "%C5%BE.txt"; a fresh random UUID string is made for each attempt, so retries don't
            // share one.
            Call<ResponseBody> call = userService.upload(
                    uploadContainer.getUploadUrl(),
                    requestFile,
                    "sellarel-mobile-" + FileUploadModule.getAppVersion(this),
                    "ApiToken " + uploadContainer.getToken(),
                    uploadContainer.getJsonParams(),
                    "filename*=UTF-8''" + URLEncoder.encode(filename, "UTF-8"),
                    UUID.randomUUID().toString()
            );

            try {
                response = call.execute();

                // Only a successful response flags the job and breaks the loop; a non-2xx response
                // falls through to another attempt.
                if (response.isSuccessful()) {
                    // read success response
                    flagJobUploadAsFinished(uploadContainer, uri, response.code(), response.body().string());
                    break;
                }
            } catch (IOException e) {
                EventLogger.e(JOB_SERVICE, e);

                Log.e(JOB_SERVICE, "error while uploading: " + e.getMessage());
            }
        }

        // A success has already flagged the job inside the loop, so only failures are handled
        // here.
        if (response == null || !response.isSuccessful()) {
            handleErrorOfUnsuccessfulRepeatedUpload(response, uploadContainer,uri);
        }
    }

    /**
     * Flags the job with JOB_UPLOAD_FAILED_AFTER_REPEATING in both cases: with the error body text
     * of the last non-2xx response, or with "unknown error" when every attempt threw before any
     * response came back. Reading the error body can throw an IOException, which onHandleWork
     * catches and records as JOB_DOWNLOAD_OR_UPLOAD_FAILED instead.
     */
    private void handleErrorOfUnsuccessfulRepeatedUpload(Response<ResponseBody> response, UploadContainer uploadContainer,Uri uri) throws IOException {

        // server connected error
        if (response != null && !response.isSuccessful()) {

            // there is PROBABLY detailed error message > lets display it to humans, who knows what to do with it
            String errorMessage = response.errorBody().string();
            flagJobUploadAsFinished(uploadContainer, uri, FileUploadModule.JOB_UPLOAD_FAILED_AFTER_REPEATING, errorMessage);

            EventLogger.e("uploading file err 1: " + errorMessage);
            Log.e(JOB_SERVICE, "uploading file err 1 : " + errorMessage);

        // no response was received at all > show unknown error
        } else if (response == null) {
            flagJobUploadAsFinished(uploadContainer, uri, FileUploadModule.JOB_UPLOAD_FAILED_AFTER_REPEATING, "unknown error");

            EventLogger.e(JOB_SERVICE, "uploading file err 3: response was null");
            Log.e(JOB_SERVICE, "uploading file err 3: response was null");
        }
    }

    /**
     * Each finished file is recorded and broadcast at once, so listeners get an update per file
     * rather than one at the end.
     */
    private void flagJobUploadAsFinished(UploadContainer uploadContainer, Uri uri, int responseCode, String responseMessage) {
        uploadContainer.setJobUploadAsFinished(uri, responseCode, responseMessage);
        sendUploadDoneBroadcast(uploadContainer);
    }

    /**
     * The entire container, with every job's result so far, goes into the extra, so a receiver
     * sees the cumulative state, not just the file that just finished.
     */
    private void sendUploadDoneBroadcast(UploadContainer uploadContainer) {
        Log.d(JOB_SERVICE, "sending intent to inform about upload done");
        // the container holds the API token, so the broadcast stays inside this app
        Intent sendUiIntent = new Intent(UPLOAD_DONE_BROADCAST_ACTION)
                .setPackage(getPackageName())
                .putExtra(EXTENDED_DATA_UC, uploadContainer);

        getApplicationContext().sendBroadcast(sendUiIntent);
    }

    /**
     * Builds the summary from the container's error count. Zero errors picks the finished text and
     * done icon; otherwise it uses the failed text with the count and the error icon. Tapping the
     * summary opens MainActivity with this upload's project and user IDs.
     */
    private void issueFinalNotification(Context context, UploadContainer uploadContainer) {

        // The last task remaining is updating the notification.
        // It needs intent to open the app, title, icon and message.
        Log.d(JOB_SERVICE, "updating the notification since the uploadContainer is done");
        // The uploadId as request code gives each summary notification its own PendingIntent, so
        // each opens the project and user that it reports.
        int requestId = uploadContainer.getUploadId();
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(JobService.JOB_SERVICE_NOTIFICATION_ACTION);
        intent.putExtra(JobService.EXTENDED_DATA_PROJECT_ID, uploadContainer.getProjectUid());
        intent.putExtra(JobService.EXTENDED_DATA_USER_UID, uploadContainer.getUserId());
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a repeated upload ID gets the newest project and user.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int totalErrorCount = uploadContainer.getTotalErrorCount();
        boolean allSuccess = totalErrorCount == 0;

        String uploadResultMessage = allSuccess
                ? context.getString(R.string.file_upload_finished)
                : context.getString(R.string.file_upload_failed, totalErrorCount);

        String shortNotificationExpandMessage = context.getString(R.string.expand_notification);
        Spanned htmlFormattedMessage = uploadContainer.createDetailedHtmlMessageWithUploadResultsForNotification(getResources());

        int icon = allSuccess ? android.R.drawable.stat_sys_upload_done : android.R.drawable.stat_notify_error;

        // setProgress(0,0,false) removes the indeterminate bar left in the builder by the ongoing
        // notification, and setOngoing(false) with auto-cancel lets the user dismiss the summary.
        Notification notification = mBuilder
                .setSmallIcon(icon)
                .setContentTitle(uploadResultMessage)
                .setProgress(0,0,false)
                .setLocalOnly(true) // keep the notification off wearables
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentText(shortNotificationExpandMessage)
                .setChannelId(MY_UPLOADED_JOBS_CHANNEL_ID) // important part, when app used on new devices
                .setStyle(new NotificationCompat.BigTextStyle().bigText(htmlFormattedMessage))
                .build();

        int notificationId = uploadContainer.getUploadId();
        int FINAL_NOTIFICATION_ID_OFFSET = 1; // so it will not override the "uploading..." notification

        // Issue the notification under its own ID next to the "uploading..." one.
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With upload ID 7, the ongoing notification has ID 7 and this summary has ID 8.
        notificationManager.notify(notificationId + FINAL_NOTIFICATION_ID_OFFSET, notification);

        // Removes the ongoing notification and leaves the foreground; the summary stays because it
        // has a different ID.
        stopForeground(true);
    }

    /**
     * Posts the ongoing upload notification with an indeterminate progress bar and promotes the
     * service to the foreground under the upload ID; issueFinalNotification later uses that ID
     * plus one.
     */
    private void createLocalNotification(UploadContainer uploadContainer, String title, String bodyText){
        Notification notification = mBuilder
                .setSmallIcon(android.R.drawable.stat_sys_upload) // so it has upload animation
                .setContentTitle(title)
                .setProgress(0,0,true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setLocalOnly(true) // keep the notification off wearables
                .setContentText(bodyText)
                .setChannelId(MY_UPLOADED_JOBS_CHANNEL_ID)
                .build();

                this.startForeground(uploadContainer.getUploadId(), notification);
    }

    // needed in order to receive notifications for API 26+
    private void createMyUploadedJobsNotificationChannel() {
        CharSequence name = getString(R.string.my_uploaded_jobs);
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Lights are off, and the lockscreen shows only the private version of this channel's
        // notifications.
        NotificationChannel mChannel = new NotificationChannel(MY_UPLOADED_JOBS_CHANNEL_ID, name, importance);
        mChannel.enableLights(false);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        // Register the channel with the system; you can't change the importance
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(mChannel);
    }

    /**
     * Resolves a MIME type from the uri. Content uris ask the ContentResolver; any other scheme
     * maps the lowercased extension taken from the uri string through MimeTypeMap. Returns null
     * when neither source knows the type, and uploadFileWithAsyncApi then builds a body without a
     * media type.
     */
    public static String hopefullyGetMime(Context context, Uri uri) {
        String mimeType;
        Log.d(JOB_SERVICE, uri.toString());
        if ("content".equals(uri.getScheme())) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                    .toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());

        }
        return mimeType;
    }
}
