// Stand-in for the Gmail app's provider: a new message is inserted into the account's messages.
package android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

public class Gmail {
    public enum AttachmentOrigin { LOCAL_FILE }

    public static class Attachment {
        public String partId;
        public String name;
        public String contentType;
        public int size;
        public String simpleContentType;
        public AttachmentOrigin origin;
        public String originExtras;

        public String toJoinedString() {
            return TextUtils.join("|", new Object[] {partId, name, contentType, size,
                    simpleContentType, origin, originExtras});
        }
    }

    public static class MessageModification {
        public static void sendOrSaveNewMessage(ContentResolver resolver, String account,
                ContentValues values, long refMessageId, boolean save) {
            resolver.insert(Uri.parse("content://gmail-ls/messages/" + account), values);
        }
    }
}
