package com.intellij.ml.llm.activation.platform

import java.util.logging.Logger
import kotlin.reflect.KClass

interface AiaPlatformLogger {
  /**
   * Only these two levels exist, and each maps to one java.util.logging level below.
   */
  enum class Level { LevelDebug, LevelError }

  fun isLogEnabled(level: Level): Boolean

  fun log(level: Level, message: String)
}

fun AiaPlatformLogger.error(message: String) = log(AiaPlatformLogger.Level.LevelError, message)

/**
 * Gives out the platform's loggers. In the IDE its host supplies them; the default here writes
 * through java.util.logging, to a logger named after the class.
 */
interface AiaPlatformAccess {
  fun getLogger(kClass: KClass<*>): AiaPlatformLogger
}

/**
 * One shared instance. java.util.logging returns the same logger for the same name, so every call
 * for a class reaches one logger.
 */
val platformAccess: AiaPlatformAccess = object : AiaPlatformAccess {
  override fun getLogger(kClass: KClass<*>): AiaPlatformLogger = JulPlatformLogger(Logger.getLogger(kClass.java.name))
}

private class JulPlatformLogger(private val logger: Logger) : AiaPlatformLogger {
  /**
   * Debug maps to FINE, which is off under the default INFO level. Error maps to SEVERE.
   */
  private fun AiaPlatformLogger.Level.toJul() = when (this) {
    AiaPlatformLogger.Level.LevelDebug -> java.util.logging.Level.FINE
    AiaPlatformLogger.Level.LevelError -> java.util.logging.Level.SEVERE
  }

  /**
   * Reads the logger's effective level on each call, so a level set later is seen.
   */
  override fun isLogEnabled(level: AiaPlatformLogger.Level) = logger.isLoggable(level.toJul())

  override fun log(level: AiaPlatformLogger.Level, message: String) = logger.log(level.toJul(), message)
}
