/*
 * Pairs an access token with the local time at which it expires, computed once when the holder is
 * built, and lets the pair be written to and read back from a Parcel.
 */
package com.zendavio.smasbaseuserapp.utils.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendavio.smascorelib.entities.AccessToken;

import org.joda.time.DateTime;

public class TokenHolder implements Parcelable {

    private AccessToken accessToken;
    private DateTime expiresAt;

    public TokenHolder(AccessToken accessToken) {
        this.accessToken = accessToken;
        // getExpiresIn() is added as minutes to the current clock: a value of 60 read at 10:00
        // gives 11:00. A null token throws here.
        expiresAt = DateTime.now().plusMinutes(accessToken.getExpiresIn());
    }

    /**
     * Leaves both fields null.
     */
    public TokenHolder() {
    }


    protected TokenHolder(Parcel in) {
        accessToken = in.readParcelable(AccessToken.class.getClassLoader());
        // Fields are read in the order writeToParcel writes them, token first and then the
        // serialized DateTime; the two orders must stay in step.
        expiresAt = (DateTime) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(accessToken, flags);
        dest.writeSerializable(expiresAt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TokenHolder> CREATOR = new Parcelable.Creator<TokenHolder>() {
        @Override
        public TokenHolder createFromParcel(Parcel in) {
            return new TokenHolder(in);
        }

        @Override
        public TokenHolder[] newArray(int size) {
            return new TokenHolder[size];
        }
    };
}
