/*
 * Holds one stored push: its title, message, OTP, serial, transaction number, state, flag, type,
 * timing, page URL and id, and whether it was opened manually. Implementing Parcelable lets
 * records be passed between Android components. PushNotifyActivity matches incoming PG_IDs against
 * the pgId of records loaded from PushRecordStore to spot duplicates.
 */
package com.miterio.gcm;

import android.os.Parcel;
import android.os.Parcelable;

public class PushRecord implements Parcelable {
    private long createdAt;
    private int type;
    /**
     * These five strings start empty, while pgUrl and pgId start null until set, so callers
     * comparing pgId must check for null first.
     */
    private String title = "", message = "", otp = "", serial = "", transactionNo = "";
    private int state;
    private int flag;
    private long expireTime = 0;
    private String pgUrl;
    private boolean manual;
    private String pgId;

    public int getFlag() {
        return flag;
    }

    public int getType() {
        return type;
    }

    public String getOtp() {
        return otp;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public String getPgId() {
        return pgId;
    }

    public String getPgUrl() {
        return pgUrl;
    }

    public String getMessage() {
        return message;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getSerial() {
        return serial;
    }

    public int getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }

    public String getTransactionNo() {
        return transactionNo;
    }

    public boolean isManual() {
        return manual;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setPgId(String pgId) {
        this.pgId = pgId;
    }

    public void setPgUrl(String pgUrl) {
        this.pgUrl = pgUrl;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTransactionNo(String transactionNo) {
        this.transactionNo = transactionNo;
    }

    public PushRecord() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with state before serial unlike
     * the declaration order. Adding or reordering a field in only one of the two methods shifts
     * every later value.
     */
    private PushRecord(Parcel in) {
        createdAt = in.readLong();
        type = in.readInt();
        title = in.readString();
        message = in.readString();
        otp = in.readString();
        state = in.readInt();
        serial = in.readString();
        flag = in.readInt();
        transactionNo = in.readString();
        expireTime = in.readLong();
        pgUrl = in.readString();
        // The boolean travels as an int: 1 for true and 0 for false.
        manual = in.readInt() != 0;
        pgId = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null and readString returns it as null, so a pgUrl or pgId that was
        // never set comes back null.
        dest.writeLong(createdAt);
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(otp);
        dest.writeInt(state);
        dest.writeString(serial);
        dest.writeInt(flag);
        dest.writeString(transactionNo);
        dest.writeLong(expireTime);
        dest.writeString(pgUrl);
        dest.writeInt(manual ? 1 : 0);
        dest.writeString(pgId);
    }

    // reconstructing the object
    public static final Parcelable.Creator<PushRecord> CREATOR = new Parcelable.Creator<PushRecord>() {
        // Delegates to the private Parcel constructor. The enclosing field must stay public,
        // static and named CREATOR for Android to find it.
        public PushRecord createFromParcel(Parcel in) {
            return new PushRecord(in);
        }

        // Lets the platform allocate typed arrays when it unparcels arrays of records.
        public PushRecord[] newArray(int size) {
            return new PushRecord[size];
        }
    };
}
