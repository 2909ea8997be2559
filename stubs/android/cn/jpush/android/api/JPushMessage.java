// Stand-in for the JPush Android SDK, which is not served here: only what this app uses.
package cn.jpush.android.api;

/** The result of a tag, alias or mobile-number operation. */
public class JPushMessage {
    public int sequence;
    public int errorCode;
    public String alias;
    public String mobileNumber;

    @Override
    public String toString() {
        return "JPushMessage{sequence=" + sequence + ", errorCode=" + errorCode + ", alias='" + alias
                + "', mobileNumber='" + mobileNumber + "'}";
    }
}
