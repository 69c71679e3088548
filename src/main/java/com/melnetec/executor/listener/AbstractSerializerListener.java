/*
 * Serializes the invocation arguments to a JSON string with JsonUtils and leaves deserializer for
 * subclasses to implement.
 */
package com.melnetec.executor.listener;

import com.poizon.fusion.utils.JsonUtils;

public abstract class AbstractSerializerListener implements SerializerListener {

    @Override
    public String serializer(Object[] params) {
        return JsonUtils.serialize(params);
    }
}
