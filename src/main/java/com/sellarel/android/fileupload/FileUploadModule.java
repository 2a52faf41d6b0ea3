/*
 * Handles files between JavaScript and Android: it reports the files the activity was opened with,
 * hands upload batches to JobService and queues downloads with DownloadManager. upload packs its
 * arguments into a parcelable UploadContainer of JobContainers and enqueues it as work. When
 * JobService later broadcasts UPLOAD_DONE_BROADCAST_ACTION, the receiver registered in the
 * constructor turns the returned container into JSON and emits it as an UPLOAD_DONE event. The
 * jsIsRunning flag, switched by the host lifecycle callbacks, gates that forwarding. The receiver
 * stays registered until onCatalystInstanceDestroy removes it.
 */
package com.sellarel.android.fileupload;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sellarel.android.BuildConfig;
import com.sellarel.android.R;
import com.sellarel.android.fileupload.utils.FileUtils;
import com.sellarel.android.fileupload.utils.InitialUriExtractor;
import com.sellarel.android.fileupload.utils.UriAdapter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"ConstantConditions", "unused"})
public class FileUploadModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    public static final String FILE_UPLOAD_MODULE = "FileUploadModule";
    public static final String UPLOAD_DONE_EVENT = "UPLOAD_DONE";
    // The two negative codes are exported to JavaScript through getConstants.
    // JOB_UPLOAD_IN_PROGRESS is the starting responseCode of each JobContainer built with a file.
    public static final int JOB_UPLOAD_FAILED_AFTER_REPEATING = -11;
    public static final int JOB_UPLOAD_IN_PROGRESS = 0;
    public static final int JOB_DOWNLOAD_OR_UPLOAD_FAILED = -12;
    private ReactApplicationContext context;
    private BroadcastReceiver uploadDoneReceiver;
    // Starts true. onHostPause and onHostDestroy clear it and onHostResume sets it again.
    // Upload-done broadcasts that arrive while it is false are dropped, not queued.
    private boolean jsIsRunning = true;

    public FileUploadModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
        this.context.addLifecycleEventListener(this);
        listenToUploadDoneEvent();
    }

    @Override
    public void onHostResume() {
        this.jsIsRunning = true;
    }

    @Override
    public String getName() {
        return "FileUpload";
    }

    @ReactMethod
    public void getFileNamesAndUrisOfExternallyOpenedFiles(Promise promise) {

        Activity currentActivity = getCurrentActivity();
        Intent intent = null;
        if (currentActivity != null) {
            intent = currentActivity.getIntent();
        }
        List<Uri> uris = InitialUriExtractor.getFileUris(intent);
        WritableArray writableArray = Arguments.createArray();
        if (!uris.isEmpty()) {
            for (Uri uri : uris) {
                writableArray.pushMap(FileUtils.createMapContainingFileInfo(context, uri));
            }
        }
        promise.resolve(writableArray);
    }

    @ReactMethod
    public void createFileForE2eTest(String fileName, String fileType, String content, Promise promise) {
        try {
            File file = new File(context.getFilesDir(), fileName);
            FileWriter out = new FileWriter(file);
            out.append(content);
            out.flush();
            out.close();
            promise.resolve(FileUtils.createMapContainingFileInfo(context, Uri.fromFile(file)));
        } catch (IOException e) {
            e.printStackTrace();
            promise.reject(FILE_UPLOAD_MODULE, e);
        }
    }

    @ReactMethod
    public void upload(ReadableMap args) {
        ReadableArray filesAndUrisArray = args.getArray("urisAndNames");
        if (filesAndUrisArray.size() == 0) {
            Log.e(FILE_UPLOAD_MODULE, "no files to upload, aborting");
            return;
        }

        String endpointUrl = args.getString("endpointUrl");
        String token = args.getString("token");
        boolean preTranslate = args.getBoolean("preTranslate");
        String projectUid = args.getString("projectUid");
        int uploadId = args.getInt("uploadId");
        String userId = args.getString("userId");
        String jsonParams = args.getString("jsonParams");
        String cloudUrl = args.getString("cloudUrl");

        // The upload address is cloudUrl with endpointUrl appended directly and no separator
        // added, so cloudUrl "A" and endpointUrl "/b" give "A/b".
        UploadContainer uploadContainer = new UploadContainer(uploadId, cloudUrl + endpointUrl, projectUid, userId, token, preTranslate, jsonParams);
        for (int i = 0; i < filesAndUrisArray.size(); i++) {
            ReadableMap map = filesAndUrisArray.getMap(i);

            String uriString = map.getString("uri");
            String fileName = map.getString("fileName");
            int temporaryId = map.getInt("temporaryJobId");
            Log.d(FILE_UPLOAD_MODULE, "adding jobContainer " + fileName);
            uploadContainer.addJobContainer(new JobContainer(fileName, Uri.parse(uriString), temporaryId));
        }
        Intent jobIntent = new Intent(context, JobService.class);
        jobIntent.setAction(JobService.JOB_SERVICE_UPLOAD_ACTION);
        jobIntent.putExtra("uploadContainer", uploadContainer);

        // The container travels in the intent as a Parcelable extra under "uploadContainer", and
        // enqueueWork queues it for JobService.
        JobService.enqueueWork(context, jobIntent);
    }

    @ReactMethod
    public void consumeExternalJobUploadRequest() {
        Activity currentActivity = getCurrentActivity();
        Intent intent = null;
        if (currentActivity != null) {
            intent = currentActivity.getIntent();
        }
        Log.d(FILE_UPLOAD_MODULE, "consumeExternalJobUploadRequest, intent null: " + (intent != null));
        if (intent != null) {
            InitialUriExtractor.removeFileUriFromIntent(intent);
            getCurrentActivity().setIntent(intent);
        }
    }

    @ReactMethod
    public void download(ReadableMap args, Promise promise) {
        String auth = args.getString("token");
        ReadableArray urisToDownload = args.getArray("urls");
        ReadableArray filenamesToUse = args.getArray("fileNames");
        if (urisToDownload == null || urisToDownload.size() == 0 || filenamesToUse == null || filenamesToUse.size() != urisToDownload.size()) {
            promise.reject("INVALID_ARGUMENTS", "Invalid arguments provided!");
            return;
        }
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        // A url that DownloadManager refuses rejects the promise. The requests before it stay
        // queued.
        try {
            for (int i = 0; i < urisToDownload.size(); i++) {
                String uriToDownload = urisToDownload.getString(i);
                String fileNameToUse = filenamesToUse.getString(i);

                Uri uri = Uri.parse(uriToDownload);
                Uri fileUri = Uri.parse(fileNameToUse);
                // The MIME type comes from the target file name, not from the server.
                String mime = JobService.hopefullyGetMime(context, fileUri);
                DownloadManager.Request request = new DownloadManager.Request(uri);

                String description = context.getString(R.string.download_in_progress);

                // Each request may use Wi-Fi or mobile data and sends the app version as
                // User-Agent and the token as "ApiToken <token>". It saves the file under its name
                // in the public Downloads directory and shows a notification that stays after
                // completion.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setTitle(fileNameToUse)
                        .addRequestHeader("User-Agent", getAppVersion(getReactApplicationContext()))
                        .addRequestHeader("Authorization", "ApiToken " + auth)
                        .setDescription(description)
                        .setMimeType(mime)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileNameToUse).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .allowScanningByMediaScanner();

                // The returned download id is only logged.
                long id = downloadManager.enqueue(request);
                Log.i(FILE_UPLOAD_MODULE, Long.toString(id));
            }
            promise.resolve(null);
        } catch (RuntimeException e) {
            promise.reject(FILE_UPLOAD_MODULE, e);
        }
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // ENVIRONMENT is the build type in lower case, so a "Release" build type gives "release".
        constants.put("ENVIRONMENT", BuildConfig.BUILD_TYPE.toLowerCase());
        constants.put("JOB_UPLOAD_FAILED_AFTER_REPEATING", JOB_UPLOAD_FAILED_AFTER_REPEATING);
        constants.put("JOB_DOWNLOAD_OR_UPLOAD_FAILED", JOB_DOWNLOAD_OR_UPLOAD_FAILED);
        return constants;
    }

    private void listenToUploadDoneEvent() {
        IntentFilter intentFilter = new IntentFilter(JobService.UPLOAD_DONE_BROADCAST_ACTION);
        // The receiver is kept in uploadDoneReceiver so that onCatalystInstanceDestroy can
        // unregister this same instance.
        getReactApplicationContext().registerReceiver(uploadDoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!jsIsRunning) {
                    Log.d(FILE_UPLOAD_MODULE, "received intent from jobService but js is in bg");
                    return;
                }
                Log.d(FILE_UPLOAD_MODULE, "received intent from jobService, will send it to js");
                // A broadcast without the EXTENDED_DATA_UC container sends nothing to JavaScript.
                UploadContainer uploadContainerParcelable = intent.getExtras().getParcelable(JobService.EXTENDED_DATA_UC);
                if (uploadContainerParcelable != null) {
                    WritableMap writableMap = Arguments.createMap();
                    // UriAdapter is registered for Uri and its subclasses, so the containers' uri
                    // fields are serialized through it. The JSON reaches JavaScript as a single
                    // string under "uploadContainer".
                    Gson gson = new GsonBuilder()
                            .registerTypeHierarchyAdapter(Uri.class, new UriAdapter())
                            .create();
                    writableMap.putString("uploadContainer", gson.toJson(uploadContainerParcelable));
                    sendEventToJS(UPLOAD_DONE_EVENT, writableMap);
                }
            }
        }, intentFilter);
    }

    private void sendEventToJS(String eventName, WritableMap writableMap) {
        ReactContext reactApplicationContext = getReactApplicationContext();
        // If there is no React context, the event is not sent.
        if (reactApplicationContext != null) {
            Log.i(FILE_UPLOAD_MODULE, "sendEventToJS: " + eventName);
            reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, writableMap);
        }
    }

    // Returns the installed version name, which download requests send as User-Agent, or "1.0.0"
    // if the package lookup fails.
    public static String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0.0";
        }
    }

    @Override
    public void onHostPause() {
        this.jsIsRunning = false;
    }

    @Override
    public void onHostDestroy() {
        this.jsIsRunning = false;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // A reloaded bridge makes a new module, so this one's receiver has to go.
        getReactApplicationContext().unregisterReceiver(uploadDoneReceiver);
    }
}
