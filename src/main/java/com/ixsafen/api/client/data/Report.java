/*
 * Describes a requested check as a report type plus a variant, and uses STANDARD when only a type
 * is given. In both nested enums, each constant has a SerializedName string that Gson uses for
 * JSON and that toString also returns, so the two spellings always match. The report's own
 * toString joins them as type;variant, for example identity;standard.
 */
package com.ixsafen.api.client.data;

import com.google.gson.annotations.SerializedName;

/**
 * Represents a report
 */
public class Report {

    /**
     * Type of the report
     */
    public enum Type {
        @SerializedName("identity")
        IDENTITY("identity"),

        @SerializedName("document")
        DOCUMENT("document"),

        @SerializedName("facial_similarity")
        FACIAL_SIMILARITY("facial_similarity"),

        @SerializedName("watchlist")
        WATCHLIST("watchlist"),

        @SerializedName("education")
        EDUCATION("education"),

        @SerializedName("negative_media")
        NEGATIVE_MEDIA("negative_media"),

        @SerializedName("credit")
        CREDIT("credit"),

        /**
         * The JSON and string form is criminal_history, though the constant is CRIMINAL_RECORD.
         */
        @SerializedName("criminal_history")
        CRIMINAL_RECORD("criminal_history"),

        @SerializedName("directorship")
        DIRECTORSHIP("directorship"),

        @SerializedName("employment_history")
        EMPLOYMENT_HISTORY("employment_history"),

        @SerializedName("right_to_work")
        RIGHT_TO_WORK("right_to_work"),

        @SerializedName("ssn_trace")
        SSN_TRACE("ssn_trace"),

        @SerializedName("sex_offender")
        SEX_OFFENDER("sex_offender"),

        @SerializedName("national_criminal")
        NATIONAL_CRIMINAL("national_criminal"),

        @SerializedName("county_criminal")
        COUNTY_CRIMINAL("county_criminal"),

        @SerializedName("street_level")
        STREET_LEVEL("street_level"),

        @SerializedName("address")
        ADDRESS("address"),

        @SerializedName("date_of_birth")
        DATE_OF_BIRTH("date_of_birth"),

        @SerializedName("driving_record")
        DRIVING_RECORD("driving_record"),

        @SerializedName("eviction")
        EVICTION("eviction"),

        @SerializedName("drug_test")
        DRUG_TEST("drug_test");

        /**
         * This field shares its name with Enum.name(), but name() still returns the constant
         * identifier, such as CRIMINAL_RECORD. toString returns this string instead.
         */
        private final String name;

        Type(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Variant of the report
     */
    public enum Variant {
        @SerializedName("standard")
        STANDARD("standard"),

        @SerializedName("video")
        VIDEO("video");

        /**
         * Same string as the SerializedName above each constant, so toString and JSON agree.
         */
        private final String variant;

        Variant(String variant) {
            this.variant = variant;
        }

        @Override
        public String toString() {
            return variant;
        }
    }

    /**
     * Holds the report type. Gson writes it under the key name, because no SerializedName renames
     * it.
     */
    private Type name;

    private Variant variant;
    /**
     * The one-argument form picks the STANDARD variant, so new Report(Type.DOCUMENT) prints
     * document;standard.
     */
    public Report(Type type) {
        this.name = type;
        this.variant = Variant.STANDARD;
    }

    /**
     * Stores both values exactly as given, without any checks.
     */
    public Report(Type type, Variant variant) {
        this.name = type;
        this.variant = variant;
    }

    public Type getName() { return name; }

    public Variant getVariant() { return variant; }

    /**
     * Calls toString on both fields, so a null type or variant throws NullPointerException.
     * Report(Type.FACIAL_SIMILARITY, Variant.VIDEO) prints facial_similarity;video.
     */
    public String toString(){
        return name.toString() + ";" + variant.toString();
    }
}
