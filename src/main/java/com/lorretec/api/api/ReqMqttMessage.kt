/*
 * Immutable request message pairing a connection token with a mutable, nullable-field payload,
 * both Java-serializable.
 */
package com.lorretec.api.api

import java.io.Serializable

/**
 * Data must also implement Serializable, otherwise serializing this message fails on its data
 * field.
 */
data class ReqMqttMessage(val connection_token: String,
                          val data: Data): Serializable {
    /**
     * Only vision_measure_type has a default, so every other argument must be supplied, even as
     * null.
     */
    data class Data(var name: String?,
                    var age: String?,
                    var id: String?,
                    var api_key: String?,
                    var device_name: String?,
                    var cmd: Int?,
                    var type: String?,
                    var glass_type: String?,
                    var grade_name: String?,
                    var grade_class_name: String?,
                    var vision_measure_type: String = ""): Serializable
}
