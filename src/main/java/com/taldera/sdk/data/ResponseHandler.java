package com.taldera.sdk.data;

import android.content.Context;

import com.taldera.sdk.TaldeRa;
import com.taldera.sdk.data.encryption.PublicKeyManager;
import com.taldera.sdk.data.encryption.ResendIdTracker;
import com.taldera.sdk.logs.Logger;
import com.taldera.sdk.utils.BroadcastUtils;
import com.taldera.sdk.utils.ByteUtils;
import com.taldera.sdk.utils.EndianUtils;

/**
 * Strategy for processing raw GTResponse objects.
 * <p/>
 * Responsible for interpreting GTResponse objects and notifying the application
 * layer of the responses via listener interfaces.
 */
final class ResponseHandler {

    /**
     * This is set through setDeviceType and used for hop count storage and for deciding whether
     * mesh ACKs are expected. Until it is set it is null, which isMeshAckExpected treats as not
     * V1.
     */
    private static GTDeviceType deviceType;

    /**
     * Convenience method for notifying the application that the response contained data that was invalid.
     *
     * @param command The relevant command for the response that was received
     * @param prefix  Prefix for logging
     */
    private static void notifyInvalidData(final GTCommand command, final String prefix) {
        Logger.i(String.format("%s - RESPONSE %s", command.name, prefix));
        TaldeRa.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (command.errorListener != null) {
                    command.errorListener.onError(GTError.invalidDataError());
                }
            }
        });
    }

    /**
     * Notifies this manager of the current device type
     *
     * @param type The type of device that is connected and responsive
     */
    static void setDeviceType(GTDeviceType type) {
        deviceType = type;
    }

    /**
     * Strategy for processing responses
     *
     * @param response Received response to process
     * @param command  The command that was responded to
     */
    static void handleResponse(final GTResponse response, final GTCommand command) {
        // This runs before the null check. instanceof is false for null, so a null command counts
        // as non-mesh.
        boolean isMeshCommand = command instanceof MeshCommand;
        boolean isSendMessageResponse = response instanceof GTSendMessageResponse;

        // Pre-checks for response validity
        {
            // These checks only log. A null command still gets no handling below, because every
            // branch requires a non-null command.
            if (command == null) {
                Logger.d("Command is null");
            }

            if ((isMeshCommand && !isSendMessageResponse) || (!isMeshCommand && isSendMessageResponse)) {
                Logger.w("COMMAND AND RESPONSE DO NOT MATCH!!!");
            }

            if (command != null && command.responseReceived) {
                Logger.d("Response already marked as received");
            }
        }

        // Only mesh commands with code 03 that got a send-message response take the busy, send and
        // mesh-ACK paths.
        boolean isAckResponse = command != null && isMeshCommand && isSendMessageResponse &&
                "03".equals(command.commandCode);

        // A busy flag is handled even when the command was already answered.
        if (isAckResponse && ((GTSendMessageResponse) response).isBusyResponse()) {
            notifyBusy(command, "TALDERA BUSY");
        } else if (command != null && !command.responseReceived) {

            // The rate limiter is told of the send only on a POSITIVE reply to a command it
            // tracks.
            if (response.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE &&
                    CommandRateLimiter.requiresResponseWait(command)) {
                CommandRateLimiter.markSent();
            }

            // A POSITIVE reply to a one-to-one mesh send on a non-V1 device is not final.
            // responseReceived stays false so the later mesh ACK can complete it through
            // handleMeshAck.
            if (response.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE &&
                    isAckResponse && isMeshAckExpected(command)) {

                handleMeshTransmitSuccess((GTSendMessageResponse) response, (MeshCommand) command);

            } else {
                // Response is received, either confirming transmit or notifying transmit failure
                GTCommandTimeoutTracker.invalidateTimeout(command);
                // This is set before dispatch so that a duplicate response for the same command
                // fails the responseReceived check above.
                command.responseReceived = true;

                if (response.getResponseCode() == GTResponse.GTCommandResponseCode.INVALID_DATA) {
                    notifyInvalidData(command, "INVALID DATA");
                } else if (response.getResponseCode() == GTResponse.GTCommandResponseCode.ERROR) {
                    notifyCommandFailure(command, "TALDERA ERROR");
                } else if (response.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE ||
                        response.getResponseCode() == GTResponse.GTCommandResponseCode.NEGATIVE) {
                    String prefix = response.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE
                            ? "POSITIVE"
                            : "NEGATIVE";

                    if (isAckResponse) {
                        Logger.v("Command is GTSendMessageCommand and Response is GTSendMessageResponse");
                        handleSendResponse((GTSendMessageResponse) response,
                                (MeshCommand) command, prefix);

                    } else {
                        notifyResponseListener(response, command, prefix);
                    }
                } else {
                    Logger.d("RESPONSE CODE NOT HANDLED: %s", response.getResponseCode());
                }
            }
        }
    }

    /**
     * Notifies the response listener for the specified command
     *
     * @param response Received response to process
     * @param command  The command that was responded to
     * @param prefix   Prefix for logging
     */
    private static void notifyResponseListener(final GTResponse response, final GTCommand command,
                                               final String prefix) {
        Logger.i("%s - RESPONSE %s", command.name, prefix);
        Logger.d("RESPONSE INFO: %s", response.toString());

        // Listeners for code 06 are called on the thread that delivered the response. All others
        // are posted to the UI thread.
        if (command.commandCode.equals("06")) {
            if (command.responseListener != null) {
                command.responseListener.onResponse(response);
            }
        } else {
            TaldeRa.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (command.responseListener != null) {
                        command.responseListener.onResponse(response);
                    }
                }
            });
        }
    }

    /**
     * Handles mesh message ACKs
     *
     * @param response Response that represents a mesh ACK
     * @param command  Command corresponding to the mesh ACK
     */
    static void handleMeshAck(GTSendMessageResponse response, MeshCommand command) {
        // ACKs for commands already finished are ignored, so a repeated ACK notifies the listener
        // only once.
        if (command != null && !command.responseReceived) {
            GTCommandTimeoutTracker.invalidateTimeout(command);
            command.responseReceived = true;
            handleSendResponse(response, command, "MESH ACK PROCESSED");
        }
    }

    /**
     * Method that handles {@link GTSendMessageResponse}s. Will attempt to kick off a resend of the message if a
     * message is resendable based on the response.
     *
     * @param response {@link GTSendMessageResponse}
     * @param command  {@link MeshCommand}
     * @param prefix   Prefix for logging
     */
    private static void handleSendResponse(final GTSendMessageResponse response, final MeshCommand command,
                                           String prefix) {
        response.setResendId(command.getResendId());
        long gid = command.getTargetGid();
        HopCountStore.setHopCount(deviceType, command.getTargetGid(), response.getHopCount());

        // A NEGATIVE reply carrying a public key stores the key. While resends remain, it sends
        // the same raw data again and returns without notifying the listener for this reply. With
        // no resends left, it falls through to the normal handling below.
        if (handlePublicKeyResponse(response, gid)) {
            if (command.canResend()) {
                BroadcastUtils.sendLocalBroadcast(TaldeRa.getContext(), "refund-message-count");
                Logger.d("V1 Key exchange message resent triggered");
                command.incrementResendCount();
                GTCommandCenter.getInstance().sendMessage(command.getRawData(),
                        command.getTargetGid(), command.getSendResponseListener(),
                        command.getErrorListener(), command.isEncryptionRequested());
                return;
            }
        } else {
            // A POSITIVE reply to an ACK-requested message is not reported yet. The command is
            // re-armed with a new timeout, marked unanswered and parked in the pending queue.
            if (shouldAskForPublicKey(command) &&
                    response.getResponseCode() == GTResponse.GTCommandResponseCode.POSITIVE) {
                BroadcastUtils.sendLocalBroadcast(TaldeRa.getContext(),
                        "refund-message-count");
                Logger.d("SUCCESSFULLY ASKED OTHER USER FOR THEIR PUBLIC KEY");
                GTCommandTimeoutTracker.scheduleTimeout(command);
                command.responseReceived = false;
                PendingCommandQueue.addPending(command);
                Logger.d("WAITING FOR PUBLIC KEY RESPONSE");
                return;
            }
        }

        // Any non-POSITIVE outcome records the resend id and encryption header with the tracker
        // before a possible resend.
        if (response.getResponseCode() != GTResponse.GTCommandResponseCode.POSITIVE)
            ResendIdTracker.getInstance().addResendIdAndHeader(command.getResendId(),
                    command.getEncryptionHeader());

        // This either resends with the next hop count or reports to the send listener, never both.
        if (CommandResendHelper.shouldResend(command, response.getResponseCode())) {
            Logger.d("Resending message with more hops");
            CommandResendHelper.resendMessage(command);
        } else {
            Logger.i("%s - RESPONSE %s", command.name, prefix);
            Logger.d("RESPONSE INFO: %s", response.toString());
            TaldeRa.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (command.sendResponseListener != null) {
                        command.sendResponseListener.onSendResponse(response);
                    }
                }
            });
        }
    }

    /**
     * Method that determines if a message has the necessary attributes for asking for a public key
     *
     * @param command Command to examine.
     */
    private static boolean shouldAskForPublicKey(GTCommand command) {
        if (command instanceof MeshCommand) {
            return ((MeshCommand) command).isAckRequested();
        }

        return false;
    }

    /**
     * Determines if the response is a response containing a public key.
     *
     * @param response The response in question.
     * @param gid      The gid of the public key
     * @return true if the response is a response that contains a public key
     */
    private static boolean handlePublicKeyResponse(GTResponse response, long gid) {
        // Only NEGATIVE replies are searched for a key. A malformed TLV body yields an empty list
        // and therefore false. If a section type repeats, the last one wins.
        if (response.getResponseCode() == GTResponse.GTCommandResponseCode.NEGATIVE) {
            Context context = TaldeRa.getContext();
            TLVSection publicKey = null;
            TLVSection publicKeyState = null;

            for (TLVSection section :
                    TLVSection.tlvSectionsFromDataEmptyListIfException(response.getMessageData())) {
                if (section.getType() == 2) {
                    publicKey = section;
                } else if (section.getType() == 7) {
                    publicKeyState = section;
                }
            }

            // The key state from a type 7 section is applied only when a key is present too. A
            // value decoding to 1 means enabled; anything else means disabled.
            if (publicKey != null) {
                Logger.d("GID: %d Has a new public key: %s", gid,
                        ByteUtils.bytesToHexString(publicKey.getValue()));

                PublicKeyManager.getInstance().addPublicKey(context, gid, publicKey.getValue());

                if (publicKeyState != null) {
                    boolean isEnabled =
                            (EndianUtils.bytesToInteger(publicKeyState.getValue())) == 1;
                    PublicKeyManager.getInstance().setPublicKeyState(context, gid, isEnabled);
                    Logger.d("Public Key Exchange Worked: %s GID: %d ",
                            Boolean.toString(isEnabled), gid);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Notifies the application layer that the given command failed to run
     *
     * @param command The failed command
     * @param prefix  Prefix for logging
     */
    private static void notifyCommandFailure(final GTCommand command, String prefix) {
        Logger.i("%s - RESPONSE %s", command.name, prefix);
        TaldeRa.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (command.errorListener != null) {
                    command.errorListener.onError(GTError.taldeRaFailedToProcessCommand());
                }
            }
        });
    }

    /**
     * Logic for handling a successful transmission over the mesh network.
     *
     * @param response Response to process
     * @param command  Command that was responded to
     */
    private static void handleMeshTransmitSuccess(GTSendMessageResponse response, MeshCommand command) {
        Logger.i("%s - RESPONSE POSITIVE", command.name);
        Logger.d("RESPONSE INFO: %s", response.toString());
        Logger.i("MESH MESSAGE TRANSMIT SUCCESS.");

        // The old timeout is replaced by one computed from the current hop count and the packet
        // count while the mesh ACK is awaited.
        int hopCount = command.getCurrentHopCount();
        GTCommandTimeoutTracker.invalidateTimeout(command);
        GTCommandTimeoutTracker.startTimeout(command, hopCount, command.packets.size());
        MeshAckTracker.getInstance().addWaitingFor(command, response);
    }

    /**
     * Determines from the given command whether a POSITIVE response can be
     * considered the final response for the request
     *
     * @param command Command to consider
     * @return True if ack is expected from the mesh network, false otherwise
     */
    private static boolean isMeshAckExpected(GTCommand command) {
        // Mesh ACKs are expected only for one-to-one sends on non-V1 devices. Other targets finish
        // on the POSITIVE reply.
        return command instanceof MeshCommand && deviceType != GTDeviceType.V1 &&
                ((MeshCommand) command).isOneToOne();
    }

    /**
     * Notifies the application layer that the given command has run, but the device was busy
     * and sending this one failed as a result
     *
     * @param command The failed command
     * @param prefix  Prefix for logging
     */
    private static void notifyBusy(final GTCommand command, String prefix) {
        // This marks the command finished like any final response, so a later reply for it is
        // ignored unless it carries another busy flag.
        GTCommandTimeoutTracker.invalidateTimeout(command);
        command.responseReceived = true;
        Logger.i(String.format("%s - RESPONSE %s", command.name, prefix));
        TaldeRa.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (command.errorListener != null) {
                    command.errorListener.onError(GTError.taldeRaBusyError());
                }
            }
        });
    }
}
