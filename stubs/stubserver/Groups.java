// Stand-in for the app's API server (api.travel.example): the talk groups and their members, kept
// in memory. TalkApi serves the group endpoints over it and ChatRelay reads the memberships.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The group store: each group as TalkGroupModel.initWithDataDic reads it, and its members with
 * their join times. Reached through {@link #of(ApiServer)}; like every area it is read and changed
 * with the server's lock held (endpoints hold it already).
 */
public final class Groups {

    /** A talk group; Gson writes these fields as the JSON the app reads. */
    public static final class Group {
        public long groupid;
        public String name = "";
        public String cover = "";
        public String introduce = "";
        public long owenid;
        public int type = 1;
        public int display = 1;
        public int status = 1;
        public long jointime;
        public long updatetime;
        public long createip;
        public long createtime;
    }

    private final Map<Long, Group> groups = new LinkedHashMap<>();
    /** groupid → (memberid → join time in seconds), in joining order. */
    private final Map<Long, Map<Long, Long>> members = new LinkedHashMap<>();
    /** Group ids start far above member ids, so a conversation id names either a group or a member. */
    private long nextGroupId = 5000001;

    Groups() {
    }

    /** The server's group store. */
    public static Groups of(ApiServer s) {
        return s.area(Groups.class);
    }

    /** Makes a group owned by owner, who is its first member. */
    public Group create(long owner, String name, String cover) {
        long now = System.currentTimeMillis() / 1000;
        Group g = new Group();
        g.groupid = nextGroupId++;
        g.name = name;
        g.cover = cover == null ? "" : cover;
        g.owenid = owner;
        g.jointime = now;
        g.updatetime = now;
        g.createtime = now;
        groups.put(g.groupid, g);
        members.put(g.groupid, new LinkedHashMap<>());
        addMember(g.groupid, owner);
        return g;
    }

    /** The group with this id, or null. */
    public Group group(long groupid) {
        return groups.get(groupid);
    }

    public List<Group> all() {
        return new ArrayList<>(groups.values());
    }

    /** Adds a member (a member already in keeps the first join time); false when there is no such group. */
    public boolean addMember(long groupid, long memberid) {
        Map<Long, Long> m = members.get(groupid);
        if (m == null) {
            return false;
        }
        m.putIfAbsent(memberid, System.currentTimeMillis() / 1000);
        return true;
    }

    public boolean removeMember(long groupid, long memberid) {
        Map<Long, Long> m = members.get(groupid);
        return m != null && m.remove(memberid) != null;
    }

    /** The member ids of the group in joining order; empty when there is no such group. */
    public List<Long> members(long groupid) {
        Map<Long, Long> m = members.get(groupid);
        return m == null ? new ArrayList<>() : new ArrayList<>(m.keySet());
    }

    public boolean isMember(long groupid, long memberid) {
        Map<Long, Long> m = members.get(groupid);
        return m != null && m.containsKey(memberid);
    }

    /** The groups memberid belongs to, in creation order. */
    public List<Group> groupsOf(long memberid) {
        List<Group> list = new ArrayList<>();
        for (Group g : groups.values()) {
            if (isMember(g.groupid, memberid)) {
                list.add(g);
            }
        }
        return list;
    }
}
