package com.ckateach.vip888;

/**
 * One chat message as the server and push messages hand it over. Immutable: change a copy through
 * toBuilder(). Every value is a string, and a field never set reads "".
 */
public final class Chat {
    private final String id, groupId, comeFrom, dateTime, type, empName, message, url, image;

    private Chat(Builder b) {
        id = b.id;
        groupId = b.groupId;
        comeFrom = b.comeFrom;
        dateTime = b.dateTime;
        type = b.type;
        empName = b.empName;
        message = b.message;
        url = b.url;
        image = b.image;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().setId(id).setGroupId(groupId).setComeFrom(comeFrom).setDateTime(dateTime)
                .setType(type).setEmpName(empName).setMessage(message).setUrl(url).setImage(image);
    }

    public String getId() { return id; }

    public String getGroupId() { return groupId; }

    public String getComeFrom() { return comeFrom; }

    /** Unix time in seconds, as decimal text. */
    public String getDateTime() { return dateTime; }

    public String getType() { return type; }

    public String getEmpName() { return empName; }

    public String getMessage() { return message; }

    public String getUrl() { return url; }

    public String getImage() { return image; }

    public static final class Builder {
        private String id = "", groupId = "", comeFrom = "", dateTime = "", type = "", empName = "",
                message = "", url = "", image = "";

        private Builder() {
        }

        /** A null value, such as a key missing from a push message, leaves the field "". */
        private static String value(String s) {
            return s == null ? "" : s;
        }

        public Builder setId(String s) { id = value(s); return this; }

        public Builder setGroupId(String s) { groupId = value(s); return this; }

        public Builder setComeFrom(String s) { comeFrom = value(s); return this; }

        public Builder setDateTime(String s) { dateTime = value(s); return this; }

        public Builder setType(String s) { type = value(s); return this; }

        public Builder setEmpName(String s) { empName = value(s); return this; }

        public Builder setMessage(String s) { message = value(s); return this; }

        public Builder setUrl(String s) { url = value(s); return this; }

        public Builder setImage(String s) { image = value(s); return this; }

        public Chat build() {
            return new Chat(this);
        }
    }
}
