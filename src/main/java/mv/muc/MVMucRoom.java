/*
 * Holds a group's id, subject and member roster, and builds one outgoing MVMucMessage per
 * operation, tagged with the matching namespace and carrying the subject and a copy of the roster
 * as addressees. MVMucManager sends what these methods return.
 */
package mv.muc;

import java.util.ArrayList;
import java.util.List;

public class MVMucRoom {
    public final String groupId;
    public List<String> roster = new ArrayList<>();
    public String subject;

    public MVMucRoom(String id) {
        this.groupId = id;
    }

    public MVMucRoom(String groupid, String groupName) {
        this.groupId = groupid;
        this.subject = groupName;

    }

    public MVMucRoom(String groupid, String groupName, List<String> contactsInGroup) {
        this.groupId = groupid;
        this.subject = groupName;
        // The caller's list is kept, not copied, so later changes on either side show in both.
        this.roster = contactsInGroup;
    }

    public MVMucMessage invite(List<String> contacts) {
        MVMucMessage mvMucMessage = new MVMucMessage(groupId, MVMucMessage.INVITE);
        mvMucMessage.subject = subject;
        mvMucMessage.roster.addAll(roster);
        // Existing members were copied above as addressees, while the invited contacts go only as
        // new; the same list then grows the room's roster.
        mvMucMessage.newContacts = contacts;
        roster.addAll(contacts);
        return mvMucMessage;
    }

    public MVMucMessage leaving() {
        MVMucMessage mvMucMessage = new MVMucMessage(groupId, MVMucMessage.LEAVING);
        mvMucMessage.subject = subject;
        mvMucMessage.roster.addAll(roster);
        return mvMucMessage;
    }

    public MVMucMessage message(String body) {
        MVMucMessage mvMucMessage = new MVMucMessage(groupId, MVMucMessage.MESSAGE);
        mvMucMessage.subject = subject;
        mvMucMessage.roster.addAll(roster);
        mvMucMessage.body = body;
        return mvMucMessage;
    }

    public MVMucMessage oob(String url, String desc, String contentId, String accessToken) {
        MVMucMessage mvMucMessage = new MVMucMessage(groupId, MVMucMessage.OOB);
        mvMucMessage.subject = subject;
        mvMucMessage.roster.addAll(roster);
        // The link is put in body, so it is written as a body element; getUrl writes only desc,
        // accessToken and contentId here.
        mvMucMessage.body = url;
        mvMucMessage.contentId = contentId;
        mvMucMessage.accessToken = accessToken;
        mvMucMessage.desc = desc;
        return mvMucMessage;
    }

    public MVMucMessage icon(String url) {
        MVMucMessage mvMucMessage = new MVMucMessage(groupId, MVMucMessage.ICON);
        mvMucMessage.subject = subject;
        mvMucMessage.roster.addAll(roster);
        // Unlike oob, the icon link goes in url and is written as a url element.
        mvMucMessage.url = url;
        return mvMucMessage;
    }

    public MVMucMessage subject(String subject) {
        this.subject = subject;
        MVMucMessage mvMucMessage = new MVMucMessage(groupId, MVMucMessage.SUBJECT);
        mvMucMessage.subject = subject;
        mvMucMessage.roster.addAll(roster);
        return mvMucMessage;
    }

    public void addContactToRoster(String from) {
        roster.add(from);
    }

    public void removeContactToRoster(String from) {
        // List.remove drops only the first equal entry, so a contact listed twice stays once.
        roster.remove(from);
    }
}
