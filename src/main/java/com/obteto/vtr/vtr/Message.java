/*
 * Holds one chat-list row: a type code, text, sender name, time, date and seen label, built
 * through the nested Builder because the constructor is private. Builder collects values through
 * chained setters, and build() copies them into a new Message. build() reuses the time value as
 * msgid and fills in the date when none was given. Fields are fixed after build except the public
 * seen and incoming fields, and MessageAdapter rewrites seen in place.
 */
package com.obteto.vtr.vtr;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Message {

    /**
     * These type codes double as RecyclerView view types in MessageAdapter, so each value selects
     * a row layout.
     */
    public static final int TYPE_MESSAGE = 0;
    public static final int TYPE_LOG = 1;
    public static final int TYPE_ACTION = 2;

    private int mType;
    private String mMessage;
    private String mUsername;
    private String mTime;
    private String mDate;
    /**
     * Only build() sets this, from the builder's time value, so it is null when time() was never
     * called.
     */
    private String msgid;
    public boolean incoming;
    /**
     * Label shown under outgoing rows; MessageAdapter.setSeen overwrites it on every row that has
     * an msgid.
     */
    public String seen = "";

    private Message() {
    }

    public int getType() {
        return mType;
    }

    public String getTime() {
        return mTime;
    }

    public String getMsgid() {
        return msgid;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getDate() {
        return mDate;
    }

    public static class Builder {
        private final int mType;
        private String mMessage;
        private String mUsername;
        private boolean incoming;
        private String msgid;
        private String seen;
        private String mTime;
        private String mDate;


        /**
         * type should be one of the TYPE_ constants; MessageAdapter maps only those three to a row
         * layout.
         */
        public Builder(int type) {
            mType = type;
        }

        public Builder username(String username) {
            mUsername = username;
            return this;
        }

        public Builder message(String message) {
            mMessage = message;
            return this;
        }

        public Builder date(String date) {
            mDate = date;
            return this;
        }

        /**
         * build() copies this value over the Message's empty-string default, so a builder that
         * never calls seen() yields a Message whose seen is null.
         */
        public Builder seen(String seen) {
            this.seen = seen;
            return this;
        }

        public Builder time(String time) {
            mTime = time;
            return this;
        }

        /**
         * Callers hand the message id to time(), so it is the msgid that the adapter's seen
         * marking matches; log rows have none and are skipped.
         */
        public Message build() {
            Message message = new Message();
            message.mType = mType;
            message.mTime = mTime;
            message.msgid = mTime;
            message.seen = seen;
            message.mUsername = mUsername;
            message.mMessage = mMessage;
            this.incoming = false;

            // Without an explicit date, stamp the message with today's time
            if (mDate == null) {
                // The stamp is written back into the builder's mDate, so a second build() from the
                // same builder reuses it; a build at 14:05:09 gives the fixed prefix followed by
                // 14:05:09.
                DateTimeFormatter fmt = DateTimeFormat.forPattern("HH:mm:ss");
                DateTime currTime = new DateTime();
                mDate = "Ma " + currTime.toString(fmt);
            }
            message.mDate = mDate;

            return message;
        }
    }
}
