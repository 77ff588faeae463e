/*
 * Supplies the shared ModelDataSerializer instance as the KSerializer used for ModelData values.
 */
package model;

import kotlinx.serialization.KSerializer;

public final class ModelSerializerHolder {

    public final KSerializer<ModelData> serializer() {
        return ModelDataSerializer.INSTANCE;
    }
}
