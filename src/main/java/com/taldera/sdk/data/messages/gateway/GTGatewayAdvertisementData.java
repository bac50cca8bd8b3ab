package com.taldera.sdk.data.messages.gateway;

import com.taldera.sdk.data.TLVSection;
import com.taldera.sdk.data.TLVTypes;
import com.taldera.sdk.data.messages.GTBaseMessageData;
import com.taldera.sdk.data.messages.GTMessageData;
import com.taldera.sdk.exceptions.GTDataMissingException;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a received gateway advertisement
 */

public final class GTGatewayAdvertisementData extends GTBaseMessageData {

    /**
     * Filled only by the constructor. The getter hands out this same list, so callers can change
     * it.
     */
    private final List<AdvertisedExternalAddress> advertisedExternalAddresses = new ArrayList<>();

    /**
     * Gateway advertisements can only be received, not serialized.
     */
    @Override
    protected ArrayList<TLVSection> buildTLVSections() {
        // This type is receive-only, so any attempt to serialize it fails here.
        throw new UnsupportedOperationException("Cannot serialize gateway advertisement");
    }

    public GTGatewayAdvertisementData(final ArrayList<TLVSection> rawTLVList,
                                      final GTMessageData messageData) throws GTDataMissingException {
        super(rawTLVList, messageData);

        for (TLVSection tlvSection : rawTLVList) {
            final byte[] value = tlvSection.getValue();

            // Only type 0x3F sections become addresses, one per section, in list order, with
            // duplicates kept. A section shorter than 8 bytes throws from the address constructor
            // and aborts construction.
            if (tlvSection.getType() == TLVTypes.TLV_TYPE_ADVERTISED_EXTERNAL_ADDRESS) {
                advertisedExternalAddresses.add(new AdvertisedExternalAddress(value));
            }
        }
    }

    /**
     * The set of addresss spaces externally advertised by this gateway; will be empty
     * if not a gateway
     *
     * @return An array of address space delegations
     */
    public List<AdvertisedExternalAddress> getAdvertisedExternalAddresses() {
        return advertisedExternalAddresses;
    }
}
