/*
 * Shared IDE name constant and a one-second default timeout.
 */
package com.zendeno.integrations.ide

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

public const val IDE_NAME: String = "zendeno-ide"

public val timeout: Duration = 1.seconds
