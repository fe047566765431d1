// Part of the backend stand-in (see Backend): the messages that others' actions leave for a user
// (table "message"): comments and replies on her posts, likes ("opinion"), system notices,
// posts in topics she follows ("topicFollow") and friend requests ("friend").
package standin;

import com.google.gson.JsonObject;

public final class Messages {
    public static final String TABLE = "message";

    private Messages() {
    }

    /** Leaves a message for ownerUserId in group from fromUserId; subjectId/commentId may be 0. */
    public static JsonObject add(Store store, int ownerUserId, String group, int fromUserId,
                                 int subjectId, int commentId, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("ownerUserId", ownerUserId);
        m.addProperty("type", group);
        m.addProperty("fromUserId", fromUserId);
        m.addProperty("subjectId", subjectId);
        m.addProperty("commentId", commentId);
        m.addProperty("content", content);
        return store.insert(TABLE, "id", m);
    }
}
