/*
 * Converts event batches to a string and back for storage.
 */
package com.evsatix.bdsclient.events;

import java.util.List;

public interface EventSerializer {

    String serialize(List<BDSClientEvent> batch);

    List<BDSClientEvent> deserialize(String jsonStr);

}
