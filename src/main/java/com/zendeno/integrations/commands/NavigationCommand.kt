package com.zendeno.integrations.commands

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This [Command] allows the ZendeNo to navigate
 * to the specified method in the source code,
 * even if the method is a lambda expression,
 * .i.e. has a name like $Lambda$
 *
 * @param packageName package name of [className]
 * @param className the name of the class
 * @param lambdaStart the lambda start line number
 * @param lambdaContiguous whether the compiler produced
 *   contiguous indices for lambda expressions
 * @param lambdaCounterPerMethod whether the compiler produces a lambda
 *   counter per method in this Java class
 * @param methodName the name of the method, or null if unknown
 * @param parameterTypes an array of [String] objects with the parameter type signatures
 * @param methodSignature the method signature of the lambda
 * @param isBytecode whether the path to the java file has a bytecode suffix
 * @param javaMajorVersion The major Java version, if the major Java version is unknown this should be 0
 */
@Serializable
@SerialName("navigation")
public class NavigationCommand private constructor(
  @Serialize public val packageName: String = "",
  @Serialize public val className: String = "",
  @Serialize public val lambdaStart: Int = -1,
  @Serialize(2) public val lambdaContiguous: Boolean = true,
  public val lambdaCounterPerMethod: Boolean = false,
  @Serialize public val methodName: String? = null,
  @Serialize public val parameterTypes: Array<String> = emptyArray(),
  @Serialize public val methodSignature: String = "",
  @Serialize public val isBytecode: Boolean = false,
  public val javaMajorVersion: Int = 0
) : Command() {
  public constructor(
    packageName: String,
    className: String,
    lambdaStart: Int,
    lambdaContiguous: Boolean,
    lambdaCounterPerMethod: Boolean,
    methodName: String?,
    parameterTypes: Array<String>,
    methodSignature: String,
    sessionId: String,
    isBytecode: Boolean,
    javaMajorVersion: Int = 0,
    ) : this(
      packageName = packageName,
      className = className,
      lambdaStart = lambdaStart,
      lambdaContiguous = lambdaContiguous,
      lambdaCounterPerMethod = lambdaCounterPerMethod,
      methodName = methodName,
      parameterTypes = parameterTypes,
      methodSignature = methodSignature,
      isBytecode = isBytecode,
      javaMajorVersion = javaMajorVersion,
    ) {
      this.sessionId = sessionId
    }

  private constructor() : this(packageName = "")
}
