/*
 * Checks two parts of the Eclipse integration. LineNumberFinder is run against a class that the
 * system Java compiler builds in a temporary directory. The plug-in descriptors are checked by
 * loading every class they name from the test classpath. The first test needs a JDK at run time,
 * because ToolProvider.getSystemJavaCompiler() returns null on a plain JRE. The second reads its
 * resources by paths relative to the working directory, so it must run from the module root.
 */
package com.zendeno.integrations.eclipse

import com.zendeno.integrations.eclipse.bytecode.LineNumberFinder
import java.io.File
import java.nio.file.Path
import java.util.jar.Manifest
import javax.tools.ToolProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class EclipsePluginTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun lineNumberFinderReadsTheFirstLineOfAMethod() {
        val source = File(dir.toFile(), "Worker.java")
        source.writeText("public class Worker {\n  int run(int a) {\n    int b = a + 1;\n    return b;\n  }\n  void idle() {\n    Runnable r = () -> {\n      run(2);\n    };\n  }\n}\n")
        // Exit code 0 means the compile succeeded, and -d puts Worker.class directly in dir.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), source.path))
        val classFile = File(dir.toFile(), "Worker.class")
        assertEquals(3, LineNumberFinder.findLineNumber(classFile, "run", "(I)I"))
        assertEquals(8, LineNumberFinder.findLineNumber(classFile, "lambda\$idle\$0", "()V"))
        assertEquals(-1, LineNumberFinder.findLineNumber(classFile, "run", "()V"))
        assertEquals(-1, LineNumberFinder.findLineNumber(File(dir.toFile(), "Missing.class"), "run", "(I)I"))
    }

    @Test
    fun everyClassThatThePluginDescriptorsNameExists() {
        val manifest = File("src/main/resources/META-INF/MANIFEST.MF").inputStream().use { Manifest(it) }
        val pluginXml = File("src/main/resources/plugin.xml").readText()
        val classes = Regex("(?:class|delegate)=\"([\\w.]+)\"").findAll(pluginXml).map { it.groupValues[1] }.toList() +
            manifest.mainAttributes.getValue("Bundle-Activator")
        // Counts the names matched in plugin.xml plus the Bundle-Activator, so adding or removing
        // a descriptor entry changes the expected 9.
        assertEquals(9, classes.size)
        // Passing false for initialize loads each class without running its static initializers,
        // and a name that is not on the classpath throws ClassNotFoundException.
        classes.forEach { Class.forName(it, false, javaClass.classLoader) }
        assertTrue(manifest.mainAttributes.getValue("Bundle-ClassPath").split(",").containsAll(listOf(".", "lib/kotlin-stdlib.jar", "lib/kryo.jar")))
    }
}
