package com.taldera.sdk.data;

/**
 * This class represents all of the network configuration values which can be set for a taldera.
 */
public final class NetworkMode
{
    /**
     * A boolean value that represents if the the taldeRa should attempt to route messages that are meant for other devices.
     * <p>
     * for the set network mode command, this value can be ignored if {@link #isTransmitting} is {@code false}.
     */
    public boolean isMeshing;
    /**
     * A boolean that represents whether or not the taldera will transmit any data.
     */
    public boolean isTransmitting;
    /**
     * A boolean representing whether or not the taldeRa will "rebroadcast" Shout messages.
     * <p>
     * for the set network mode command, this value can be ignored if {@link #isTransmitting} is {@code false}.
     */
    public boolean isFloodingShout;
    /**
     * A boolean representing whether or not the taldeRa will "rebroadcast" group messages that don't match its own group GID.
     * <p>
     * for the set network mode command, this value can be ignored if {@link #isTransmitting} is {@code false}.
     */
    public boolean isFloodingGroup;
    /**
     * A boolean representing whether or not the taldeRa will "rebroadcast" private messages that don't match its own group GID.
     * <p>
     * for the set network mode command, this value can be ignored if {@link #isTransmitting} is {@code false}.
     */
    public boolean isFloodingPrivate;
    /**
     * A boolean representing whether or not the taldeRa will "rebroadcast" emergency messages.
     * <p>
     * for the set network mode command, this value can be ignored if {@link #isTransmitting} is {@code false}.
     */
    public boolean isFloodingEmergency;

    /**
     * The basic constructor which is equivalent to the typical default values.  The default values can be changed after the object has been initialized.
     */
    public NetworkMode()
    {
        // By default the taldeRa routes and transmits. It rebroadcasts private and emergency
        // traffic but not shout or group traffic.
        this.isMeshing = true;
        this.isTransmitting = true;
        this.isFloodingShout = false;
        this.isFloodingGroup = false;
        this.isFloodingPrivate = true;
        this.isFloodingEmergency = true;
    }

    /**
     * A copy constructor which takes all of the values from another instance.
     *
     * @param sourceNetworkMode The {@link NetworkMode} to use when creating this new instance.
     */
    public NetworkMode(NetworkMode sourceNetworkMode)
    {
        // Copies every flag one by one. A null source throws NullPointerException.
        this.isMeshing = sourceNetworkMode.isMeshing;
        this.isTransmitting = sourceNetworkMode.isTransmitting;
        this.isFloodingShout = sourceNetworkMode.isFloodingShout;
        this.isFloodingGroup = sourceNetworkMode.isFloodingGroup;
        this.isFloodingPrivate = sourceNetworkMode.isFloodingPrivate;
        this.isFloodingEmergency = sourceNetworkMode.isFloodingEmergency;
    }

    /**
     * Additional "helper" method to determine whether or not the taldeRa is in the "listen-only" mode.
     * <p>
     * This method is essentially just checking this object's isMeshing and isTransmitting properties to be false.
     *
     * @return Whether or not the taldeRa is in the "listen-only" mode.
     */
    public boolean isListenOnlyModeActive()
    {
        // Only these two flags are checked. Flooding flags may still be true while listen-only is
        // reported as active.
        return !this.isMeshing && !this.isTransmitting;
    }

    /**
     * Setter method for the "listen-only" mode.
     *
     * @param listenOnlyModeOn Boolean as to whether or not to turn on the "listen-only" settings on the taldeRa.
     */
    public void setListenOnlyMode(boolean listenOnlyModeOn)
    {
        // Turning listen-only off sets both meshing and transmitting to true, even if only one was
        // on before. The flooding flags are left untouched.
        this.isMeshing = !listenOnlyModeOn;
        this.isTransmitting = !listenOnlyModeOn;
    }

}
