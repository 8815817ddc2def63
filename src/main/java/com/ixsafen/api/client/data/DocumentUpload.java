/*
 * Holds the metadata Gson fills in from an uploaded document's JSON: file details, creation time,
 * document type, side and any validation warnings. The getters only read these fields back, and
 * there are no setters.
 */
package com.ixsafen.api.client.data;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class DocumentUpload {

    private String id;

    @SerializedName("created_at")
    private Date createdAt;

    private String href;

    @SerializedName("file_name")
    private String fileName;

    @SerializedName("file_type")
    private String fileType;

    /**
     * As an int, this stays 0 when file_size is missing from the JSON.
     */
    @SerializedName("file_size")
    private int fileSize;

    private DocType type;

    /**
     * Kept as a plain String rather than DocSide, so whatever side text the JSON carries is stored
     * unchanged.
     */
    private String side;

    @SerializedName("sdk_warnings")
    private DocumentValidationWarningsBundle warningsBundle;

    public String getId() {
        return id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getHref() {
        return href;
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

    public DocType getType() {
        return type;
    }

    public String getSide() {
        return side;
    }

    public DocumentValidationWarningsBundle getWarningsBundle() {
        return warningsBundle;
    }
}
