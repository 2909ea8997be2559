// Stand-in for the JPush Android SDK, which is not served here: only what this app uses.
package cn.jpush.android.api;

/** A custom (pass-through) message: shown to no one, handed to the app. */
public class CustomMessage {
    public String messageId;
    public String title;
    public String message;
    public String contentType;
    public String extra;

    @Override
    public String toString() {
        return "CustomMessage{messageId='" + messageId + "', title='" + title + "', message='" + message
                + "', contentType='" + contentType + "', extra='" + extra + "'}";
    }
}
