/*
 * Mirrors the live photo metadata for a live video upload, with the same JSON keys and read-only
 * getters.
 */
package com.ixsafen.api.client.data;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class LiveVideoUpload {

    private String id;
    /**
     * Gson fills this as an int, but only code inside this class can read it.
     */
    @SerializedName("applicant_id")
    private int applicant_id;
    @SerializedName("file_name")
    private String fileName;
    @SerializedName("file_type")
    private String fileType;
    @SerializedName("file_size")
    private int fileSize;
    /**
     * Gson converts created_at into a Date using whatever date format it is configured with.
     */
    @SerializedName("created_at")
    private Date createdAt;

    public String getId() {
        return id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public int getFileSize() {
        return fileSize;
    }
}
