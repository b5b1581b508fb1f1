/*
 * Two command kinds, SIMPLE and MODEL; clear declares itself SIMPLE.
 */
package commands

enum class CommandType() {
    SIMPLE, MODEL
}
