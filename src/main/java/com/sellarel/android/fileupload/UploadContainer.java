/*
 * Holds one upload request: the target URL, token, project and user IDs, JSON parameters and an
 * ordered list of JobContainer entries, one per file. JobService reads it from the work intent and
 * looks up file names by uri. It records each file's response code and message through
 * setJobUploadAsFinished, broadcasts the container, and asks it for the error count and the HTML
 * summary text. It travels between components as a Parcelable, so writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.sellarel.android.fileupload;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import com.sellarel.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains all the necessary informations to perform a request
 * on the internet
 * <p>
 * Once instatiated, it allows adding jobContainers
 */
public class UploadContainer implements Parcelable {
    private static final String HTML_LINE_BREAK = "<br/>";
    /**
     * Jobs are matched by uri with equals and the first match wins, so with two jobs on the same
     * uri only the first gets names looked up and results stored.
     */
    private ArrayList<JobContainer> jobContainers;
    /**
     * JobService also uses this as the ID of its ongoing foreground notification.
     */
    private int uploadId;

    private String projectUid;
    private String uploadUrl;
    private String token;
    private String userId;
    private boolean preTranslate;
    private String jsonParams;

    /**
     * Leaves every field except the job list at its default: null strings, zero ID and false.
     */
    public UploadContainer() {
        this.jobContainers = new ArrayList<>();
    }

    public UploadContainer(int uploadId, String url, String projectUid, String userId, String token, boolean preTranslate, String jsonParams) {

        this.uploadId = uploadId;
        this.userId = userId;
        this.uploadUrl = url;
        this.projectUid = projectUid;
        this.token = token;
        this.preTranslate = preTranslate;
        this.jobContainers = new ArrayList<>();
        this.jsonParams = jsonParams;
    }

    public ArrayList<JobContainer> getJobContainers() {
        return jobContainers;
    }

    public String getUserId() {
        return userId;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getProjectUid() {
        return projectUid;
    }

    public int getUploadId() {
        return uploadId;
    }

    public String getToken() {
        return token;
    }

    public String getJsonParams() {
        return jsonParams;
    }

    public boolean isPreTranslate() {
        return preTranslate;
    }

    public void addJobContainer(JobContainer jobContainer) {
        jobContainers.add(jobContainer);
    }

    /**
     * Falls back to a fixed text when no job has the uri; JobService sends whatever comes back as
     * the upload file name.
     */
    public String getJobFilename(Uri uri) {
        for (JobContainer jc : jobContainers) {
            if (jc.uri.equals(uri))
                return jc.fileName;
        }
        return "unknown job name";
    }

    /**
     * Updates only the first job whose uri matches, and does nothing if none does.
     */
    public void setJobUploadAsFinished(Uri uri, Integer responseCode, String responseMessage) {
        for (JobContainer jc : jobContainers) {
            if (jc.uri.equals(uri)) {
                jc.responseCode = responseCode;
                jc.responseMessage = responseMessage;
                break;
            }
        }
    }

    /**
     * Sets the response code of the job with the given uri.
     * @param uri
     * @param responseCode
     */
    public void setJobUploadAsFinished(Uri uri, Integer responseCode) {
        // Same lookup as the overload above, but the stored message is left untouched.
        for (JobContainer jc : jobContainers) {
            if (jc.uri.equals(uri)) {
                jc.responseCode = responseCode;
                break;
            }
        }
    }

    /**
     * True when no job still holds JOB_UPLOAD_IN_PROGRESS; an empty list gives true.
     */
    public boolean areAllUploadsFinished() {
        for (JobContainer jc : jobContainers) {
            if(jc.responseCode == FileUploadModule.JOB_UPLOAD_IN_PROGRESS) return false;
        }
        return true;
    }

    /**
     * Whether a job failed is decided by its own didFailToUpload.
     */
    public int getTotalErrorCount() {
        int errorCount = 0;
        for (JobContainer jc : jobContainers) {
            if(jc.didFailToUpload()) errorCount++;
        }
        return errorCount;
    }

    /**
     *
     * @param contentResources <code>getResources()</code> from any activity or other component with context
     * @return formatted names of files put in "bullet html list". One line for one file name.
     */
    public Spanned createDetailedHtmlMessageWithUploadResultsForNotification(Resources contentResources) {
        StringBuilder sb = new StringBuilder();

        int totalErrorCount = getTotalErrorCount();
        // at least one to display
        boolean success = totalErrorCount < jobContainers.size();
        boolean someFails = totalErrorCount > 0;

        if(success){
            // header
            appendBold(sb, contentResources.getString(R.string.successfully_uploaded_files));
            sb.append(HTML_LINE_BREAK);

            sb.append(convertFileNamesToMultilineHtmlListString(getContainersThatSucceededToUpload()));
        }

        if(someFails){
            if(success){
                sb.append(HTML_LINE_BREAK);
                sb.append(HTML_LINE_BREAK);
            }
            appendBold(sb, contentResources.getString(R.string.files_that_failed_to_upload));
            sb.append(HTML_LINE_BREAK);

            sb.append(convertFileNamesToMultilineHtmlListString(getContainersThatFailedToUpload()));
        }

        return Html.fromHtml(sb.toString());
    }

    /**
     * The text is inserted as-is, unlike file names, which are escaped before they are added.
     */
    private StringBuilder appendBold(StringBuilder sb, String string) {
        sb.append("<b>");
            sb.append(string);
            sb.append("</b>");
        return sb;
    }

    private List<JobContainer> getContainersThatFailedToUpload() {
        List<JobContainer> failsContainers = new ArrayList<>();
        for (JobContainer jc : jobContainers) {
            if(jc.didFailToUpload())
                failsContainers.add(jc);
        }
        return failsContainers;
    }

    /**
     * Together with the failed filter, this splits the jobs by didFailToUpload, so every job lands
     * in exactly one list and keeps its order.
     */
    private List<JobContainer> getContainersThatSucceededToUpload() {
        List<JobContainer> successContainers = new ArrayList<>();
        for (JobContainer jc : jobContainers) {
            if(!jc.didFailToUpload())
                successContainers.add(jc);
        }
        return successContainers;
    }

    /**
     * @param containers
     * @return Multi-line string "bullet html list".
     * One row per one file.
     * Using bullet character, single white space and the file name
     * On the end of every row, except for the last row,
     * htlm line-break is inserted.
     */
    private CharSequence convertFileNamesToMultilineHtmlListString(List<JobContainer> containers) {
        // For two files a and b the result is "• a<br/>• b"; a null file name appends the text
        // "null".
        StringBuilder builderSpare = new StringBuilder();
        for (int i = 0; i < containers.size(); i++) {
            JobContainer container = containers.get(i);

            builderSpare.append("\u2022 ");
            // file names are escaped so they show up as plain text
            builderSpare.append(container.fileName != null ? Html.escapeHtml(container.fileName) : null);

            if(i < containers.size()-1){
                builderSpare.append(HTML_LINE_BREAK);
            }
        }

        return builderSpare.toString();
    }

    /**
     * Reads in the exact order writeToParcel writes: ID, four strings, the flag byte, the
     * list-present byte and the list, then jsonParams. The job list is never null afterwards, even
     * when the writer had none.
     */
    protected UploadContainer(Parcel in) {
        uploadId = in.readInt();
        projectUid = in.readString();
        uploadUrl = in.readString();
        token = in.readString();
        userId = in.readString();
        preTranslate = in.readByte() != 0;
        if (in.readByte() == 0x01) {
            jobContainers = new ArrayList<>();
            in.readList(jobContainers, JobContainer.class.getClassLoader());
        } else {
            jobContainers = new ArrayList<>();
        }
        jsonParams = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uploadId);
        dest.writeString(projectUid);
        dest.writeString(uploadUrl);
        dest.writeString(token);
        dest.writeString(userId);
        dest.writeByte((byte) (preTranslate ? 0x01 : 0x00));
        // A marker byte records whether a list follows, so a null list comes back as an empty one.
        if (jobContainers == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(jobContainers);
        }
        dest.writeString(jsonParams);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<UploadContainer> CREATOR = new Parcelable.Creator<UploadContainer>() {
        @Override
        public UploadContainer createFromParcel(Parcel in) {
            return new UploadContainer(in);
        }

        @Override
        public UploadContainer[] newArray(int size) {
            return new UploadContainer[size];
        }
    };

    @Override
    public String toString() {
        return "UploadContainer{" +
                "uploadId=" + uploadId +
                ", projectUid=" + projectUid +
                ", uploadUrl='" + uploadUrl + '\'' +
                ", token='" + token + '\'' +
                ", userId=" + userId +
                ", preTranslate=" + preTranslate +
                ", jobContainers=" + jobContainers +
                '}';
    }
}
