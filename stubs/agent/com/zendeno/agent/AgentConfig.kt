// Stand-in for the ZendeNo agent's configuration type; no agent is loaded in the IDE's JVM.
// Compiled against only, it stays out of the library jar.
package com.zendeno.agent

interface AgentConfig
