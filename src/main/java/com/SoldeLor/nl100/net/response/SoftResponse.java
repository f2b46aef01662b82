/*
 * Models the store's app-list reply, which Gson parses into categories, each with its names and
 * its software packs. SoftwareBean also holds store-side download state in transient fields. Gson
 * skips these fields both when reading replies and in toString, but the Parcelable code writes and
 * reads them too, so that state survives parceling.
 */
package com.SoldeLor.nl100.net.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/** Reply of URL_APP_LIST: the store's software by category. */
public class SoftResponse extends BaseResponse {

    private List<DataBean> data;

    /**
     * Null when the reply has no data key, since Gson leaves absent fields unset.
     */
    public List<DataBean> getData() {
        return data;
    }

    @Override
    public String toString() {
        // Serialized with Gson, so the output holds only the reply's fields and none of the
        // transient download state.
        return new Gson().toJson(this);
    }

    /** One category: classic is its Chinese name, classic_en its English one. */
    public static class DataBean {
        /**
         * Gson fills these private fields by name from the JSON keys, so renaming one leaves it
         * unset.
         */
        private String classic;
        private String classic_en;
        private List<SoftwareBean> software;

        public String getClassic() {
            return classic;
        }

        public String getClassic_en() {
            return classic_en;
        }

        public List<SoftwareBean> getSoftware() {
            return software;
        }

        /** One downloadable pack, with the store's state of it (the transient fields). */
        public static class SoftwareBean implements Parcelable {
            private String softwareCode;
            private String cnname;
            private String enname;
            private String twname;
            private double version;
            private double languageVersion;
            private String languageCode;
            /** Relative to SdkConstants.ROOT_URL_FILE, as are the logos. */
            private String languagePath;
            private String size;
            private String logoCn;
            private String logoEn;
            private String chargeState;
            public String license;

            /** 0 not installed, 1 update, 2 up to date, 3 downloading, 4 downloaded, 5 installed. */
            public transient int isDownloadType;
            public transient boolean needLanguage;
            public transient boolean need;
            public transient String vehicleName;
            public transient int downloadProgress;
            public transient String speed;
            /**
             * Starts empty. The Parcel constructor fills this same list with readList, which
             * appends to an existing list rather than creating one.
             */
            public transient List<Integer> downloadId = new ArrayList<>();

            public SoftwareBean() {
            }

            /**
             * Reads fields in exactly the order writeToParcel writes them. A new field has to go
             * at the same position in both, or every later value is read into the wrong field.
             */
            protected SoftwareBean(Parcel in) {
                softwareCode = in.readString();
                cnname = in.readString();
                enname = in.readString();
                twname = in.readString();
                version = in.readDouble();
                languageVersion = in.readDouble();
                languageCode = in.readString();
                languagePath = in.readString();
                size = in.readString();
                logoCn = in.readString();
                logoEn = in.readString();
                chargeState = in.readString();
                license = in.readString();
                // The transient fields are skipped by Gson but still carried through the Parcel.
                isDownloadType = in.readInt();
                // Booleans travel as one byte, with nonzero meaning true.
                needLanguage = in.readByte() != 0;
                need = in.readByte() != 0;
                vehicleName = in.readString();
                downloadProgress = in.readInt();
                speed = in.readString();
                in.readList(downloadId, Integer.class.getClassLoader());
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(softwareCode);
                dest.writeString(cnname);
                dest.writeString(enname);
                dest.writeString(twname);
                dest.writeDouble(version);
                dest.writeDouble(languageVersion);
                dest.writeString(languageCode);
                dest.writeString(languagePath);
                dest.writeString(size);
                dest.writeString(logoCn);
                dest.writeString(logoEn);
                dest.writeString(chargeState);
                dest.writeString(license);
                dest.writeInt(isDownloadType);
                dest.writeByte((byte) (needLanguage ? 1 : 0));
                dest.writeByte((byte) (need ? 1 : 0));
                dest.writeString(vehicleName);
                dest.writeInt(downloadProgress);
                dest.writeString(speed);
                dest.writeList(downloadId);
            }

            @Override
            public int describeContents() {
                // The contents hold no file descriptors, so 0.
                return 0;
            }

            /**
             * Android rebuilds a Parcelable through this public static CREATOR; it calls the
             * Parcel constructor and allocates arrays of the requested size.
             */
            public static final Creator<SoftwareBean> CREATOR = new Creator<SoftwareBean>() {
                @Override
                public SoftwareBean createFromParcel(Parcel in) {
                    return new SoftwareBean(in);
                }

                @Override
                public SoftwareBean[] newArray(int size) {
                    return new SoftwareBean[size];
                }
            };

            public String getSoftwareCode() {
                return softwareCode;
            }

            public String getCnname() {
                return cnname;
            }

            public String getEnname() {
                return enname;
            }

            public String getTwname() {
                return twname;
            }

            public double getVersion() {
                return version;
            }

            public double getLanguageVersion() {
                return languageVersion;
            }

            public String getLanguageCode() {
                return languageCode;
            }

            public String getLanguagePath() {
                return languagePath;
            }

            public String getSize() {
                return size;
            }

            public String getLogoCn() {
                return logoCn;
            }

            public String getLogoEn() {
                return logoEn;
            }

            /** "0": not paid for. */
            public String getChargeState() {
                return chargeState;
            }
        }
    }
}
