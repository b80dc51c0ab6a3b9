/*
 * Declares an empty class with no members or behavior.
 */
package com.zendeno.integrations.ide

class Placeholder
