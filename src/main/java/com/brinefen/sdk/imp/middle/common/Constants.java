package com.brinefen.sdk.imp.middle.common;

public class Constants {

    /** Why the anti-addiction notice (FUNCTION_CODE 15) is shown. */
    public enum ADDICITION_TYPE {
        PRELOGIN(1), PRETOURIST(2), PAY(3);

        private final int value;

        ADDICITION_TYPE(int value) { this.value = value; }

        public int getValue() { return value; }
    }

    /** submitType of the game's role reports. */
    public enum SUBMIT_TYPE {
        CREATE(1), LOGIN(2), LEVELUP(3);

        private final int value;

        SUBMIT_TYPE(int value) { this.value = value; }

        public int getValue() { return value; }
    }

    /** The server's "need" answer to the update check. */
    public enum UPDATE_TYPE {
        NONE(0), OPTIONAL(1), FORCE(2);

        private final int value;

        UPDATE_TYPE(int value) { this.value = value; }

        public int getValue() { return value; }
    }

    /** Direction of a customer-service message. */
    public enum MESSAGE_TYPE {
        SEND(1), RECEIVE(2);

        private final int value;

        MESSAGE_TYPE(int value) { this.value = value; }

        public int getValue() { return value; }
    }

    /** Kind of a message's content; END marks a closed conversation. */
    public enum MESSAGE_CONTENT_TYPE {
        TEXT(1), IMAGE(2), END(99);

        private final int value;

        MESSAGE_CONTENT_TYPE(int value) { this.value = value; }

        public int getValue() { return value; }
    }

    public enum SYSTEM_TYPE {
        ANDROID(1), IOS(2);

        private final int value;

        SYSTEM_TYPE(int value) { this.value = value; }

        public int getValue() { return value; }
    }

    /** How an account logs in; UserManager answers -1 when no login is saved. */
    public enum LOGIN_TYPE {
        PHONE(1), WECHAT(2), QQ(3), WEIBO(4), TOURIST(5);

        private final int value;

        LOGIN_TYPE(int value) { this.value = value; }

        public int getValue() { return value; }
    }

    /** Which text the agreement screen (FUNCTION_CODE 11) shows. */
    public enum PROFILE_TYPE {
        USER(1), PRIVATE(2);

        private final int value;

        PROFILE_TYPE(int value) { this.value = value; }

        public int getValue() { return value; }
    }
}
