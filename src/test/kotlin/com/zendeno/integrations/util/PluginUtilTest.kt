/*
 * Checks how PackageNames filters and sorts package names, and how CommandFactory maps a
 * NavigationCommand's class and method to a source location.
 */
package com.zendeno.integrations.util

import com.zendeno.integrations.commands.NavigationCommand
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PluginUtilTest {
    @Test
    fun packageNamesLeaveOutIgnoredPackagesAndComeSorted() {
        assertTrue(PackageNames.isIgnored(""))
        assertTrue(PackageNames.isIgnored("java"))
        assertFalse(PackageNames.isIgnored("javafx.scene"))
        // Sorting is plain string order, so com.a.x comes before com.ab because '.' sorts before
        // 'b'.
        assertEquals(listOf("com.a", "com.a.x", "com.ab", "org.z"), PackageNames.toList(setOf("org.z", "com.ab", "com.a.x", "com.a")))
    }

    @Test
    fun sourceLocationOfNestedAndLambdaClasses() {
        fun navigation(className: String, method: String) =
            NavigationCommand("com.example", className, -1, true, false, method, arrayOf("I"), "(I)V", "s", false)
        // Nested and anonymous class names keep their $ parts unchanged.
        assertEquals(CommandFactory.SourceLocation("com.example", "Outer\$Inner\$1", "run", "(I)V"),
            CommandFactory.toSourceLocation(navigation("Outer\$Inner\$1", "run")))
        // A lambda's generated class name is cut back to Outer, while the method name
        // lambda$main$0 is kept as is.
        assertEquals(CommandFactory.SourceLocation("com.example", "Outer", "lambda\$main\$0", "(I)V"),
            CommandFactory.toSourceLocation(navigation("Outer\$\$Lambda\$14/0x0000000800c03000", "lambda\$main\$0")))
    }
}
