/*
 * Service handler that accepts characteristic messages and takes no action.
 */
package com.calterex.btsmart.ServiceHandler;

import java.util.UUID;

public class PioHandler extends BtSmartBaseServiceHandler {


    @Override
    void handleBtSmartCharacteristicMessage(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
    }
}
