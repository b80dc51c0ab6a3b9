/*
 * Exception type internal to this module, carrying no message or cause.
 */
package com.zendeno.integrations.ide

internal class TransportException : Exception()
