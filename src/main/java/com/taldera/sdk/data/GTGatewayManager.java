/*
 * Keeps known gateways in a lazily created singleton, holding each entry both in an ordered list
 * and in a map keyed by remote gid for lookups. Entries arrive one at a time through addGateway or
 * in batches through handleAdvertisement, and loadGatewayGidData replaces both collections with
 * what GatewayGidCache returns. Each add or advertisement notifies the registered listeners with
 * the affected entries and then asks the cache to save the whole list asynchronously.
 */
package com.taldera.sdk.data;

import android.annotation.SuppressLint;

import com.taldera.sdk.data.encryption.FileListener;
import com.taldera.sdk.data.messages.gateway.AdvertisedExternalAddress;
import com.taldera.sdk.data.messages.gateway.GTGatewayAdvertisementData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GTGatewayManager {

    private static GTGatewayManager instance;

    private final List<GatewayGidData> gatewayGidDataList = new ArrayList<>();
    /**
     * Filled from list entries; when two entries share a remote gid, the one indexed last wins.
     */
    private final Map<Long, GatewayGidData> gidDataByRemoteGid;
    private final List<GatewayAdvertisementListener> advertisementListeners;

    @SuppressLint("UseSparseArrays")
    private GTGatewayManager() {
        gidDataByRemoteGid = new HashMap<>();
        advertisementListeners = new ArrayList<>();
    }

    public static GTGatewayManager getInstance() {
        if (instance == null) {
            synchronized (GTGatewayManager.class) {
                if (instance == null) {
                    instance = new GTGatewayManager();
                }
            }
        }
        return instance;
    }

    /**
     * Ignores a remote gid already in the map, so repeated calls add one entry; the new entry has
     * a null description and listeners receive it as a one-element list.
     */
    void addGateway(long senderGid, long remoteGid) {
        if (!containsRemoteGid(remoteGid)) {
            GatewayGidData data = new GatewayGidData(senderGid, remoteGid, null);
            gatewayGidDataList.add(data);
            gidDataByRemoteGid.put(remoteGid, data);
            notifyAdvertisementListeners(Collections.singletonList(data));
            GatewayGidCache.saveGidsAsync(gatewayGidDataList);
        }
    }

    /**
     * For an advertisement with two addresses, one already known, the list grows by one, the known
     * entry is replaced in place, and listeners receive both entries, not just the new one.
     */
    void handleAdvertisement(GTGatewayAdvertisementData data) {
        List<AdvertisedExternalAddress> addresses = data.getAdvertisedExternalAddresses();
        List<GatewayGidData> gidDataList = new ArrayList<>(addresses.size());
        for (AdvertisedExternalAddress address : addresses) {
            GatewayGidData gatewayGidData = new GatewayGidData(data.getSenderGID(), address.getExternalGid(), address.getDescription());

            gidDataList.add(gatewayGidData);
            int index = gatewayGidDataList.indexOf(gatewayGidData);
            if (index == -1) {
                gatewayGidDataList.add(gatewayGidData);
            } else {
                gatewayGidDataList.set(index, gatewayGidData);
            }
        }
        // Indexing after the loop points the map at the new objects, so getGatewayGidData returns
        // the latest description.
        indexGatewayData(gidDataList);
        notifyAdvertisementListeners(gidDataList);
        GatewayGidCache.saveGidsAsync(gatewayGidDataList);
    }

    boolean containsRemoteGid(long remoteGid) {
        return gidDataByRemoteGid.containsKey(remoteGid);
    }

    public void addGatewayAdvertisementListener(GatewayAdvertisementListener listener) {
        synchronized (advertisementListeners) {
            if (!advertisementListeners.contains(listener)) {
                advertisementListeners.add(listener);
            }
        }
    }

    public void removeGatewayAdvertisementListener(GatewayAdvertisementListener listener) {
        synchronized (advertisementListeners) {
            advertisementListeners.remove(listener);
        }
    }

    /**
     * Returns the live list, not a copy, so callers see later updates and any change they make
     * alters the manager's state.
     */
    public List<GatewayGidData> getGatewayGidDataList() {
        return gatewayGidDataList;
    }

    GatewayGidData getGatewayGidData(long remoteGid) {
        if (containsRemoteGid(remoteGid)) {
            return gidDataByRemoteGid.get(remoteGid);
        } else {
            return null;
        }
    }

    public void loadGatewayGidData(final FileListener listener) {
        GatewayGidCache.loadGidsAsync(new GatewayGidCache.GatewayGidListener() {
            @Override
            public void onGatewayGidsLoaded(List<GatewayGidData> data) {
                gatewayGidDataList.clear();
                gatewayGidDataList.addAll(data);
                // The map is cleared before reindexing so gids missing from the cache no longer
                // resolve.
                gidDataByRemoteGid.clear();

                indexGatewayData(data);
                listener.didLoadData();
            }
        });
    }

    private void indexGatewayData(List<GatewayGidData> gidDataList) {
        for (GatewayGidData gidData : gidDataList) {
            gidDataByRemoteGid.put(gidData.getRemoteGid(), gidData);
        }
    }

    /**
     * A listener must not add or remove listeners from inside onReceivedNewGateways: the same
     * thread can re-enter the lock, and changing the list mid-iteration throws
     * ConcurrentModificationException.
     */
    private void notifyAdvertisementListeners(List<GatewayGidData> gidDataList) {
        synchronized (advertisementListeners) {
            for (GatewayAdvertisementListener listener : advertisementListeners) {
                listener.onReceivedNewGateways(gidDataList);
            }
        }
    }

    public interface GatewayAdvertisementListener {

        void onReceivedNewGateways(List<GatewayGidData> gidData);
    }
}
