package com.zendeno.integrations.data

/**
 * An object that is sent whole only once per connection and by its [id] after that.
 */
abstract class IdObject {
    abstract val id: Long
}
