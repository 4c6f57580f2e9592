// Stand-in for Google Play services' Credential: an account id with a password and an optional
// account type (not served here; see README). Parcelable, so it can travel in an Intent.
package com.google.android.gms.auth.api.credentials;

import android.os.Parcel;
import android.os.Parcelable;

public final class Credential implements Parcelable {
    private final String id;
    private final String password;
    private final String accountType;

    private Credential(String id, String password, String accountType) {
        this.id = id;
        this.password = password;
        this.accountType = accountType;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    /** Null for a password credential. */
    public String getAccountType() {
        return accountType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(password);
        dest.writeString(accountType);
    }

    public static final Creator<Credential> CREATOR = new Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel source) {
            return new Credential(source.readString(), source.readString(), source.readString());
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };

    public static final class Builder {
        private final String id;
        private String password;

        public Builder(String id) {
            this.id = id;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Credential build() {
            return new Credential(id, password, null);
        }
    }
}
