/*
 * Process-wide singleton holding the broadcast keys that EncryptionDataHandler uses to encrypt and
 * decrypt shout messages. loadKeys() fills the list from BroadcastKeyStore through a callback and
 * then notifies the FileListener; until that callback runs the list is empty and lookups find
 * nothing. getAllKeys hands out copies, while getKeyWithName returns the stored object itself.
 * Deleting the key that BroadcastEncryptionCache names as selected also clears that selection.
 */
package com.taldera.sdk.data.encryption;

import java.util.ArrayList;
import java.util.List;

/**
 * In-memory list of broadcast keys, unique by name. Every change rewrites the whole list through
 * BroadcastKeyStore. The list is used under the manager's lock.
 */
final public class BroadcastEncryptionKeyManager
{
    private static BroadcastEncryptionKeyManager instance;
    private final List<BroadcastEncryptionKey> keys;

    private BroadcastEncryptionKeyManager()
    {
        keys = new ArrayList<>();
    }

    /**
     * Callers hold the manager's lock; a null name matches nothing because equals(null) is false.
     */
    private boolean containsKeyWithName(String name)
    {
        for (BroadcastEncryptionKey key : keys)
        {
            if (key.getName().equals(name))
            {
                return true;
            }
        }
        return false;
    }

    public static BroadcastEncryptionKeyManager getInstance()
    {
        if (instance == null)
        {
            synchronized (BroadcastEncryptionKeyManager.class)
            {
                if (instance == null)
                {
                    instance = new BroadcastEncryptionKeyManager();
                }
            }
        }
        return instance;
    }

    public synchronized boolean addNewKey(BroadcastEncryptionKey key)
    {
        if (containsKeyWithName(key.getName()))
        {
            return false;
        }

        keys.add(key);
        BroadcastKeyStore.saveBroadcastKeys(keys);
        return true;
    }

    /**
     * Replacing removes the first same-named entry and appends the new one, so a replaced key
     * moves to the end of the list; decryptWithAnyKey in EncryptionDataHandler tries keys in list
     * order.
     */
    public synchronized void addNewKeyAndOverwrite(BroadcastEncryptionKey key)
    {
        for (int i = 0; i < this.keys.size(); i++)
        {
            BroadcastEncryptionKey currentKey = keys.get(i);
            if (currentKey.getName().equals(key.getName()))
            {
                keys.remove(currentKey);
                break;
            }
        }

        keys.add(key);
        BroadcastKeyStore.saveBroadcastKeys(keys);
    }

    public synchronized void clearAllKeys()
    {
        keys.clear();
        BroadcastKeyStore.saveBroadcastKeys(keys);
    }

    /**
     * Returns false without generating key bytes when the name is taken; otherwise the
     * AesKeyGenerator output becomes the new key.
     */
    public synchronized boolean createAndAddNewKey(String name)
    {
        if (containsKeyWithName(name))
        {
            return false;
        }

        byte[] keyData = AesKeyGenerator.generateKey();
        BroadcastEncryptionKey createdKey = new BroadcastEncryptionKey(name, keyData);
        keys.add(createdKey);
        BroadcastKeyStore.saveBroadcastKeys(keys);
        return true;
    }

    public synchronized boolean deleteKeyWithName(String name)
    {
        // The selection is read once before the scan; only the entry whose name equals it triggers
        // clearing the selection.
        String selectedEncryptionKeyName = BroadcastEncryptionCache.getSelectedKeyName();

        for (int i = 0; i < this.keys.size(); i++)
        {
            BroadcastEncryptionKey broadcastEncryptionKey = keys.get(i);
            if (broadcastEncryptionKey.getName().equals(name))
            {
                if (selectedEncryptionKeyName != null && selectedEncryptionKeyName.equals(broadcastEncryptionKey.getName()))
                {
                    BroadcastEncryptionCache.clearSelectedKey();
                }

                keys.remove(broadcastEncryptionKey);
                BroadcastKeyStore.saveBroadcastKeys(keys);
                return true;
            }
        }

        return false;
    }

    public synchronized List<BroadcastEncryptionKey> getAllKeys()
    {
        List<BroadcastEncryptionKey> copyKeys = new ArrayList<>(this.keys.size());

        for (BroadcastEncryptionKey key : this.keys)
        {
            copyKeys.add(new BroadcastEncryptionKey(key));
        }

        return copyKeys;
    }

    /**
     * With a null name, as when no broadcast key is selected, this returns null.
     */
    public synchronized BroadcastEncryptionKey getKeyWithName(String name)
    {

        for (BroadcastEncryptionKey key : keys)
        {
            if (key.getName().equals(name))
            {
                return key;
            }
        }

        return null;
    }

    public synchronized boolean hasKeys()
    {
        return !keys.isEmpty();
    }

    public void loadKeys(final FileListener listener)
    {
        BroadcastKeyStore.loadBroadcastKeys(new BroadcastKeyStore.BroadcastKeysListener()
            {
                @Override
                public void onKeysLoaded(List<BroadcastEncryptionKey> keys)
                {
                    // The app's thread uses the list too, so it changes under the manager's lock.
                    synchronized (BroadcastEncryptionKeyManager.this)
                    {
                        BroadcastEncryptionKeyManager.this.keys.clear();
                        BroadcastEncryptionKeyManager.this.keys.addAll(keys);
                    }
                    // The listener runs after the lock is released and after the new list is in
                    // place, so any lookup it makes sees the loaded keys.
                    listener.didLoadData();
                }
            }
        );
    }
}
