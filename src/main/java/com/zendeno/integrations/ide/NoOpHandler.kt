package com.zendeno.integrations.ide

internal object NoOpHandler : suspend (Int) -> Connection {
    override suspend fun invoke(port: Int): Connection = connect(port)
}
