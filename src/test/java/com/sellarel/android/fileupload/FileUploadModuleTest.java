/*
 * Tests FileUploadModule through a real React host: listing the files the activity was opened or
 * shared with, writing test files, uploading files to a local UploadServer, and queuing downloads.
 * Upload results reach JS as UPLOAD_DONE emits carrying a JSON container of jobs, and end in a
 * summary notification. The checks look at the files and request count the server got, at those
 * emits and at that notification.
 */
package com.sellarel.android.fileupload;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sellarel.android.JsPromise;
import com.sellarel.android.MainActivity;
import com.sellarel.android.host.ReactHost;
import com.sellarel.android.host.UploadServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileUploadModuleTest {
    private static final String TOKEN = "secret-token";
    /**
     * Also the base of the summary notification id, which summary reads at UPLOAD_ID + 1, that is
     * 8.
     */
    private static final int UPLOAD_ID = 7;

    private ReactHost host;
    private FileUploadModule module;
    private UploadServer server;

    @Before
    public void setUp() throws Exception {
        host = new ReactHost();
        module = host.module("FileUpload");
        // Built with TOKEN; the wrong-token test shows that any other token is refused.
        server = new UploadServer(TOKEN);
    }

    @After
    public void tearDown() {
        // Closed after each test, so every test uses its own server.
        server.close();
    }

    /**
     * Writes the content as UTF-8 into the app's files directory and returns a file Uri, so its
     * byte length is the size the module reports.
     */
    private Uri file(String name, String content) throws Exception {
        File file = new File(host.application.getFilesDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(file);
    }

    private ReadableArray openedFiles() {
        JsPromise result = new JsPromise();
        module.getFileNamesAndUrisOfExternallyOpenedFiles(result.promise);
        return (ReadableArray) result.value;
    }

    /**
     * Builds the upload arguments the module expects: one job per Uri, with the Uri string, its
     * last path segment as file name and its index as temporary job id, plus fixed project, user
     * and server values.
     */
    private void upload(String token, Uri... uris) throws Exception {
        List<Object> urisAndNames = new ArrayList<>();
        for (int i = 0; i < uris.length; i++) {
            Map<String, Object> job = new HashMap<>();
            job.put("uri", uris[i].toString());
            job.put("fileName", uris[i].getLastPathSegment());
            job.put("temporaryJobId", i);
            urisAndNames.add(job);
        }
        Map<String, Object> args = new HashMap<>();
        args.put("urisAndNames", urisAndNames);
        args.put("endpointUrl", "api/v1/projects/p1/jobs");
        args.put("token", token);
        args.put("preTranslate", false);
        args.put("projectUid", "p1");
        args.put("uploadId", UPLOAD_ID);
        args.put("userId", "u1");
        args.put("jsonParams", "{\"targetLangs\":[\"cs\"]}");
        args.put("cloudUrl", server.url());
        module.upload(Arguments.makeNativeMap(args));
        // The tests read the server and the JS calls only after this returns.
        host.runEnqueuedWork();
    }

    /** The jobs of each UPLOAD_DONE event that reached JS. */
    private List<JsonArray> uploadDoneEvents() {
        List<JsonArray> events = new ArrayList<>();
        for (ReactHost.JsCall call : host.jsCalls("emit")) {
            // Every emit must be UPLOAD_DONE; any other event fails the test here.
            assertEquals("UPLOAD_DONE", call.args.get(0));
            String container = ((ReadableMap) call.args.get(1)).getString("uploadContainer");
            // uploadContainer arrives as a JSON string; only its jobContainers array is kept.
            events.add(JsonParser.parseString(container).getAsJsonObject().getAsJsonArray("jobContainers"));
        }
        return events;
    }

    private static JsonObject job(JsonArray jobs, int index) {
        return jobs.get(index).getAsJsonObject();
    }

    private Notification summary() {
        // The summary notification is looked up under the upload id plus one.
        return shadowOf(host.application.getSystemService(NotificationManager.class)).getNotification(UPLOAD_ID + 1);
    }

    @Test
    public void filesOpenedOrSharedWithTheActivityAreListedWithNameUriAndSize() throws Exception {
        // Before any activity starts there is nothing to list.
        assertEquals(0, openedFiles().size());

        Uri opened = file("opened.txt", "abc");
        MainActivity activity = host.startActivity(new Intent(Intent.ACTION_VIEW, opened));
        ReadableMap info = openedFiles().getMap(0);
        assertEquals("opened.txt", info.getString("filename"));
        assertEquals(opened.toString(), info.getString("uri"));
        // Size is the byte count, three for abc, sent as a JS number.
        assertEquals(3.0, info.getDouble("size"), 0);

        Intent shared = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ClipData clip = ClipData.newRawUri("files", file("one.txt", "1"));
        clip.addItem(new ClipData.Item("plain text"));
        clip.addItem(new ClipData.Item(file("two.txt", "22")));
        shared.setClipData(clip);
        // Goes through MainActivity.onNewIntent, whose setIntent makes the module see the shared
        // files instead of the opened one.
        getInstrumentation().callActivityOnNewIntent(activity, shared);
        ReadableArray files = openedFiles();
        // Of three clip items the text-only one is skipped, leaving one.txt and two.txt in clip
        // order.
        assertEquals(2, files.size());
        assertEquals("two.txt", files.getMap(1).getString("filename"));

        activity.setIntent(new Intent(Intent.ACTION_EDIT, opened));
        // An edit intent lists nothing, even though it carries a file.
        assertEquals(0, openedFiles().size());
    }

    @Test
    public void consumeExternalJobUploadRequestTakesTheFilesOffTheIntent() throws Exception {
        host.startActivity(new Intent(Intent.ACTION_VIEW, file("opened.txt", "abc")));
        module.consumeExternalJobUploadRequest();
        // After consuming, the same activity lists no files.
        assertEquals(0, openedFiles().size());
    }

    @Test
    public void createFileForE2eTestWritesTheFileAndResolvesItsInfo() throws Exception {
        JsPromise result = new JsPromise();
        module.createFileForE2eTest("e2e.txt", "text/plain", "hello", result.promise);

        ReadableMap info = (ReadableMap) result.value;
        assertEquals("e2e.txt", info.getString("filename"));
        // Size 5 is the byte length of hello.
        assertEquals(5.0, info.getDouble("size"), 0);
        assertEquals("hello", new String(Files.readAllBytes(new File(host.application.getFilesDir(), "e2e.txt").toPath())));
    }

    @Test
    public void uploadSendsEachFileReportsEachResultAndEndsWithASummaryThatOpensTheApp() throws Exception {
        // Three files with distinct contents, one of them with an sdlxliff extension.
        upload(TOKEN, file("a.txt", "first"), file("b.txt", "second file"), file("c.sdlxliff", "<xliff/>"));

        assertEquals("first", new String(server.files.get("a.txt"), StandardCharsets.UTF_8));
        assertEquals("second file", new String(server.files.get("b.txt"), StandardCharsets.UTF_8));
        assertEquals("<xliff/>", new String(server.files.get("c.sdlxliff"), StandardCharsets.UTF_8));
        List<JsonArray> events = uploadDoneEvents();
        // One UPLOAD_DONE per file; each carries the whole job list, so the third holds the result
        // of every job.
        assertEquals(3, events.size());
        JsonArray jobs = events.get(2);
        assertEquals(201, job(jobs, 0).get("responseCode").getAsInt());
        // The second job's responseMessage is the server's JSON reply; its size 11 is the byte
        // count of second file.
        assertEquals(11, JsonParser.parseString(job(jobs, 1).get("responseMessage").getAsString())
                .getAsJsonObject().get("size").getAsInt());

        Notification summary = summary();
        assertEquals("File upload finished", summary.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(summary.contentIntent).getSavedIntent();
        assertEquals("p1", open.getStringExtra(JobService.EXTENDED_DATA_PROJECT_ID));
        // Tapping the summary must lead back into the app with the project id p1.
        assertNotNull(host.startActivity(open));
    }

    @Test
    public void aFileSharedAsContentIsUploadedFromACopyThatIsThenDeleted() throws Exception {
        Uri shared = Uri.parse("content://docs/d.txt");
        shadowOf(host.application.getContentResolver()).registerInputStream(shared,
                new ByteArrayInputStream("shared".getBytes(StandardCharsets.UTF_8)));
        List<String> filesBefore = List.of(host.application.getFilesDir().list());
        upload(TOKEN, shared);

        assertEquals("shared", new String(server.files.get("d.txt"), StandardCharsets.UTF_8));
        // The files directory lists the same names as before, so the copy made for the upload was
        // removed.
        assertEquals(filesBefore, List.of(host.application.getFilesDir().list()));
    }

    @Test
    public void anEmptyFileListUploadsNothing() throws Exception {
        upload(TOKEN);
        assertEquals(0, server.requests.get());
        // No job means no request, no UPLOAD_DONE and no other JS call.
        assertTrue(host.jsCalls.isEmpty());
    }

    @Test
    public void aRefusedTokenIsRetriedThenReportedWithTheServersMessage() throws Exception {
        upload("wrong-token", file("a.txt", "first"));

        // Four requests: a first try and three repeats before the job is given up.
        assertEquals(4, server.requests.get());
        JsonObject job = job(uploadDoneEvents().get(0), 0);
        assertEquals(FileUploadModule.JOB_UPLOAD_FAILED_AFTER_REPEATING, job.get("responseCode").getAsInt());
        // The reported message keeps the server's refusal text.
        assertTrue(job.get("responseMessage").getAsString().contains("Invalid API token"));
        assertEquals("File upload failed: 1 errors", summary().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void anUnreadableFileFailsAloneAndTheSummaryListsBothOutcomes() throws Exception {
        // A file Uri with nothing written behind it, so reading it fails.
        Uri missing = Uri.fromFile(new File(host.application.getFilesDir(), "missing.txt"));
        upload(TOKEN, missing, file("b.txt", "second"));

        // The second event holds both jobs: the missing file fails alone while the next one still
        // uploads.
        JsonArray jobs = uploadDoneEvents().get(1);
        assertEquals(FileUploadModule.JOB_DOWNLOAD_OR_UPLOAD_FAILED, job(jobs, 0).get("responseCode").getAsInt());
        assertEquals(201, job(jobs, 1).get("responseCode").getAsInt());
        Notification summary = summary();
        assertEquals("File upload failed: 1 errors", summary.extras.getString(Notification.EXTRA_TITLE));
        String details = summary.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        // The expanded text lists the uploaded and the failed files in two bulleted sections.
        assertTrue(details, details.matches("(?s)Uploaded files:\n• b\\.txt\n\nFiles that failed to upload:\n• missing\\.txt"));
    }

    @Test
    public void resultsAreDroppedWhileTheAppIsPaused() throws Exception {
        // With the host paused the upload still happens, but no result is emitted to JS.
        host.context.onHostPause();
        upload(TOKEN, file("a.txt", "first"));

        assertTrue(server.files.containsKey("a.txt"));
        assertTrue(host.jsCalls("emit").isEmpty());
    }

    @Test
    public void downloadQueuesOneRequestPerUrlWithItsNameTokenAndAppVersion() {
        Map<String, Object> args = new HashMap<>();
        args.put("token", TOKEN);
        args.put("urls", List.of(server.url() + "files/1", server.url() + "files/2"));
        args.put("fileNames", List.of("one.docx", "two.txt"));
        JsPromise result = new JsPromise();
        module.download(Arguments.makeNativeMap(args), result.promise);

        // The promise resolves with the requests queued in DownloadManager.
        assertTrue(result.resolved);
        ShadowDownloadManager downloads = shadowOf(host.application.getSystemService(DownloadManager.class));
        // One request per URL, in the order given.
        assertEquals(2, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest second = shadowOf(downloads.getRequest(1));
        assertEquals("two.txt", second.getTitle());
        assertEquals(Uri.parse(server.url() + "files/2"), second.getUri());
        // The token goes in an ApiToken authorization header, and 1.0.0 is sent as User-Agent.
        assertTrue(second.getRequestHeaders().contains(Pair.create("Authorization", "ApiToken " + TOKEN)));
        assertTrue(second.getRequestHeaders().contains(Pair.create("User-Agent", "1.0.0")));
        // The file is saved under its given name.
        assertTrue(second.getDestination().toString().endsWith("/two.txt"));
    }

    @Test
    public void downloadRejectsMissingUrlsAndNamesOfAnotherLength() {
        Map<String, Object> noUrls = new HashMap<>();
        noUrls.put("token", TOKEN);
        noUrls.put("fileNames", List.of("one.txt"));
        Map<String, Object> fewerNames = new HashMap<>(noUrls);
        fewerNames.put("urls", List.of("https://files/1", "https://files/2"));

        for (Map<String, Object> args : List.of(noUrls, fewerNames)) {
            JsPromise result = new JsPromise();
            module.download(Arguments.makeNativeMap(args), result.promise);
            // No urls, or two urls with one name, are both rejected with INVALID_ARGUMENTS.
            assertEquals("INVALID_ARGUMENTS", result.error.getString("code"));
        }
        Map<String, Object> ftp = new HashMap<>(noUrls);
        ftp.put("urls", List.of("ftp://files/1"));
        JsPromise result = new JsPromise();
        module.download(Arguments.makeNativeMap(ftp), result.promise);
        // An ftp URL is rejected too, with the code FileUploadModule rather than
        // INVALID_ARGUMENTS.
        assertEquals("FileUploadModule", result.error.getString("code"));
        // None of the three calls queued a download.
        assertEquals(0, shadowOf(host.application.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void constantsGiveTheEnvironmentAndTheFailureCodes() {
        Map<String, Object> constants = module.getConstants();
        // ENVIRONMENT is debug in these test builds.
        assertEquals("debug", constants.get("ENVIRONMENT"));
        assertEquals(-11, constants.get("JOB_UPLOAD_FAILED_AFTER_REPEATING"));
        assertEquals(-12, constants.get("JOB_DOWNLOAD_OR_UPLOAD_FAILED"));
    }
}
