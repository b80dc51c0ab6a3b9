/*
 * Reads a compiled class file with ASM and returns the first source line recorded for the one
 * method whose name and descriptor both match exactly. An anonymous class visitor hands back a
 * method visitor only for that method, and it stores the earliest line it sees in a shared
 * one-element array. The result is -1 when the path is not a regular file, no method matches, the
 * method carries no line entries, or anything is thrown while reading.
 */
package com.zendeno.integrations.eclipse.bytecode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Objects;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class LineNumberFinder {
    /**
     * Returns the first line number recorded for the given method in the class file, or -1 if none is found.
     */
    public static int findLineNumber(File classFile, String methodName, String methodDesc) {
        try {
            if (!classFile.isFile()) {
                return -1;
            }

            // A one-element array lets the anonymous visitors write the result, and -1 means
            // nothing has been found yet.
            final int[] lineNumber = new int[] { -1 };

            try (InputStream in = new BufferedInputStream(Files.newInputStream(classFile.toPath()))) {
                // Stack map frames are skipped because line numbers do not depend on them.
                new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                        // Matching on the descriptor too separates overloads, so "run" with "()V"
                        // is not confused with "run" with "(I)V".
                        if (Objects.equals(name, methodName) && Objects.equals(desc, methodDesc)) {
                            return new MethodVisitor(Opcodes.ASM9) {
                                @Override
                                public void visitLineNumber(int line, Label start) {
                                    // Only the first line visited is kept, and later entries are
                                    // ignored.
                                    if (lineNumber[0] == -1) {
                                        lineNumber[0] = line;
                                    }
                                }
                            };
                        }
                        // Returning null tells ASM not to visit this method's body.
                        return null;
                    }
                }, ClassReader.SKIP_FRAMES);
            }
            return lineNumber[0];
        } catch (Throwable t) {
            // Any failure, such as a malformed class or an I/O error, is reported as -1, just like
            // "not found".
            return -1;
        }
    }
}
