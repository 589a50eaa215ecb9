package com.miterio.gcm;

import android.os.Parcel;
import android.os.Parcelable;

public class PushRecord implements Parcelable {
    private long createdAt;
    private int type;
    private String tag = "", message = "", url = "", body = "", extra = "";
    private int state;
    private int priority;
    private long sentTime = 0;
    private String category;
    private boolean read;
    private String pgId;

    public int getPriority() {
        return priority;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public long getSentTime() {
        return sentTime;
    }

    public String getPgId() {
        return pgId;
    }

    public String getCategory() {
        return category;
    }

    public String getMessage() {
        return message;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getBody() {
        return body;
    }

    public int getState() {
        return state;
    }

    public String getTag() {
        return tag;
    }

    public String getExtra() {
        return extra;
    }

    public boolean isRead() {
        return read;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public void setPgId(String pgId) {
        this.pgId = pgId;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public PushRecord() {
    }

    private PushRecord(Parcel in) {
        createdAt = in.readLong();
        type = in.readInt();
        tag = in.readString();
        message = in.readString();
        url = in.readString();
        state = in.readInt();
        body = in.readString();
        priority = in.readInt();
        extra = in.readString();
        sentTime = in.readLong();
        category = in.readString();
        read = in.readInt() != 0;
        pgId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(createdAt);
        dest.writeInt(type);
        dest.writeString(tag);
        dest.writeString(message);
        dest.writeString(url);
        dest.writeInt(state);
        dest.writeString(body);
        dest.writeInt(priority);
        dest.writeString(extra);
        dest.writeLong(sentTime);
        dest.writeString(category);
        dest.writeInt(read ? 1 : 0);
        dest.writeString(pgId);
    }

    // reconstructing the object
    public static final Parcelable.Creator<PushRecord> CREATOR = new Parcelable.Creator<PushRecord>() {
        public PushRecord createFromParcel(Parcel in) {
            return new PushRecord(in);
        }

        public PushRecord[] newArray(int size) {
            return new PushRecord[size];
        }
    };
}
