package com.taldera.sdk.data;

import android.content.Context;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.caches.FrequencySetCache;
import com.taldera.sdk.caches.LedStatusCache;
import com.taldera.sdk.caches.NetworkModeCache;
import com.taldera.sdk.connection.GTConnectionError;
import com.taldera.sdk.connection.GTConnectionManager;
import com.taldera.sdk.connection.GTConnectionState;
import com.taldera.sdk.data.encryption.GroupSecretManager;
import com.taldera.sdk.data.encryption.PublicKeyManager;
import com.taldera.sdk.data.frequencies.GTFrequencyChannel;
import com.taldera.sdk.data.groups.GroupAckInfo;
import com.taldera.sdk.data.groups.GroupMemberInfo;
import com.taldera.sdk.data.groups.GroupMembershipTable;
import com.taldera.sdk.data.messages.GTBaseMessageData;
import com.taldera.sdk.data.messages.GTFileTransferUnitMessageData;
import com.taldera.sdk.data.messages.GTGroupCreationMessageData;
import com.taldera.sdk.data.messages.GTMeshPublicKeyRequestMessageData;
import com.taldera.sdk.data.messages.GTMeshPublicKeyResponseMessageData;
import com.taldera.sdk.data.messages.GTMessageData;
import com.taldera.sdk.data.messages.GTPublicKeyFirmwareResponseMessageData;
import com.taldera.sdk.data.messages.GTPublicKeyRequestMessageData;
import com.taldera.sdk.data.messages.GTPublicKeyUserResponseMessageData;
import com.taldera.sdk.data.messages.gateway.GTGatewayAdvertisementData;
import com.taldera.sdk.data.user.User;
import com.taldera.sdk.data.user.UserDataStore;
import com.taldera.sdk.exceptions.GTDataMissingException;
import com.taldera.sdk.frequency.PowerLevel;
import com.taldera.sdk.ftp.GTFileTransferTaskManager;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.responses.BasicDebuggingInfoData;
import com.taldera.sdk.responses.BluetoothDebugValues;
import com.taldera.sdk.responses.DetailedDebuggingInfoData;
import com.taldera.sdk.responses.RssiInfo;
import com.taldera.sdk.responses.SystemInfoResponseData;
import com.taldera.sdk.utils.BroadcastUtils;
import com.taldera.sdk.utils.ByteUtils;
import com.taldera.sdk.utils.EndianUtils;
import com.taldera.sdk.utils.HopCache;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Command Center is used for the acceptance, processing, and dispatch of {@link GTCommand}s and the device responses.
 */
public final class GTCommandCenter implements GTConnectionManager.GTConnectionListener,
        GTConnectionManager.GTDeviceTypeChangedListener,
        CommandQueue.QueueListener, CommandWriter {

    /**
     * The local maintained instance for the GTCommandCenter
     */
    private static GTCommandCenter instance;
    private final CommandQueue commandQueue = new CommandQueue(this);
    private CommandIdentity timeoutProvider;
    GTCommandFactory commandFactory;
    private GTDeviceType deviceType;
    private boolean pullInProgress;
    private CommandMode commandMode;
    private final List<GTDeviceAlertListener> deviceAlertListeners = new ArrayList<>();
    private final BatteryStateNotifier batteryStateMonitor = new BatteryStateNotifier();
    //Used for message callback to notify a receipt has been received and it was able to be parsed
    private GTMessageListener messageListener;
    private GTKeyExchangeListener keyExchangeListener;
    private GTFileTransferTaskManager fileTransferTaskManager = GTFileTransferTaskManager.getInstance();

    public interface GTMessageListener {
        void onIncomingMessage(GTBaseMessageData messageData);

        void onIncomingMessage(GTMessageData messageData);
    }

    public interface GTKeyExchangeListener {
        void onAdditionalKeyExchangeTriggered(long senderGid);
    }

    public interface GTDeviceAlertListener {
        void onDeviceAlertPulled(DeviceAlertResult deviceAlertResult);
    }

    /* Private Constructor */
    private GTCommandCenter() {
    }

    /**
     * Get the instance of the GTCommandCenter
     */
    public static GTCommandCenter getInstance() {
        if (instance == null) {
            instance = new GTCommandCenter();
        }

        return instance;
    }

    @Override
    public void onConnectionStateUpdated(GTConnectionState connectionState) {
        switch (connectionState) {
            case CONNECTED:
                // The queue was paused when the device went away.
                commandQueue.resume();
                CommandQueueBuilder.queueStartupCommands(deviceType, commandFactory);
                break;
            case DISCONNECTED:
                CommandRateLimiter.clearTimeoutOverride();
                break;
        }
    }

    @Override
    public void onConnectionError(GTConnectionState connectionState, GTConnectionError connectionError) {
        onConnectionStateUpdated(connectionState);
    }

    @Override
    public void onDeviceTypeChanged(GTDeviceType gtDeviceType) {
        deviceType = gtDeviceType;
        switch (deviceType) {
            case V1:
            case NRF:
            case MESH:
            case PRO:
                commandMode = CommandMode.BLUETOOTH;
                break;
            case PRO_USB:
                commandMode = CommandMode.USB;
                break;
        }
        reinitializeCommandSystem();
    }

    @Override
    public void onWriteCommandPackets(GTCommand command) {
        GTConnectionManager.getInstance().writeCommand(command);
    }

    @Override
    public void onIncomingMessageData(final GTMessageData messageData) {
        GTBaseMessageData baseMessageData = null;

        try {
            baseMessageData = MessageParser.parseMessage(messageData.getDataToProcess(), messageData);
        } catch (GTDataMissingException e) {
            Logger.w(e);
        }

        if (baseMessageData == null) {
            TaldeRa.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (messageListener != null) {
                        messageListener.onIncomingMessage(messageData);
                    }
                }
            });
        } else {
            if (baseMessageData instanceof GTPublicKeyFirmwareResponseMessageData) {
                final GTPublicKeyFirmwareResponseMessageData firmwareData = (GTPublicKeyFirmwareResponseMessageData) baseMessageData;
                Logger.d("RECEIVED NEW PUBLIC KEY FROM FIRMWARE - GID: %s PUBLIC KEY: %s", Long.toString(firmwareData.getSenderGID()), ByteUtils.bytesToHexString(firmwareData.getPublicKey()));
                PublicKeyManager.getInstance().addPublicKey(TaldeRa.getContext(), baseMessageData.getSenderGID(), firmwareData.getPublicKey(), true);
                PublicKeySyncManager.getInstance().syncWithDevice(deviceType);
                return;
            }

            if (baseMessageData instanceof GTPublicKeyUserResponseMessageData) {
                final GTPublicKeyUserResponseMessageData userData = (GTPublicKeyUserResponseMessageData) baseMessageData;
                Logger.d("RECEIVED NEW PUBLIC KEY FROM USER - GID: %s PUBLIC KEY: %s", Long.toString(userData.getSenderGID()), ByteUtils.bytesToHexString(userData.getPublicKey()));
                PublicKeyManager.getInstance().addPublicKey(TaldeRa.getContext(), baseMessageData.getSenderGID(), userData.getPublicKey());
                PublicKeySyncManager.getInstance().syncWithDevice(deviceType);
                return;
            }

            if (baseMessageData instanceof GTPublicKeyRequestMessageData) {
                Logger.d("RECEIVED PUBLIC KEY REQUEST FROM USER: %d", baseMessageData.getSenderGID());
                sendPublicKeyResponse(TaldeRa.getContext(), baseMessageData.getSenderGID());
                return;
            }

            if (baseMessageData instanceof GTGroupCreationMessageData) {
                GTGroupCreationMessageData messageInstance = (GTGroupCreationMessageData) baseMessageData;
                GroupMembershipTable.getInstance().addGroupFromInfo(TaldeRa.getContext(), messageInstance.getGroupMembersInfo(), messageInstance.getGroupGID());
                registerNewGroup(messageInstance.getGroupGID(), messageInstance.getSharedSecret());
            } else if (baseMessageData instanceof GTFileTransferUnitMessageData) {
                GTFileTransferUnitMessageData messageInstance = (GTFileTransferUnitMessageData) baseMessageData;
                handleFileTransferUnit(messageInstance);
                return;
            } else if (baseMessageData instanceof GTMeshPublicKeyRequestMessageData) {
                final GTMeshPublicKeyRequestMessageData meshDeviceRequestData = (GTMeshPublicKeyRequestMessageData) baseMessageData;

                final long senderGID = meshDeviceRequestData.getSenderGID();

                byte[] publicKey = meshDeviceRequestData.getPublicKey();

                if (PublicKeyManager.getInstance().hasDifferentExistingPublicKey(meshDeviceRequestData.getSenderGID(), meshDeviceRequestData.getPublicKey())) {
                    TaldeRa.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (keyExchangeListener != null) {
                                keyExchangeListener.onAdditionalKeyExchangeTriggered(senderGID);
                            }
                        }
                    });
                }

                Logger.d("GID: %d Requested our public key and sent us their new public key: %s", senderGID, ByteUtils.bytesToHexString(publicKey));

                PublicKeyManager.getInstance().addPublicKey(TaldeRa.getContext(), senderGID, publicKey);

                sendMeshPublicKeyResponse(senderGID);

                PublicKeySyncManager.getInstance().syncWithDevice(deviceType);

                return;
            } else if (baseMessageData instanceof GTMeshPublicKeyResponseMessageData) {
                final GTMeshPublicKeyResponseMessageData responseData = (GTMeshPublicKeyResponseMessageData) baseMessageData;

                final long senderGID = responseData.getSenderGID();
                byte[] publicKey = responseData.getPublicKey();

                if (PublicKeyManager.getInstance().hasDifferentExistingPublicKey(responseData.getSenderGID(), responseData.getPublicKey())) {
                    TaldeRa.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (keyExchangeListener != null) {
                                keyExchangeListener.onAdditionalKeyExchangeTriggered(senderGID);
                            }
                        }
                    });
                }

                Logger.d("GID: %d Sent us their public key: %s", senderGID, ByteUtils.bytesToHexString(publicKey));

                PublicKeyManager.getInstance().addPublicKey(TaldeRa.getContext(), senderGID, publicKey);
                PublicKeyManager.getInstance().setPublicKeyState(TaldeRa.getContext(), senderGID, true);

                PendingCommandQueue.sendPendingForGid(senderGID);

                PublicKeySyncManager.getInstance().syncWithDevice(deviceType);
                return;
            } else if (baseMessageData instanceof GTGatewayAdvertisementData) {
                Logger.d("Received gateway advertisement from: %d", messageData.getSenderGID());
                GTGatewayAdvertisementData advertisementData = (GTGatewayAdvertisementData) baseMessageData;
                GTGatewayManager.getInstance().handleAdvertisement(advertisementData);
                return;
            }

            final GTBaseMessageData message = baseMessageData;

            //Call the callback listener if valid
            TaldeRa.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (messageListener != null) {
                        messageListener.onIncomingMessage(message);
                    }
                }
            });
        }
    }

    /*
       Public SDK Level Use Functions
     */

    /**
     * Send a command to the device.
     *
     * @param gtCommand the command for the device
     */
    public void queueCommand(final GTCommand gtCommand) {

        if (TaldeRa.tokenIsVerified()) {
            commandQueue.enqueue(gtCommand);
        } else {
            //the token hasn't been verified, cancel the command and dispatch an error that
            //the developer has not used a valid token id
            if (gtCommand.errorListener != null) {
                gtCommand.errorListener.onError(GTError.invalidAppToken());
            }
        }
    }

    /**
     * Pause the command queue.
     */
    public void pauseQueue() {
        commandQueue.pause();
    }

    /**
     * Abort the current command by clearing it from the command queue.
     */
    public void abortCurrentCommand() {
        Logger.d("ABORTING CURRENT COMMAND");
        commandQueue.currentCommand = null;
    }

    /**
     * Dispatch the response received from the device for the current command.
     *
     * @param responseBytes the raw response data
     */
    public void dispatchResponse(byte[] responseBytes) {
        boolean hasStartMarker = ResponseParser.hasStartMarker(responseBytes);

        GTCommand currentCommand = commandQueue.currentCommand;
        GTResponse response = ResponseParser.parseResponseWithMode(responseBytes, currentCommand, hasStartMarker);
        if (currentCommand == null) {
            Logger.w("Current command was null. Cannot dispatch response");
        } else if (!hasStartMarker && currentCommand.sequenceNumber != response.getSequenceNumber()) {
            Logger.w("RESPONSE SEQ ID %d DID NOT MATCH CURRENT COMMAND SEQ ID %d", response.getSequenceNumber(), currentCommand.sequenceNumber);
        } else {
            commandQueue.currentCommand = null;
            ResponseHandler.handleResponse(response, currentCommand);
            commandQueue.processNext();
        }
    }

    /**
     * Add a {@link BatteryStateListener} to the manager
     *
     * @param listener the battery state listener
     */
    public void addBatteryStateListener(BatteryStateListener listener) {
        batteryStateMonitor.addListener(listener);
    }

    /**
     * Remove a {@link BatteryStateListener} from the manager
     *
     * @param listener the battery state listener
     */
    public void removeBatteryStateListener(BatteryStateListener listener) {
        batteryStateMonitor.removeListener(listener);
    }

    /**
     * Set the battery charging state on the manager.
     *
     * @param isCharging charging state of the device
     */
    public void handleDeviceChargingState(boolean isCharging) {
        batteryStateMonitor.setCharging(isCharging);
    }

    /**
     * @return whether the device is charging
     */
    public boolean isDeviceCharging() {
        return batteryStateMonitor.isCharging();
    }

    void drainCommandQueue() {
        commandQueue.drain();
    }

    /**
     * Enqueue the commands with the given priority
     *
     * @param commands List of {@link GTCommand}s
     */
    void enqueueCommandsWithPriority(ArrayList<GTCommand> commands, int priorityLevel) {
        if (TaldeRa.tokenIsVerified()) {
            commandQueue.enqueueAll(commands, priorityLevel);
        } else {
            //the token hasn't been verified, cancel the commands and dispatch an error that
            //the developer has not used a valid token id
            for (GTCommand gtCommand : commands) {
                if (gtCommand.errorListener != null) {
                    gtCommand.errorListener.onError(GTError.invalidAppToken());
                }
            }
        }
    }

    /**
     * Registers a callback for incoming messages.
     *
     * @param gtMessageListener {@link GTMessageListener}
     */
    public void setMessageListener(GTMessageListener gtMessageListener) {
        this.messageListener = gtMessageListener;
    }

    public void setGtKeyExchangeListener(GTKeyExchangeListener keyExchangeListener) {
        this.keyExchangeListener = keyExchangeListener;
    }

    /*
        Commands
     */

    /**
     * Pull a message from the device memory.
     * <p>
     * While a pull is in progress, further pulls are blocked unless the last one was more than 24 seconds ago.
     */
    public void sendGetMessageRequest() {
        synchronized (this) {
            long currentTime = System.nanoTime() / 1000000;
            long lastPullDifference = currentTime - commandQueue.lastPullMs;

            if (pullInProgress) {
                if (lastPullDifference > 24000) {
                    commandQueue.lastPullMs = currentTime;
                    Logger.d("ADDING GET TO PULL MESSAGE");
                    queueGetMessage();
                } else {
                    Logger.d("BLOCKING GET. ALREADY PULLED RECENTLY.");
                }
            } else {
                Logger.d("ADDING GET TO PULL MESSAGE");
                queueGetMessage();
            }
        }
    }


    /**
     * Send a keep alive command.
     *
     * @param responseListener The listener for the response
     * @param errorListener    The listener for the error
     */
    public void sendGetKeepAliveRequest(GTCommand.GTCommandResponseListener responseListener, final GTErrorListener errorListener) {
        queueCommand(commandFactory.createGetKeepAliveCommand(responseListener, errorListener));
    }

    /**
     * Send a echo command and respond with a {@link GTCommand.GTCommandResponseListener}
     *
     * @param responseListener The response listener
     * @param errorListener    The error listener
     */
    public void sendEchoCommand(GTCommand.GTCommandResponseListener responseListener, final GTErrorListener errorListener) {
        queueCommand(commandFactory.createEchoCommand(responseListener, errorListener));
    }

    /**
     * Begin emergency beacon broadcasting.
     *
     * @param responseListener Response listener for the command
     * @param errorListener    Error listener for the command
     */
    public void startEmergencyBeaconBroadcast(GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command;
        if (deviceType == GTDeviceType.V1) {
            command = commandFactory.createEmergencyBeaconCommand(true, responseListener, errorListener);
        } else {
            command = commandFactory.createEmergencyBeaconAltCommand(true, responseListener, errorListener);
        }
        queueCommand(command);
    }

    /**
     * Stop emergency beacon broadcasting.
     *
     * @param responseListener Response listener for the command
     * @param errorListener    Error listener for the command
     */
    public void stopEmergencyBeaconBroadcast(GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand command;
        if (deviceType == GTDeviceType.V1) {
            command = commandFactory.createEmergencyBeaconCommand(false, responseListener, errorListener);
        } else {
            command = commandFactory.createEmergencyBeaconAltCommand(false, responseListener, errorListener);
        }
        queueCommand(command);
    }

    /**
     * Get the status of the Emergency Beacon broadcast feature.
     */
    public void getEmergencyBeaconBroadcastStatus(final GTEmergencyBeaconStatusListener emergencyBeaconStatusListener, GTErrorListener responseErrorListener) {
        GTCommand command;
        final boolean isV1Device = deviceType == GTDeviceType.V1;

        GTCommand.GTCommandResponseListener responseCallback = new GTCommand.GTCommandResponseListener() {
            @Override
            public void onResponse(GTResponse response) {
                boolean eBeaconOn = false;

                if (response.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE) {

                    //get the TLV from the response data
                    ArrayList<TLVSection> tlvSectionArray = TLVSection.tlvSectionsFromDataEmptyListIfException(response.getMessageData());

                    int tlvType = isV1Device ? 11 : 52;

                    for (TLVSection section : tlvSectionArray) {
                        if (section.getType() == tlvType) {
                            eBeaconOn = EndianUtils.bytesToBoolean(section.getValue());
                            break;
                        }
                    }
                }

                emergencyBeaconStatusListener.onStatusReceived(eBeaconOn);
            }
        };

        if (isV1Device) {
            command = commandFactory.createGetBeaconStatusCommand(responseCallback, responseErrorListener);
        } else {
            command = commandFactory.createGetBeaconStatusAltCommand(responseCallback, responseErrorListener);
        }

        queueCommand(command);
    }

    /**
     * Store a date time emergency message on older V1 devices.
     *
     * @param messageText      The message
     * @param responseListener The listener for the response
     * @param errorListener    The listener for the error
     */
    public void sendStoreDateTimeEmergencyMessageV1(String messageText, GTCommand.GTCommandResponseListener responseListener,
                                                    GTErrorListener errorListener) {
        queueCommand(commandFactory.createStoreDateTimeCommand(messageText, responseListener, errorListener));
    }

    /**
     * Store a date time emergency message.
     * <p>
     * Reports an invalid data error if the command could not be created.
     *
     * @param messageText      The message
     * @param responseListener The response listener
     * @param errorListener    The error listener
     */
    public void sendStoreDateTimeEmergencyMessage(String messageText, GTCommand.GTCommandResponseListener responseListener,
                                                  GTErrorListener errorListener) {
        GTCommand storeCommand = commandFactory.createStoreEmergencyMessageCommand(messageText, responseListener, errorListener);
        if (storeCommand == null) {
            if (errorListener != null) {
                errorListener.onError(GTError.invalidDataError());
            }
            return;
        }
        queueCommand(storeCommand);
    }

    /**
     * Set state of the firmware's LED, caching it on a positive response.
     *
     * @param responseListener Response listener for the command
     * @param errorListener    Error listener for the command
     * @param newLedState      The new LED state
     */
    public void sendSetLedActive(final GTCommand.GTCommandResponseListener responseListener, final GTErrorListener errorListener, final boolean newLedState) {
        GTCommand command = commandFactory.createSetLedActiveCommand(new GTCommand.GTCommandResponseListener() {
            @Override
            public void onResponse(GTResponse gtResponse) {
                if (gtResponse.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE) {
                    LedStatusCache.setLedActive(newLedState);
                }
                responseListener.onResponse(gtResponse);
            }
        }, errorListener, newLedState);

        queueCommand(command);
    }

    /**
     * Set the GID on the device.
     * <p>
     * The previous user's GID is deleted; if it differs from the new one, a new personal key pair is generated and set.
     *
     * @param gid               the GID to set on the device
     * @param name              the device name
     * @param responseListener  the response listener
     * @param errorListener the error listener for the command
     */
    public void setTaldeRaGID(long gid, String name, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {

        if (!GTCommandValidator.validateSetTaldeRaGID(gid, errorListener)) {
            return;
        }

        User beforeUser = UserDataStore.getInstance().getCurrentUser();

        if (beforeUser != null) {
            deleteGID(beforeUser.getGID(), errorListener);

            if (beforeUser.getGID() != gid) {
                com.taldera.sdk.data.encryption.SecurityManager.generatePersonalKeyPair(TaldeRa.getContext());

                GTCommand setKeyPair = commandFactory.createSetPublicKeyCommand();
                queueCommand(setKeyPair);
            }
        }

        UserDataStore.getInstance().registerUser(name, gid);
        GTCommand setGidCommand = commandFactory.createSetGidCommand(Destination.forGid(gid), responseListener, errorListener);
        queueCommand(setGidCommand);
    }

    /**
     * Set the GID on the device.
     *
     * @param gid            the GID to set on the device
     * @param name           the device name
     * @param errorListener the error listener for the command
     */
    public void setTaldeRaGID(long gid, String name, GTErrorListener errorListener) {

        setTaldeRaGID(gid, name, null, errorListener);
    }

    /**
     * Send a message to a GID.
     *
     * @param messageBytes The body of the message to send
     * @param destinationGID          Destination
     * @param responseListener          The response listener for the command
     * @param errorListener           Message error callback
     * @param encryptedMessage        Whether or not you would like to encrypt the message
     */
    public void sendMessage(byte[] messageBytes,
                            long destinationGID,
                            GTSendCommandResponseListener responseListener,
                            GTErrorListener errorListener,
                            boolean encryptedMessage) {
        sendMessageInternal(messageBytes, destinationGID, responseListener, errorListener, encryptedMessage, HopCache.getMinHopCount(), false, -1, false);
    }


    /**
     * Send a message to a GID.
     * <p>
     * This version of the sendMessage command is the same as {@link #sendMessage(byte[], long, GTSendCommandResponseListener, GTErrorListener, boolean)},
     * but allows you to set ackRequested.
     *
     * @param messageBytes The body of the message to send
     * @param destinationGID          Destination
     * @param responseListener          The response listener for the command
     * @param errorListener           Message error callback
     * @param encryptedMessage        Whether or not you would like to encrypt the message
     * @param ackRequested            Request ack from final destination
     */
    public void sendMessage(byte[] messageBytes,
                            long destinationGID,
                            GTSendCommandResponseListener responseListener,
                            GTErrorListener errorListener,
                            boolean encryptedMessage,
                            boolean ackRequested) {
        sendMessageInternal(messageBytes, destinationGID, responseListener, errorListener, encryptedMessage, HopCache.getMinHopCount(), false, -1, ackRequested);
    }

    /**
     * Re-send a message that failed to be sent.
     *
     * @param messageData        The body of the message to resend
     * @param destinationGID     Destination
     * @param responseListener   The response listener for the command
     * @param errorListener      Message error callback
     * @param encryptedMessage   Whether or not you would like to encrypt the message
     * @param singleHop          Keeps the message at its hop count, with no sends at further hop counts
     * @param resendId           The resend id of the message
     * @param ackRequested       Whether an ack is requested from the mesh network
     */
    public void resendMessage(byte[] messageData, long destinationGID, GTSendCommandResponseListener responseListener,
                              GTErrorListener errorListener, boolean encryptedMessage, boolean singleHop, int resendId, boolean ackRequested) {
        sendMessageInternal(messageData, destinationGID, responseListener, errorListener, encryptedMessage, HopCache.getMinHopCount(), singleHop, resendId, ackRequested);
    }

    /**
     * Broadcast a message to taldera network.
     *
     * @param messageData      The array of bytes make up the body of the message for the broadcast message
     * @param responseListener The response listener for the command
     * @param errorListener    The error listener for the command
     */
    public void sendBroadcastMessage(byte[] messageData,
                                     GTSendCommandResponseListener responseListener,
                                     GTErrorListener errorListener) {
        if (!GTCommandValidator.validateBroadcast(messageData, errorListener)) {
            return;
        }

        Destination broadcastDestination = Destination.forGid(GIDUtils.SHOUT_GID);

        GTCommand broadcastCommand = commandFactory.createSendMessageCommand(messageData, broadcastDestination, responseListener, errorListener, isBroadcastEncrypted());
        queueCommand(broadcastCommand);
    }

    /**
     * Broadcast a message to taldera network.
     *
     * @param messageData      The array of bytes make up the body of the message for the broadcast message
     * @param ackRequested     Whether an ack is requested from the mesh network
     * @param responseListener The response listener for the command
     * @param errorListener    The error listener for the command
     */
    public void sendBroadcastMessage(byte[] messageData,
                                     boolean ackRequested,
                                     GTSendCommandResponseListener responseListener,
                                     GTErrorListener errorListener) {

        if (!GTCommandValidator.validateBroadcast(messageData, errorListener)) {
            return;
        }

        Destination broadcastDestination = Destination.forGid(GIDUtils.SHOUT_GID);

        GTCommand broadcastCommand = commandFactory.buildSendMessageCommand(messageData, broadcastDestination, responseListener, errorListener, isBroadcastEncrypted(), HopCache.getMinHopCount(), false, -1, ackRequested);
        queueCommand(broadcastCommand);
    }

    /**
     * Resend a broadcast message that failed to be sent.
     *
     * @param messageData        The body of the message to resend
     * @param responseListener   The response listener for the command
     * @param errorListener      Message error callback
     * @param resendId           The resend id of the message
     */
    public void resendBroadcastMessage(byte[] messageData, GTSendCommandResponseListener responseListener, GTErrorListener errorListener, int resendId) {
        if (!GTCommandValidator.validateBroadcast(messageData, errorListener)) {
            return;
        }

        Destination destination = Destination.forGid(GIDUtils.SHOUT_GID);
        GTCommand command = commandFactory.buildSendMessageCommand(messageData, destination, responseListener, errorListener, isBroadcastEncrypted(), HopCache.getMinHopCount(), true, resendId, false);
        queueCommand(command);
    }

    private boolean isBroadcastEncrypted() {
        return false;
    }

    /**
     * Broadcast a message to taldera network with max hops. Only allowed with a super token.
     *
     * @param messageData      The array of bytes make up the body of the message for the broadcast message
     * @param responseListener The response listener for the command
     * @param errorListener    The error listener for the command
     */
    public void sendBroadcastMessageMaxHopsMesh(byte[] messageData,
                                                GTSendCommandResponseListener responseListener,
                                                GTErrorListener errorListener) {
        if (!GTCommandValidator.validateBroadcast(messageData, errorListener))
            return;

        //verify super token
        if (!TaldeRa.hasSuperToken()) {
            //the user is not a super user
            errorListener.onError(GTError.notSuperSdkUser());
            return;
        }

        Destination broadcastDestination = Destination.forGid(GIDUtils.SHOUT_GID);
        GTCommand broadcastCommand = commandFactory.buildSendMessageCommand(messageData, broadcastDestination, responseListener, errorListener, isBroadcastEncrypted(), HopCache.getMaxHopCount(), false, -1, false);
        queueCommand(broadcastCommand);
    }

    /**
     * Delete a single GID from the device and from the user's group GIDs.
     *
     * @param gidToDelete      GID to delete
     * @param errorListener    Error callback for the delete GID command
     */
    public void deleteGID(long gidToDelete, GTErrorListener errorListener) {
        Destination destination = Destination.forGid(gidToDelete);
        GTCommand deleteGidCommand = commandFactory.createDeleteGidCommand(destination, errorListener);
        UserDataStore.getInstance().deleteGroupGID(gidToDelete);
        queueCommand(deleteGidCommand);
    }

    /**
     * Create a multicast group.
     *
     * @param multicastGid GID of the multicast group
     * @return {@code false} if the app has no super token, {@code true} otherwise
     */
    public boolean createMulticastGroup(long multicastGid) {
        // check for super token
        if (!TaldeRa.hasSuperToken())
            return false;

        // if not already created
        if (!UserDataStore.getInstance().hasMulticastGroupGID(multicastGid)) {
            UserDataStore.getInstance().addMulticastGroupGID(multicastGid);

            sendPublicKeyRequest(Destination.forGid(multicastGid));
        }

        return true;
    }

    /**
     * Set the listen only flag of the cached network mode and send it to the device.
     *
     * @param responseListener  response listener for the command
     * @param errorListener error listener for the command
     * @param listenOnly        the listen only flag
     */
    public void sendSetListenOnlyMode(GTCommand.GTCommandResponseListener responseListener,
                                      GTErrorListener errorListener, boolean listenOnly) {
        NetworkMode networkMode = NetworkModeCache.getNetworkMode();
        networkMode.setListenOnlyMode(listenOnly);
        sendSetNetworkMode(responseListener, errorListener, networkMode);
    }

    /**
     * Get information about the device.
     *
     * @param systemInfoResponseListener Listener for receiving info response
     * @param errorListener              Listener for receiving error if one occurs
     */
    public void sendGetSystemInfo(GTSystemInfoResponseListener systemInfoResponseListener, GTErrorListener errorListener) {
        sendSystemInfoRequest(systemInfoResponseListener, errorListener, QueuePriority.HIGH);
    }

    /**
     * Get information about the device with a lower priority.
     *
     * @param systemInfoResponseListener Listener for receiving info response
     * @param errorListener              Listener for receiving error if one occurs
     */
    public void sendGetSystemInfoLowPriority(GTSystemInfoResponseListener systemInfoResponseListener, GTErrorListener errorListener) {
        sendSystemInfoRequest(systemInfoResponseListener, errorListener, QueuePriority.MEDIUM);
    }

    /**
     * Get the received signal strength indication (RSSI).
     *
     * @param rssiListener  Listener for receiving the RSSI response
     * @param errorListener Listener for receiving the error
     */
    public void sendGetTrxRssi(RssiListener rssiListener, GTErrorListener errorListener) {
        GTCommand command = commandFactory.createGetTrxRssiCommand();
        command.errorListener = errorListener;
        command.responseListener = new GTCommand.GTCommandResponseListener() {
            @Override
            public void onResponse(final GTResponse response) {
                if (rssiListener == null) {
                    return;
                }

                TaldeRa.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rssiListener.onRssiInfoReceived(new RssiInfo(response.getMessageData()));
                    }
                });
            }
        };
        enqueueCommand(command, QueuePriority.HIGH);
    }

    /**
     * Get the RSSI in listen mode.
     *
     * @param rssiListener  Listener for receiving the RSSI response
     * @param errorListener Listener for receiving the error
     */
    public void sendGetTrxRssiListen(RssiListener rssiListener, GTErrorListener errorListener) {
        GTCommand command = commandFactory.createGetTrxRssiListenCommand();
        command.errorListener = errorListener;
        command.responseListener = new GTCommand.GTCommandResponseListener() {
            @Override
            public void onResponse(final GTResponse response) {
                if (rssiListener == null) {
                    return;
                }

                TaldeRa.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rssiListener.onRssiInfoReceived(new RssiInfo(response.getMessageData()));
                    }
                });
            }
        };
        enqueueCommand(command, QueuePriority.HIGH);
    }

    /**
     * Get the bitrate configured on the device.
     *
     * @param bitrateListener Listener for receiving the configured bitrate
     * @param errorListener   Listener for receiving the error if one occurs
     */
    public void getConfiguredBitrate(final ConfiguredBitrateListener bitrateListener, GTErrorListener errorListener) {
        GTCommand command = commandFactory.createGetBitrateCommand(new GTCommand.GTCommandResponseListener() {
            @Override
            public void onResponse(GTResponse response) {
                if (bitrateListener == null) {
                    return;
                }

                boolean parseSuccess = false;
                if (response.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE) {
                    //get the TLV from the response data
                    ArrayList<TLVSection> tlvSectionArray = TLVSection.tlvSectionsFromDataEmptyListIfException(response.getMessageData());
                    TLVSection tlvSection = null;

                    for (TLVSection tlv : tlvSectionArray) {
                        if (tlv.getType() == 38) {
                            tlvSection = tlv;
                            break;
                        }
                    }

                    if (tlvSection != null) {
                        //Check to see if we received solid data on the mask/data rate IDs.
                        byte[] bytesFromTLV = tlvSection.getValue();
                        if (bytesFromTLV.length == 2) {
                            ByteBuffer bb = ByteBuffer.wrap(bytesFromTLV);
                            byte dataRateMaskId = bb.get();
                            byte dataRateId = bb.get();

                            DataRateMask[] dataRateMasks = DataRateMask.getProRateMasks();
                            if (dataRateMaskId < dataRateMasks.length) {
                                DataRateMask dataRateMask = dataRateMasks[dataRateMaskId];
                                DataRate[] dataRates = dataRateMask.getDataRates();
                                if (dataRateId < dataRates.length) {
                                    DataRate dataRate = dataRates[dataRateId];
                                    parseSuccess = true;
                                    bitrateListener.onBitrateRetrieved(dataRateMask, dataRate);
                                }
                            }
                        }
                    }
                }

                if (!parseSuccess) {
                    bitrateListener.onErrorRetrievingBitrate();
                }
            }
        }, errorListener);
        queueCommand(command);
    }

    /**
     * Get the upgrade status of the device.
     *
     * @param deviceUpgradeStatusListener Listener for receiving device upgrade status
     * @param errorListener               Listener for receiving the error if one occurs
     */
    public void getDeviceUpgradeStatus(final DeviceUpgradeStatusListener deviceUpgradeStatusListener, final GTErrorListener errorListener) {
        GTCommand command = commandFactory.createGetUpgradeStatusCommand(new GTCommand.GTCommandResponseListener() {
            @Override
            public void onResponse(GTResponse response) {

                if (response.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE) {
                    boolean isActive = false;

                    //get the TLV from the response data
                    ArrayList<TLVSection> tlvSectionArray = TLVSection.tlvSectionsFromDataEmptyListIfException(response.getMessageData());

                    for (TLVSection section : tlvSectionArray) {
                        if (section.getType() == 59) {
                            isActive = EndianUtils.bytesToBoolean(section.getValue());
                            break;
                        }
                    }

                    deviceUpgradeStatusListener.onSuccess(isActive);
                    return;
                }

                errorListener.onError(GTError.nackError());
            }
        }, errorListener);

        queueCommand(command);
    }

    public void setDeviceUpgradeStatusActive(GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        throw new UnsupportedOperationException("Limited SDK not allowed to use this function.");
    }

    /**
     * Set the power level, caching it on a positive response.
     *
     * @param responseListener Response listener for the command
     * @param errorListener    Error listener for the command
     * @param powerLevel       {@link PowerLevel}
     */
    public void sendSetPowerLevel(final GTCommand.GTCommandResponseListener responseListener,
                                  final GTErrorListener errorListener, final PowerLevel powerLevel) {

        final int levelIndex = powerLevel.getIndexValue();
        GTCommand command = commandFactory.createSetPowerLevelCommand(new GTCommand.GTCommandResponseListener() {
            @Override
            public void onResponse(GTResponse gtResponse) {
                if (gtResponse.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE) {
                    FrequencySetCache.setMaxPowerWatts(levelIndex);
                }

                responseListener.onResponse(gtResponse);
            }
        }, errorListener, levelIndex);

        queueCommand(command);
    }

    public void sendSetNetworkMode(final GTCommand.GTCommandResponseListener responseListener, final GTErrorListener errorListener, final NetworkMode networkMode) {
        throw new UnsupportedOperationException("Limited SDK not allowed to use this function.");
    }

    public void sendSetOperationMode(final GTCommand.GTCommandResponseListener responseListener,
                                     final GTErrorListener errorListener, final OperationMode operationMode) {
        throw new UnsupportedOperationException("Limited SDK not allowed to use this function.");
    }

    public void sendPullDeviceAlert() {
        GTCommand command = commandFactory.createPullDeviceAlertCommand(new GTCommand.GTCommandResponseListener() {
            @Override
            public void onResponse(GTResponse response) {
                byte[] alertBytes = null;
                byte[] pacingBytes = null;

                if (response.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE) {
                    ArrayList<TLVSection> tlvSectionArray = TLVSection.tlvSectionsFromDataEmptyListIfException(response.getMessageData());
                    for (TLVSection section : tlvSectionArray) {
                        if (section.getType() == 44) {
                            alertBytes = section.getValue();
                        } else if (section.getType() == 55) {
                            pacingBytes = section.getValue();
                        }
                    }

                    if (alertBytes != null || pacingBytes != null) {
                        DeviceAlertResult deviceAlertResult = new DeviceAlertResult(alertBytes, pacingBytes);
                        Logger.i("Device Alert pulled info: %s", deviceAlertResult.toString());
                        notifyDeviceAlertListeners(deviceAlertResult);
                        CommandRateLimiter.setTimeoutOverride(deviceAlertResult.getPacing());
                    }
                }
            }
        }, new GTErrorListener() {
            @Override
            public void onError(GTError error) {
                //do nothing
            }
        });
        queueCommand(command);
    }

    public void sendGetBdiRequest() {
        GTCommand command = commandFactory.createGetBasicDebugInfoCommand(new GTCommand.GTCommandResponseListener() {
            @Override
            public void onResponse(GTResponse response) {
                if (response.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE) {
                    for (TLVSection section : TLVSection.tlvSectionsFromDataEmptyListIfException(response.getMessageData())) {
                        if (section.getType() == 41) {
                            BasicDebuggingInfoData debuggingInfoData = new BasicDebuggingInfoData(section.getValue());
                            Logger.d("Received Basic Debug Info\n%s", debuggingInfoData.toString());
                            BdiLogManager.getInstance().addLog(debuggingInfoData);
                            return;
                        }
                    }
                }
            }
        }, new GTErrorListener() {
            @Override
            public void onError(GTError error) {
                //do nothing
            }
        });
        queueCommand(command);
    }

    public void sendGetDdiRequest() {
        GTCommand command = commandFactory.createGetDetailedDebugInfoCommand(new GTCommand.GTCommandResponseListener() {
            @Override
            public void onResponse(GTResponse response) {
                if (response.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE) {
                    TLVSection firstSection = null;
                    TLVSection secondSection = null;
                    for (TLVSection section : TLVSection.tlvSectionsFromDataEmptyListIfException(response.getMessageData())) {
                        if (section.getType() == 42) {
                            firstSection = section;
                        } else if (section.getType() == 43) {
                            secondSection = section;
                        }
                    }

                    if (firstSection != null && secondSection != null) {
                        DetailedDebuggingInfoData debuggingInfoData = new DetailedDebuggingInfoData(firstSection.getValue(), secondSection.getValue());
                        Logger.d("Received Detailed Debug Info\n%s", debuggingInfoData.toString());
                        DdiLogManager.getInstance().addLog(debuggingInfoData);
                    }
                }
            }
        }, new GTErrorListener() {
            @Override
            public void onError(GTError error) {
                //do nothing
            }
        });
        queueCommand(command);
    }

    public void addDeviceAlertListener(GTDeviceAlertListener listener) {
        synchronized (deviceAlertListeners) {
            if (!deviceAlertListeners.contains(listener)) {
                deviceAlertListeners.add(listener);
            }
        }
    }

    public void removeDeviceAlertListener(GTDeviceAlertListener listener) {
        synchronized (deviceAlertListeners) {
            deviceAlertListeners.remove(listener);
        }
    }

    public long createGroupWithGIDs(List<Long> groupMembers,
                                    final GTGroupInviteResponseListener groupInviteResponseListener,
                                    final GTGroupInviteErrorListener groupInviteErrorListener) throws GTDataMissingException {

        if (groupMembers.size() > 10) {
            throw new UnsupportedOperationException(String.format("Cannot create a group with more than %d group members", 10));
        }

        long newGroupGID = GIDUtils.generateDefaultGID();
        byte[] sharedSecret = GroupSecretManager.getInstance().createAndSaveSecretForGroup(TaldeRa.getContext(), newGroupGID);

        GroupMembershipTable.getInstance().addGroup(TaldeRa.getContext(), groupMembers, newGroupGID);

        for (long gid : groupMembers) {
            if (!UserDataStore.getInstance().isMyGID(gid)) {
                sendGroupInviteToMember(newGroupGID, groupMembers, gid, sharedSecret, groupInviteResponseListener, groupInviteErrorListener);
            }
        }

        registerNewGroup(newGroupGID, sharedSecret);
        return newGroupGID;
    }

    public void sendIndividualGroupInvite(long groupGID,
                                          List<Long> groupMembers,
                                          long invitedMemberGID,
                                          final GTGroupInviteResponseListener groupInviteResponseListener,
                                          final GTGroupInviteErrorListener groupInviteErrorListener) throws GTDataMissingException {
        byte[] sharedSecret = GroupSecretManager.getInstance().getSecretForGroup(groupGID);
        sendGroupInviteToMember(groupGID, groupMembers, invitedMemberGID, sharedSecret, groupInviteResponseListener, groupInviteErrorListener);
    }

    private void sendGroupInviteToMember(long groupGID,
                                         List<Long> groupMembers,
                                         final long invitedMemberGID,
                                         byte[] sharedSecret,
                                         final GTGroupInviteResponseListener groupInviteResponseListener,
                                         final GTGroupInviteErrorListener groupInviteErrorListener)
            throws GTDataMissingException {
        GTErrorListener errorListener = new GTErrorListener() {
            @Override
            public void onError(GTError error) {
                if (groupInviteErrorListener != null) {
                    groupInviteErrorListener.onError(error, invitedMemberGID);
                }
            }
        };

        GTSendCommandResponseListener responseListener = new GTSendCommandResponseListener() {
            @Override
            public void onSendResponse(GTSendMessageResponse response) {
                if (groupInviteResponseListener != null) {
                    groupInviteResponseListener.onMemberResponse(response, invitedMemberGID);
                }
            }
        };

        List<GroupMemberInfo> membersInfo = GroupMembershipTable.getInstance().retrieveGroupMemberInfo(groupMembers, groupGID);

        for (int i = 0; i < membersInfo.size(); i++) {
            GroupMemberInfo groupMemberInfo = membersInfo.get(i);

            if (UserDataStore.getInstance().isMyGID(groupMemberInfo.getGID())) {
                membersInfo.remove(groupMemberInfo);

                break;
            }
        }

        GTGroupCreationMessageData groupMessageData = new GTGroupCreationMessageData(groupGID, membersInfo, sharedSecret);

        sendMessageInternal(groupMessageData.serializeToBytes(), invitedMemberGID, responseListener, errorListener, true, HopCache.getMinHopCount(), true, -1, false);
    }

    private void registerNewGroup(long groupGID, byte[] sharedSecret) {
        Context context = TaldeRa.getContext();

        GroupSecretManager.getInstance().saveSecretForGroup(context, groupGID, sharedSecret);

        // add gid as valid incoming gid
        UserDataStore.getInstance().addGroupGID(groupGID);

        sendPublicKeyRequest(Destination.forGid(groupGID));
    }

    /**
     * Retrieve the Bluetooth/USB Debug values from the device.
     *
     * @param bluetoothDebugValuesListener Listener for receiving the debug values
     * @param errorListener                Listener for receiving the error if one occurs
     */
    public void sendGetBluetoothDebugValues(final GTBluetoothDebugValuesListener bluetoothDebugValuesListener, final GTErrorListener errorListener) {
        GTCommand command = commandFactory.createGetBluetoothDebugCommand();
        command.errorListener = errorListener;
        command.responseListener = new GTCommand.GTCommandResponseListener() {
            @Override
            public void onResponse(final GTResponse response) {
                if (bluetoothDebugValuesListener == null) {
                    return;
                }

                TaldeRa.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bluetoothDebugValuesListener.onBluetoothDebugValuesReceived(new BluetoothDebugValues(response.getMessageData()));
                    }
                });
            }
        };
        enqueueCommand(command, QueuePriority.HIGH);
    }

    /**
     * Reset the Bluetooth Debug Values.
     *
     * @param responseListener The response listener for the command
     * @param errorListener    The error listener for the command
     */
    public void sendResetBluetoothDebugValues(final GTCommand.GTCommandResponseListener responseListener, final GTErrorListener errorListener) {
        GTCommand gtCommand = commandFactory.createResetBluetoothDebugCommand();
        gtCommand.responseListener = responseListener;
        gtCommand.errorListener = errorListener;
        enqueueCommand(gtCommand, QueuePriority.HIGH);
    }

    public void sendScanChannelRssi(RssiScanResult.ScanBand scanBand,
                                    RssiScanResult.ScanWidth scanWidth,
                                    final RssiChannelScanListener rssiChannelScanListener,
                                    GTErrorListener errorListener) {
        throw new UnsupportedOperationException("Limited SDK not allowed to use this function.");
    }

    /**
     * Retrieve the geographical region of the device.
     *
     * @param geoRegionListener Listener for receiving the region
     * @param errorListener     Listener for receiving the error if one occurs
     */
    public void sendGetGeoRegion(final GTGeoRegionListener geoRegionListener, GTErrorListener errorListener) {

        GTCommand command = commandFactory.createGetGeoRegionCommand();
        command.responseListener = new GTCommand.GTCommandResponseListener() {
            @Override
            public void onResponse(GTResponse response) {

                if (geoRegionListener == null) {
                    return;
                }

                Place place = null;

                if (response.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE) {
                    //get the TLV from the response data
                    ArrayList<TLVSection> tlvSectionArray = TLVSection.tlvSectionsFromDataEmptyListIfException(response.getMessageData());

                    for (TLVSection section : tlvSectionArray) {
                        if (section.getType() == 31) {
                            int geoRegionIndex = EndianUtils.bytesToInteger(section.getValue());

                            if (geoRegionIndex < Place.values().length) {
                                place = Place.values()[geoRegionIndex];
                                break;
                            }
                        }
                    }
                }

                if (place != null) {
                    geoRegionListener.onGeoRegionRetrieved(place);
                } else {
                    geoRegionListener.onRetrievalFailure();
                }
            }
        };
        command.errorListener = errorListener;
        enqueueCommand(command, QueuePriority.HIGH);
    }

    /**
     * Set the geographical region of the device.
     *
     * @param region                  The region to set
     * @param responseListener        Response listener for the command
     * @param errorListener           Listener for receiving the error if one occurs
     */
    public void sendSetGeoRegion(Place region, GTCommand.GTCommandResponseListener responseListener, final GTErrorListener errorListener) {
        GTCommand gtCommand = commandFactory.createSetGeoRegionCommand(region);
        gtCommand.responseListener = responseListener;
        gtCommand.errorListener = errorListener;
        enqueueCommand(gtCommand, QueuePriority.HIGH);
    }

    /**
     * Send an MTU test command.
     *
     * @param mtu                The MTU value in bytes
     * @param responseListener The listener for the response
     * @param errorListener    The listener for the error if one occurs
     */
    public void sendMtuTestCommand(int mtu, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        queueCommand(commandFactory.createMtuTestCommand(mtu, responseListener, errorListener));
    }

    public void sendSetFrequencyChannels(List<GTFrequencyChannel> frequencyChannelList, GTCommand.GTCommandResponseListener responseListener,
                                         GTErrorListener errorListener) {
        throw new UnsupportedOperationException("Limited SDK not allowed to use this function.");
    }

    /**
     * Set the frequency channels of the device, caching them on a positive response.
     *
     * @param frequencyChannelList Collection of frequency channels
     * @param dataRateMask         DataRateMask to be used for the set
     * @param responseListener     Response listener for the command
     * @param errorListener        Error listener for the command
     */
    public void sendSetProFrequencyChannels(final List<GTFrequencyChannel> frequencyChannelList, DataRateMask dataRateMask,
                                            final GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        GTCommand gtCommand = commandFactory.createSetProFrequenciesCommand(frequencyChannelList, dataRateMask, new GTCommand.GTCommandResponseListener() {
            @Override
            public void onResponse(GTResponse gtResponse) {
                if (gtResponse.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE) {
                    FrequencySetCache.setFrequencyChannels(frequencyChannelList);
                }

                responseListener.onResponse(gtResponse);
            }
        }, errorListener);

        enqueueCommand(gtCommand, QueuePriority.HIGH);
    }

    public void sendSetDefaultFrequencyChannels(GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        throw new UnsupportedOperationException("Limited SDK not allowed to use this function.");
    }

    /**
     * Set the bitrate configuration of the device.
     *
     * @param dataRateMask         DataRateMask to set
     * @param dataRate             DataRate to set
     * @param responseListener     Response listener for the command
     * @param errorListener        Error listener for the command
     */
    public void sendSetBitrate(final DataRateMask dataRateMask,
                               final DataRate dataRate,
                               final GTCommand.GTCommandResponseListener responseListener,
                               GTErrorListener errorListener) {
        GTCommand gtCommand = commandFactory.createSetBitrateCommand(dataRateMask, dataRate, new GTCommand.GTCommandResponseListener() {
            @Override
            public void onResponse(GTResponse gtResponse) {
                if (gtResponse.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE) {
                    FrequencySetCache.setDataRateMaskId(dataRateMask.getId());
                    FrequencySetCache.setDataRateId(dataRate.getId());
                    reinitializeCommandSystem();
                }

                responseListener.onResponse(gtResponse);
            }
        }, errorListener);
        queueCommand(gtCommand);
    }

    private void reinitializeCommandSystem() {
        int dataRateId = FrequencySetCache.getDataRateId();
        int dataRateMaskId = FrequencySetCache.getDataRateMaskId();

        int bytesPerSecond = 0;
        if (dataRateId != -1 && dataRateMaskId != -1) {
            DataRateMask mask = DataRateMask.getProRateMasks()[dataRateMaskId];
            DataRate dataRate = mask.getDataRates()[dataRateId];
            bytesPerSecond = dataRate.getBytesPerSecond();
        }
        timeoutProvider = new CommandIdentity(deviceType, bytesPerSecond);
        commandFactory = new GTCommandFactory(deviceType, commandMode, timeoutProvider);
        ResponseHandler.setDeviceType(deviceType);
        GTCommandTimeoutTracker.setTimeoutProvider(timeoutProvider);
        CommandResendHelper.setDeviceType(deviceType);
        CommandRateLimiter.setDevice(deviceType, bytesPerSecond);
    }

    public void sendBerTest(BerMode berMode, short repeaterGID, int minutesToRun, GTCommand.GTCommandResponseListener responseListener, GTErrorListener errorListener) {
        throw new UnsupportedOperationException("Limited SDK not allowed to use this function.");
    }

    /**
     * Send a message to a GID
     * @param messageData  byte[] of data to send
     * @param destinationGID destination GID
     * @param responseListener response listener
     * @param errorListener error listener
     * @param shouldEncrypt whether data should be encrypted
     * @param hopCountOverride hop count for message
     * @param singleHop whether the message stays at its hop count, with no sends at further hop counts
     * @param resendId resend id if we already know it
     * @param requestAck send ack flag
     */
    void sendMessageInternal(
            byte[] messageData,
            long destinationGID,
            GTSendCommandResponseListener responseListener,
            GTErrorListener errorListener,
            boolean shouldEncrypt,
            int hopCountOverride,
            boolean singleHop,
            int resendId,
            boolean requestAck) {
        Destination destination;
        GatewayGidData gatewayGidData = GTGatewayManager.getInstance().getGatewayGidData(destinationGID);

        if (gatewayGidData != null) {
            Logger.d("Sending message to gateway: %s", gatewayGidData);
            messageData = appendGatewayHeader(gatewayGidData, messageData);
            destinationGID = gatewayGidData.getOriginGid();
            shouldEncrypt = false;
        }
        if (hopCountOverride == HopCache.getMinHopCount()) {
            // default setting
            hopCountOverride = HopCountStore.getHopCount(destinationGID);
        }

        if (GTCommandValidator.validateSendMessage(messageData, destinationGID, errorListener)) {

            final long finalGID = destinationGID;
            GTSendCommandResponseListener gtSendCommandResponseListenerWrapper = new GTSendCommandResponseListener() {
                @Override
                public void onSendResponse(GTSendMessageResponse gtSendMessageResponse) {
                    if (GroupMembershipTable.getInstance().isGroupAckEnabled(finalGID)) {
                        byte[] responseData = gtSendMessageResponse.getMessageData();
                        if (responseData == null) {
                            Logger.i("WARNING: NO MESSAGE DATA IN GROUP MESSAGE RESPONSE");
                        } else if (deviceType == GTDeviceType.V1) {
                            byte messageIdValue = responseData[responseData.length - 1];
                            int groupSize = GroupMembershipTable.getInstance().getSizeOfGroup(finalGID);
                            gtSendMessageResponse.setGroupAckInfo(new GroupAckInfo(messageIdValue, groupSize));
                        }
                    }

                    if (responseListener != null) {
                        responseListener.onSendResponse(gtSendMessageResponse);
                    }
                }
            };
            destination = Destination.forGid(destinationGID);
            GTCommand gtCommand = commandFactory.buildSendMessageCommand(messageData, destination, gtSendCommandResponseListenerWrapper, errorListener, shouldEncrypt, hopCountOverride, singleHop, resendId, requestAck);
            queueCommand(gtCommand);
        }
    }

    // Queues a set GID command for the destination without a response listener
    private void sendPublicKeyRequest(Destination destination) {
        GTErrorListener errorListener = new GTErrorListener() {
            @Override
            public void onError(GTError error) {
                Logger.e(error.toString());
            }
        };

        queueCommand(commandFactory.createSetGidCommand(destination, null, errorListener));
    }

    private void sendMeshPublicKeyResponse(final long senderGID) {
        final GTErrorListener errorListener = new GTErrorListener() {
            @Override
            public void onError(GTError error) {
                Logger.w("ERROR: %s", error.toString());
                PublicKeyManager.getInstance().setPublicKeyState(TaldeRa.getContext(), senderGID, false);
            }
        };

        GTSendCommandResponseListener gtSendCommandResponseListener = new GTSendCommandResponseListener() {
            @Override
            public void onSendResponse(GTSendMessageResponse gtSendMessageResponse) {
                BroadcastUtils.sendLocalBroadcast(TaldeRa.getContext(), "refund-message-count");

                String status = "NONE";
                if (gtSendMessageResponse != null) {
                    switch (gtSendMessageResponse.getResponseCode()) {
                        case POSITIVE:
                            PublicKeyManager.getInstance().setPublicKeyState(TaldeRa.getContext(), senderGID, true);
                            status = "POSITIVE";
                            break;
                        case NEGATIVE:
                            status = "NEGATIVE";
                            PublicKeyManager.getInstance().setPublicKeyState(TaldeRa.getContext(), senderGID, false);
                            break;
                        case ERROR:
                            status = "ERROR";
                            PublicKeyManager.getInstance().setPublicKeyState(TaldeRa.getContext(), senderGID, false);
                            break;
                    }
                }

                Logger.i("SendPublicKeyResponse received response: %s", status);
            }
        };

        try {
            byte[] key = com.taldera.sdk.data.encryption.SecurityManager.dataForPersonalPublicKey(TaldeRa.getContext());

            GTMeshPublicKeyResponseMessageData meshPublicKeyResponseMessageData = new GTMeshPublicKeyResponseMessageData(key);
            byte[] messageBytes = meshPublicKeyResponseMessageData.serializeToBytes();

            if (GTCommandValidator.validateSendMessage(messageBytes, senderGID, errorListener)) {
                Destination destination = Destination.forGid(senderGID);
                GTCommand gtCommand = commandFactory.createSendMessageCommand(messageBytes, destination, gtSendCommandResponseListener, errorListener, false);
                queueCommand(gtCommand);
            }
        } catch (GTDataMissingException e) {
            Logger.i("ERROR: %s", e.toString());
        }
    }

    private void sendPublicKeyResponse(Context context, final long senderGID) {
        final GTErrorListener errorListener = new GTErrorListener() {
            @Override
            public void onError(GTError error) {
                Logger.w("ERROR: %s", error.toString());
            }
        };

        GTSendCommandResponseListener gtSendCommandResponseListener = new GTSendCommandResponseListener() {
            @Override
            public void onSendResponse(GTSendMessageResponse gtSendMessageResponse) {
                BroadcastUtils.sendLocalBroadcast(TaldeRa.getContext(), "refund-message-count");

                String status = "NONE";
                if (gtSendMessageResponse != null) {
                    switch (gtSendMessageResponse.getResponseCode()) {
                        case POSITIVE:
                            status = "POSITIVE";
                            break;
                        case NEGATIVE:
                            status = "NEGATIVE";
                            break;
                        case ERROR:
                            status = "ERROR";
                            break;
                    }
                }

                Logger.i("SendPublicKeyResponse received response: %s", status);
            }
        };

        try {
            byte[] key = com.taldera.sdk.data.encryption.SecurityManager.dataForPersonalPublicKey(context);

            GTPublicKeyUserResponseMessageData userResponseData = new GTPublicKeyUserResponseMessageData(key);
            byte[] messageBytes = userResponseData.serializeToBytes();

            if (GTCommandValidator.validateSendMessage(messageBytes, senderGID, errorListener)) {
                Destination destination = Destination.forGid(senderGID);
                GTCommand gtCommand = commandFactory.createSendMessageCommand(messageBytes, destination, gtSendCommandResponseListener, errorListener, false);
                queueCommand(gtCommand);
            }
        } catch (GTDataMissingException e) {
            Logger.i("ERROR: %s", e.toString());
        }
    }

    private void handleFileTransferUnit(GTFileTransferUnitMessageData messageInstance) {
        if (messageInstance.getFileStatus() != 0) {
            fileTransferTaskManager.onIncomingData(messageInstance);
        } else {
            long recipientGID = messageInstance.getRecipientGID();
            User currentUser = UserDataStore.getInstance().getCurrentUser();
            boolean isTaldeRaMessage = currentUser != null && currentUser.hasGroupGID(recipientGID);

            boolean isMulticast = recipientGID != GIDUtils.SHOUT_GID &&
                    recipientGID != GIDUtils.EMERGENCY_GID &&
                    !isTaldeRaMessage;

            if (isMulticast) {
                fileTransferTaskManager.cancelOutgoingFileTransfer(messageInstance.getFileUUID());
            }
        }
    }

    private void notifyDeviceAlertListeners(DeviceAlertResult deviceAlertResult) {
        synchronized (deviceAlertListeners) {
            for (GTDeviceAlertListener listener : deviceAlertListeners) {
                listener.onDeviceAlertPulled(deviceAlertResult);
            }
        }
    }

    private void enqueueCommand(GTCommand gtCommand, int priority) {
        if (TaldeRa.tokenIsVerified()) {
            commandQueue.enqueue(gtCommand, priority);
        } else {
            //the token hasn't been verified, cancel the command and dispatch an error that
            //the developer has not used a valid token id
            if (gtCommand.errorListener != null) {
                gtCommand.errorListener.onError(GTError.invalidAppToken());
            }
        }
    }

    private byte[] appendGatewayHeader(GatewayGidData gatewayGidData, byte[] messageBytes) {
        byte[] headerBytes = EndianUtils.longToBigEndianBytes(gatewayGidData.getRemoteGid());
        TLVSection tlvSection = new TLVSection(65, headerBytes);

        byte[] headerTLV = tlvSection.toBytes();

        ByteBuffer buffer = ByteBuffer.allocate(messageBytes.length + headerTLV.length)
                .put(messageBytes)
                .put(headerTLV);

        return buffer.array();
    }

    private void queueGetMessage() {
        setPullInProgress(true);
        GTCommand gtCommand = createGetMessageCommand(TaldeRa.getContext());
        gtCommand.name = "GET MESSAGE via KEEP ALIVE";
        queueCommand(gtCommand);
    }

    private GTCommand createGetMessageCommand(final Context context) {
        // After a message is pulled, delete it from the device and pull the next one
        MessagePulledListener messagePulledListener = new MessagePulledListener() {
            @Override
            public void onMessagePulled() {
                GTCommand deleteCommand = commandFactory.createDeleteLastMessageCommand();

                GTCommand getMessageCommand = createGetMessageCommand(context);

                ArrayList<GTCommand> commands = new ArrayList<>();
                commands.add(deleteCommand);
                commands.add(getMessageCommand);
                enqueueCommandsWithPriority(commands, QueuePriority.MEDIUM);
            }
        };

        GTErrorListener errorListener = new GTErrorListener() {
            @Override
            public void onError(GTError error) {
                setPullInProgress(false);
            }
        };

        return commandFactory.createGetMessageCommand(context, this, messagePulledListener, errorListener);
    }

    void enqueueCommands(ArrayList<GTCommand> commands) {
        if (TaldeRa.tokenIsVerified()) {
            commandQueue.enqueueAll(commands);
        } else {
            //the token hasn't been verified, cancel the command and dispatch an error that
            //the developer has not used a valid token id
            for (GTCommand gtCommand : commands) {
                if (gtCommand.errorListener != null) {
                    gtCommand.errorListener.onError(GTError.invalidAppToken());
                }
            }
        }
    }

    private void sendSystemInfoRequest(final GTSystemInfoResponseListener systemInfoResponseListener,
                                       final GTErrorListener errorListener,
                                       int commandPriority) {

        //create the get system info command
        GTCommand command = commandFactory.createSystemInfoCommand();

        //set the listener on the command for our internal system to read data from the device
        command.errorListener = errorListener;
        command.responseListener = new GTCommand.GTCommandResponseListener() {
            @Override
            public void onResponse(final GTResponse response) {
                // Dispatch response object on UI thread
                if (response.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE) {
                    TaldeRa.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SystemInfoResponseData systemInfoResponseData = new SystemInfoResponseData(deviceType, response.getMessageData());
                            if (systemInfoResponseListener != null) {
                                systemInfoResponseListener.onResponse(systemInfoResponseData);
                            }
                        }
                    });
                } else {
                    errorListener.onError(GTError.nackError());
                }
            }
        };

        //enqueue the command to send it to the device
        enqueueCommand(command, commandPriority);
    }

    void setPullInProgress(boolean pullInProgress) {
        synchronized (this) {
            this.pullInProgress = pullInProgress;
        }
    }

    List<MeshCommand> getQueuedCommandsForGid(long gid) {
        return commandQueue.getForGid(gid);
    }

    public interface GTEmergencyBeaconStatusListener {
        /**
         * Listener for the response of the
         * {@link #getEmergencyBeaconBroadcastStatus(GTEmergencyBeaconStatusListener, GTErrorListener)} query.
         *
         * @param broadcastIsEnabled Indicates whether or not emergency beacon broadcast is currently enabled.
         */
        void onStatusReceived(boolean broadcastIsEnabled);
    }

    public interface GTSystemInfoResponseListener {
        /**
         * Listener for the response to the {@link #sendGetSystemInfo(GTSystemInfoResponseListener, GTErrorListener)}
         * query.
         *
         * @param systemInfoResponseData Object representing information about the device
         */
        void onResponse(SystemInfoResponseData systemInfoResponseData);
    }

    public interface DeviceUpgradeStatusListener {
        /**
         * Listener for the response of the {@link #getDeviceUpgradeStatus(DeviceUpgradeStatusListener, GTErrorListener)} query.
         *
         * @param isActive the upgrade status reported by the device
         */
        void onSuccess(boolean isActive);
    }

    public interface GTBluetoothDebugValuesListener {
        /**
         * Listener for the response of
         * {@link #sendGetBluetoothDebugValues(GTBluetoothDebugValuesListener, GTErrorListener)} query.
         *
         * @param bluetoothDebugValues Debug values reported by the device.
         */
        void onBluetoothDebugValuesReceived(BluetoothDebugValues bluetoothDebugValues);
    }

    public interface GTGeoRegionListener {
        /**
         * Listener for the response of the
         * {@link #sendGetGeoRegion(GTGeoRegionListener, GTErrorListener)} query.
         *
         * @param geographicalRegion the configured region
         */
        void onGeoRegionRetrieved(Place geographicalRegion);

        /**
         * Called when the geographical region retrieval fails, and does not
         * equal a valid {@code Place} object.
         */
        void onRetrievalFailure();
    }

    public interface RssiChannelScanListener {
        /**
         * Listener for the response of the
         * {@link #sendScanChannelRssi(RssiScanResult.ScanBand, RssiScanResult.ScanWidth, RssiChannelScanListener, GTErrorListener)} query.
         *
         * @param scanResult The scan result
         */
        void onRssiResultRetrieved(RssiScanResult scanResult);

        /**
         * Called when the RSSI result retrieval fails.
         */
        void onRetrievalFailure();
    }

    public interface RssiListener {
        /**
         * Listener for the response to a
         * {@link #sendGetTrxRssi(RssiListener, GTErrorListener)} or
         * {@link #sendGetTrxRssiListen(RssiListener, GTErrorListener)} command.
         *
         * @param rssiInfo Received Signal Strength Indication (RSSI) information pulled from the command
         */
        void onRssiInfoReceived(RssiInfo rssiInfo);
    }

    public interface ConfiguredBitrateListener {
        /**
         * Listener for when the bitrate has been successfully retrieved from the device.
         *
         * @param mask The {@link DataRateMask } that is configured on the device.
         * @param rate The {@link DataRate } that is configured on the device,
         *             associated with the passed in mask.
         */
        void onBitrateRetrieved(DataRateMask mask, DataRate rate);

        /**
         * Listener for when the configured bitrate from the device could not be retrieved.
         */
        void onErrorRetrievingBitrate();
    }

    public interface GTGroupInviteResponseListener {
        void onMemberResponse(GTResponse response, long memberGid);
    }

    public interface GTGroupInviteErrorListener {
        void onError(GTError error, long memberGid);
    }
}
