package com.taldera.sdk.data.groups;

import android.content.Context;
import android.util.Base64;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.data.user.UserDataStore;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.FileUtils;
import com.taldera.sdk.utils.aes.Aes128EncryptionUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The members of every group this user belongs to, with their member ids. Stored like
 * GroupSecretManager's secrets: an encrypted JSON file, rewritten on every change, read back on
 * first use.
 */
public final class GroupMembershipTable {

    private static final String FILE_NAME = "group_members.json";

    /**
     * Keys are group GIDs; values list the members in member id order as they were added.
     */
    private final Map<Long, List<GroupMemberInfo>> groups = new HashMap<>();

    private static class GroupMembershipTableHolder {
        private final static GroupMembershipTable instance = new GroupMembershipTable();
    }

    private GroupMembershipTable() {
        load(TaldeRa.getContext());
    }

    public static GroupMembershipTable getInstance() {
        return GroupMembershipTableHolder.instance;
    }

    /**
     * Stores a group created by this user: the creator is member 0, the others follow from 1 in
     * list order. This user's own GID in the list is skipped.
     */
    public void addGroup(Context context, List<Long> memberGids, long groupGid) {
        List<GroupMemberInfo> members = new ArrayList<>();
        if (UserDataStore.getInstance().getCurrentUser() != null) {
            members.add(new GroupMemberInfo(UserDataStore.getInstance().getCurrentUser().getGID(), 0));
        }
        int memberId = 1;
        for (long gid : memberGids) {
            if (!UserDataStore.getInstance().isMyGID(gid)) {
                members.add(new GroupMemberInfo(gid, memberId++));
            }
        }
        addGroupFromInfo(context, members, groupGid);
    }

    /**
     * Stores a group with the member ids given (as received in a group invitation), replacing any
     * earlier entry for it.
     */
    public synchronized void addGroupFromInfo(Context context, List<GroupMemberInfo> members, long groupGid) {
        groups.put(groupGid, new ArrayList<>(members));
        save(context);
    }

    /**
     * Returns a new list with the stored members of the group whose GIDs are in gids.
     */
    public synchronized List<GroupMemberInfo> retrieveGroupMemberInfo(List<Long> gids, long groupGid) {
        List<GroupMemberInfo> result = new ArrayList<>();
        List<GroupMemberInfo> members = groups.get(groupGid);
        if (members != null) {
            for (GroupMemberInfo member : members) {
                if (gids.contains(member.getGID())) {
                    result.add(member);
                }
            }
        }
        return result;
    }

    /**
     * Group acknowledgements are used for the groups whose membership is known.
     */
    public synchronized boolean isGroupAckEnabled(long groupGid) {
        return groups.containsKey(groupGid);
    }

    public synchronized int getSizeOfGroup(long groupGid) {
        List<GroupMemberInfo> members = groups.get(groupGid);
        return members == null ? 0 : members.size();
    }

    /**
     * @return the member id of userGid in the group, or -1 if it isn't a member
     */
    public synchronized int getMemberId(long userGid, long groupGid) {
        List<GroupMemberInfo> members = groups.get(groupGid);
        if (members != null) {
            for (GroupMemberInfo member : members) {
                if (member.getGID() == userGid) {
                    return member.getMemberId();
                }
            }
        }
        return -1;
    }

    private void save(Context context) {
        try {
            JSONObject object = new JSONObject();
            for (Map.Entry<Long, List<GroupMemberInfo>> entry : groups.entrySet()) {
                JSONObject members = new JSONObject();
                for (GroupMemberInfo member : entry.getValue()) {
                    members.put(Long.toString(member.getGID()), member.getMemberId());
                }
                object.put(Long.toString(entry.getKey()), members);
            }
            byte[] encryptedData = Aes128EncryptionUtils.encryptData(context, object.toString().getBytes());
            FileUtils.writeToFile(context, FILE_NAME, Base64.encodeToString(encryptedData, Base64.DEFAULT), new FileUtils.WriteToFileListener() {
                @Override
                public void didWriteToDisk(boolean successfullyWrittenToDisk) {
                    Logger.v("Saved to Disk: %s", successfullyWrittenToDisk);
                }
            });
        } catch (JSONException e) {
            Logger.w(e);
        }
    }

    private void load(Context context) {
        String data = context == null ? null : FileUtils.loadFileSynchronously(context, FILE_NAME, false);
        if (data == null || data.equals("")) {
            return;
        }
        try {
            byte[] decryptedData = Aes128EncryptionUtils.decryptData(context, Base64.decode(data, Base64.DEFAULT));
            if (decryptedData != null) {
                JSONObject object = new JSONObject(new String(decryptedData));
                Iterator<String> groupKeys = object.keys();
                while (groupKeys.hasNext()) {
                    String groupKey = groupKeys.next();
                    JSONObject members = object.getJSONObject(groupKey);
                    List<GroupMemberInfo> memberList = new ArrayList<>();
                    Iterator<String> memberKeys = members.keys();
                    while (memberKeys.hasNext()) {
                        String memberKey = memberKeys.next();
                        memberList.add(new GroupMemberInfo(Long.parseLong(memberKey), members.getInt(memberKey)));
                    }
                    groups.put(Long.parseLong(groupKey), memberList);
                }
            }
        } catch (JSONException e) {
            Logger.w(e);
        }
    }
}
