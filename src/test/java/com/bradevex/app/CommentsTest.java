/*
 * Tests the Comments screen: listing a place's comments, posting one, the counter and push that
 * follow, reporting a comment, and opening a place that does not exist. comment() saves rows
 * straight through the SDK as the current user. The single test runs as a chain in which each step
 * depends on the state left by the one before.
 */
package com.bradevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

public class CommentsTest extends AppCase {

    /**
     * The author is whoever is current when this is called; the comment starts with an empty
     * reportedBy list.
     */
    static void comment(ParseObject place, String text) throws Exception {
        ParseObject c = new ParseObject(Configurations.COMMENTS_CLASS_NAME);
        c.put(Configurations.COMMENTS_USER_POINTER, ParseUser.getCurrentUser());
        c.put(Configurations.COMMENTS_PLACE_POINTER, place);
        c.put(Configurations.COMMENTS_REPORTED_BY, new ArrayList<String>());
        c.put(Configurations.COMMENTS_COMMENT, text);
        c.save();
    }

    @Test
    public void listsNewestFirstPostsAndReportsComments() throws Exception {
        // The owner registers for push before posting, so the later comment by another user can be
        // pushed to this device. The writer then signs up and becomes current.
        ParseUser owner = signUp("Orla Owner");
        registerForPush();
        ParseObject place = place(unique("Bridge"), 41.9, 12.5);
        comment(place, "first");
        comment(place, "second");
        ParseUser writer = signUp("Will Writer");

        Comments comments = open(Comments.class, "objectID", place.getObjectId());
        ListView list = comments.findViewById(R.id.cCommentsListView);
        // Comments are listed newest first.
        await(() -> rows(list, R.id.ccCommentTxt).equals(Arrays.asList("second", "first")));
        // Binds a row to position 1 (first) and reuses it for 0; its text must stay second after
        // first's author loads.
        assertEquals("second", recycledRow(list, comments.commentsArray, Configurations.COMMENTS_USER_POINTER, 1, 0, R.id.ccCommentTxt));

        type(comments, R.id.cCommentTxt, "lovely");
        click(comments, R.id.cSendCommentButt);
        await(() -> rows(list, R.id.ccCommentTxt).equals(Arrays.asList("lovely", "second", "first")));
        // The two seeded comments did not touch the place's counter, so 1 shows that sending from
        // the screen raised it once.
        await(() -> fetch(place).getInt(Configurations.PLACES_COMMENTS) == 1);
        // The push text names the sender's full name and the place name; notified also checks the
        // owner is the recipient.
        String message = "Will Writer sent a comment to your Place: '" + place.getString(Configurations.PLACES_NAME) + "'";
        notified(owner, message);

        // Row 1 is second, written earlier by the owner; the report is confirmed through the
        // alert's positive button and the looper is idled so the report's callbacks run.
        list.getChildAt(1).findViewById(R.id.ccReportButt).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Thanks for reporting this comment. We will take action within 24h.", alert());
        // The reported comment leaves the list at once, while the server's reportedBy list is
        // polled because it may update later.
        assertEquals(Arrays.asList("lovely", "first"), rows(list, R.id.ccCommentTxt));
        ParseObject reported = ParseQuery.getQuery(Configurations.COMMENTS_CLASS_NAME)
                .whereEqualTo(Configurations.COMMENTS_COMMENT, "second").whereEqualTo(Configurations.COMMENTS_PLACE_POINTER, place).getFirst();
        await(() -> fetch(reported).getList(Configurations.COMMENTS_REPORTED_BY).contains(writer.getObjectId()));
        assertTrue(comments.sendCommentButt.getVisibility() != android.view.View.VISIBLE);

        // An unknown place id ends in an alert with Parse's not-found message.
        open(Comments.class, "objectID", "nosuchplace");
        assertEquals("Object not found.", alert());
    }
}
