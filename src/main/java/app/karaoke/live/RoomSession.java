/*
 * Keeps the state of one live room in a single shared object: counters, members, chip gifts and a
 * time-ordered event list. getInstance creates it on first use; clearInstance resets it and drops
 * it, so the next getInstance builds a fresh one. Members live both in a map by id and in
 * memberIds, which getSortedMembers turns into display order. Chips are stored as ids per receiver
 * and scored through chipItems for getChipRanking.
 */
package app.karaoke.live;

import app.karaoke.model.Genre;
import app.log.CommonUtils;
import app.log2.Logger;
import app.model.RoomType;
import app.model.UserProfile;
import app.model.user.TextNotice;
import app.model.user.User;
import app.model.user.UserEvent;
import app.model2.BitmapItem;
import app.model2.ItemBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class RoomSession {
    public static RoomSession instance;
    public RoomType roomType;
    public String roomName;
    public int hostUid;
    public int roomId;
    public String singerId;
    public int onlineCount;
    public int totalJoins;
    public int activeCount;
    public boolean closed;
    public long endTime;
    public int lockType;
    public String selfId;
    /**
     * leaveMember does not remove entries here, so getMember and getMemberCount still see members
     * who left.
     */
    public HashMap<String, User> members;
    public ArrayList<BitmapItem> chipItems;
    /**
     * Receiver id to the chip ids they got, in arrival order and with repeats.
     */
    public HashMap<String, ArrayList<Integer>> chipIdsByUser;
    /**
     * Kept in ascending timestamp order by addEvent.
     */
    public ArrayList<UserEvent> events;
    /**
     * Ids in join order until getSortedMembers sorts this list in place.
     */
    public ArrayList<String> memberIds;
    public int echoLevel;

    public RoomSession() { reset(); }

    public static void clearInstance() {
        // The old object is reset first, so code still holding it sees its lists emptied.
        if (instance != null) instance.reset();
        instance = null;
    }

    public static RoomSession getInstance() {
        if (instance == null) {
            Logger.log("RoomSession", "new RoomSession instance() ------- ");
            instance = new RoomSession();
        }
        return instance;
    }

    /**
     * Only the fields listed here are cleared. roomName, hostUid, roomId, totalJoins, closed,
     * lockType, selfId and echoLevel keep their values.
     */
    public void reset() {
        endTime = 0;
        singerId = null;
        onlineCount = 0;
        activeCount = 0;
        members = new HashMap<String, User>();
        chipItems = new ArrayList<BitmapItem>();
        chipIdsByUser = new HashMap();
        events = new ArrayList<UserEvent>();
        memberIds = new ArrayList<String>();
    }

    public void setChipItems(ArrayList<BitmapItem> chipItems) { this.chipItems = chipItems; }

    public boolean addMember(UserProfile userProfile) {
        if (userProfile == null) return false;
        return putMember(new User(userProfile));
    }

    public boolean putMember(User user) {
        // Returns true only for an id not seen before; an existing entry is replaced either way.
        boolean isNew = members.containsKey(user.id) == false;
        members.put(user.id, user);
        return isNew;
    }

    public void setSingerId(String singerId) { this.singerId = singerId; }

    public void startCountdown(int seconds) {
        // endTime is in epoch seconds: with 60, getRemainingSeconds counts down from 60 to 0.
        endTime = (System.currentTimeMillis() / 1000) + seconds;
    }

    public void setRoomId(int roomId) { this.roomId = roomId; }

    public boolean joinMember(User member) {
        // The counters rise on every call, even for a member already listed; the id is added once.
        onlineCount++;
        totalJoins++;
        if (memberIds.contains(member.id) == false) {
            memberIds.add(member.id);
        }
        return putMember(member);
    }

    /**
     * Only the counters change; no member or id is stored.
     */
    public void recordJoin(String memberId) {
        onlineCount++;
        totalJoins++;
        activeCount++;
    }

    public void leaveMember(String memberId) {
        onlineCount--;
        // onlineCount never drops below 0 here, and the User stays in members.
        if (onlineCount < 0) onlineCount = 0;
        memberIds.remove(memberId);
    }

    public void recordLeave(String noticeId) {
        activeCount--;
        onlineCount--;
    }

    public void addMemberId(String memberId) {
        if (CommonUtils.isNotEmpty(memberId) == false) return;
        if (memberIds.contains(memberId) == false) {
            memberIds.add(memberId);
        }
    }

    public void addEvent(UserEvent event) {
        if (events.size() == 0) {
            events.add(event);
            return;
        }
        int n = events.size() - 1;
        // A newer timestamp goes at the end at once; otherwise the list is scanned from the end
        // for the first gap that fits. With 10, 20, 30, a new 20 lands between the old 20 and 30,
        // a new 30 lands before the old 30, and a 5 reaches index 0.
        if (event.timestamp > events.get(n).timestamp) {
            events.add(event);
            return;
        } else {
            while (n > 0) {
                if (events.get(n - 1).timestamp <= event.timestamp &&
                        event.timestamp <= events.get(n).timestamp) {
                    events.add(n, event);
                    return;
                }
                n--;
            }
            events.add(0, event);
        }
    }

    public boolean removeSpeakEventsOf(String userId) {
        boolean found = false;
        for (Iterator<UserEvent> it = events.iterator(); it.hasNext(); ) {
            UserEvent e = it.next();
            if (e instanceof TextNotice) {
                // userId must not be null. Only TextNotice events are removed; the user's other
                // events stay.
                if (userId.equals(e.userId)) {
                    found = true;
                    it.remove();
                }
            }
        }
        return found;
    }

    public void addChip(String receiverId, int chipId) {
        // Creates the list on a receiver's first chip, so every receiver with a chip has the entry
        // chipScoreOf needs.
        if (chipIdsByUser.containsKey(receiverId) == false) {
            chipIdsByUser.put(receiverId, new ArrayList<Integer>());
        }
        chipIdsByUser.get(receiverId).add(chipId);
    }

    /**
     * userId must already have an entry in chipIdsByUser. Each chip adds its item's score,
     * duplicates included, and chips no longer listed count 0.
     */
    public final int chipScoreOf(String userId) {
        int result = 0;
        ArrayList<Integer> chipIds = chipIdsByUser.get(userId);
        for (int chipId : chipIds) {
            ItemBase item = this.findChipItem(chipId);
            if (item != null) result += item.score;
        }
        return result;
    }

    public ArrayList<User> getSortedMembers() {
        String hostId = String.valueOf(hostUid);
        // Sorting is by String.compareTo, so "10" comes before "9".
        Collections.sort(memberIds, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return a.compareTo(b);
            }
        });
        // The order becomes self, host, then the rest ascending. With ids c, a, b, host b and self
        // c, the list goes to a, b, c, then b, a, c, then c, b, a. selfId is added even if it was
        // not listed, and the new order stays in memberIds.
        if (memberIds.contains(hostId)) {
            memberIds.remove(hostId);
            memberIds.add(0, hostId);
        }
        if (memberIds.contains(selfId)) {
            memberIds.remove(selfId);
        }

        if (selfId != null) memberIds.add(0, selfId);

        ArrayList<User> result = new ArrayList<User>();

        for (String memberId : memberIds) {
            User member = members.get(memberId);
            // Ids with no User in members are skipped.
            if (member != null) result.add(member);
        }
        return result;
    }

    public BitmapItem findChipItem(int chipId) {
        if (chipItems == null) return null;
        for (int i = 0; i < chipItems.size(); i++) {
            BitmapItem item = chipItems.get(i);
            if (item.chipId == chipId) {
                return item;
            }
        }
        return null;
    }

    public String getSingerId() {

        return this.singerId;
    }

    public ArrayList<UserEvent> getEvents() {

        return events;
    }

    public long getLastEventTime() {
        if (events == null || events.size() <= 0) return 0;
        // The last element holds the latest time as long as events were only added through
        // addEvent.
        return events.get(events.size() - 1).timestamp;
    }

    public int getMemberCount() {
        return members.size();
    }

    public ArrayList<Genre> getChipRanking() {
        ArrayList<Genre> list = new ArrayList<Genre>();

        for (String id : chipIdsByUser.keySet()) {
            Genre item = new Genre();
            item.label = id;
            item.count = chipScoreOf(id);
            list.add(item);
        }

        // Sorts by score, highest first; equal scores keep the HashMap's key order, which is not
        // defined.
        Collections.sort(list, new Comparator<Genre>() {

            @Override
            public int compare(Genre a, Genre b) {

                return b.count - a.count;
            }
        });
        return list;
    }

    public ArrayList<Integer> getChipIdsFor(String memberId) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        if (chipIdsByUser.containsKey(memberId)) {
            // Returns the stored list itself, so changing it changes the recorded chips.
            return chipIdsByUser.get(memberId);
        } else {
            // A new empty list that is not stored, so adding to it records nothing.
            return result;
        }
    }

    public int getRemainingSeconds() {
        long currentSeconds = System.currentTimeMillis() / 1000;
        // Returns 0 once the end time has passed or when no countdown was set.
        if (endTime > currentSeconds) return (int) (endTime - currentSeconds);
        return 0;
    }

    public int getRoomId() {

        return roomId;
    }


    public User getMember(String memberId) {
        return members.get(memberId);
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
