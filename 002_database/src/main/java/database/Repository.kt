/*
 * Declares only a file-private logger created through KotlinLogging.
 */
package database

import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger {}
