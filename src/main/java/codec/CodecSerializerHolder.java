/*
 * Supplies the shared CodecSerializer instance as the KSerializer used for CodecData values.
 */
package codec;

import kotlinx.serialization.KSerializer;

public final class CodecSerializerHolder {

    public final KSerializer<CodecData> serializer() {
        return CodecSerializer.INSTANCE;
    }
}
