/*
 * Holds one file's upload state, meaning its name, source uri, temporary id and the server's
 * response fields, and carries it between components as a Parcelable inside an UploadContainer.
 * writeToParcel and the Parcel constructor must write and read the fields in exactly the same
 * order, and CREATOR lets Android rebuild instances from that parcel.
 */
package com.sellarel.android.fileupload;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class JobContainer implements Parcelable {
    public String fileName;
    public Uri uri;
    public String responseMessage;
    public String asyncResponseId;
    public int responseCode;
    public int temporaryJobId;
    public String preTranslateAsyncResponseId;
    public ArrayList<Long> jobPartIds;
    public boolean preTranslateDone;

    /**
     * A new container starts with responseCode JOB_UPLOAD_IN_PROGRESS, an empty jobPartIds list
     * and preTranslateDone false.
     */
    public JobContainer(String fileName, Uri uri, int temporaryJobId) {
        this.fileName = fileName;
        this.uri = uri;
        this.temporaryJobId = temporaryJobId;
        this.responseCode = FileUploadModule.JOB_UPLOAD_IN_PROGRESS;
        this.asyncResponseId = null;
        this.responseMessage = null;
        this.preTranslateAsyncResponseId = null;
        this.jobPartIds = new ArrayList<>();
    }

    /**
     * Leaves every field at its Java default: jobPartIds is null and responseCode is 0, so
     * didFailToUpload reports true until a code is set.
     */
    public JobContainer() {
    }

    /**
     * Any code outside 200 to 299 counts as a failure, including 0 for in progress and the
     * negative failure codes. 201 is a success and 300 is not.
     */
    public boolean didFailToUpload() {
        return responseCode < 200 || responseCode >= 300;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.fileName);
        parcel.writeValue(this.uri);
        parcel.writeString(this.responseMessage);
        parcel.writeString(this.asyncResponseId);
        parcel.writeInt(this.responseCode);
        parcel.writeInt(this.temporaryJobId);
        parcel.writeString(this.preTranslateAsyncResponseId);
        parcel.writeByte((byte) (preTranslateDone ? 1 : 0));
        // A flag byte comes before the list so the reader knows whether a list follows.
        if (this.jobPartIds == null) {
            parcel.writeByte((byte) (0));
        } else {
            parcel.writeByte((byte) (1));
            parcel.writeList(this.jobPartIds);
        }
    }

    protected JobContainer(Parcel parcel) {
        this.fileName = parcel.readString();
        this.uri = (Uri) parcel.readValue(Uri.class.getClassLoader());
        this.responseMessage = parcel.readString();
        this.asyncResponseId = parcel.readString();
        this.responseCode = parcel.readInt();
        this.temporaryJobId = parcel.readInt();
        this.preTranslateAsyncResponseId = parcel.readString();
        this.preTranslateDone = parcel.readByte() != 0;
        // A list is created on both branches, so a container written with a null jobPartIds comes
        // back with an empty one.
        if (parcel.readByte() == 1) {
            this.jobPartIds = new ArrayList<>();
            parcel.readList(this.jobPartIds, Long.class.getClassLoader());
        } else {
            this.jobPartIds = new ArrayList<>();
        }
    }

    @Override
    public String toString() {
        return "JobContainer{" +
                "fileName='" + fileName + '\'' +
                ", uri=" + uri +
                ", responseMessage='" + responseMessage + '\'' +
                ", asyncResponseId='" + asyncResponseId + '\'' +
                ", responseCode=" + responseCode +
                ", temporaryJobId=" + temporaryJobId +
                ", preTranslateAsyncResponseId=" + preTranslateAsyncResponseId +
                '}';
    }

    public static final Parcelable.Creator<JobContainer> CREATOR = new Parcelable.Creator<JobContainer>() {
        @Override
        public JobContainer createFromParcel(Parcel in) {
            return new JobContainer(in);
        }

        @Override
        public JobContainer[] newArray(int size) {
            return new JobContainer[size];
        }
    };
}
