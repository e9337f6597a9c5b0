/*
 * Holds a command's text; concat passes the other command to the parser as the old one, and
 * ordering compares the text lexicographically.
 */
package ly.img.android.processor.parser

abstract class Command(protected var parser: AbstractParser, var commandCode: String) :
    Comparable<Command> {

    fun concat(command: Command) {
        commandCode = parser.concatCommand(command.commandCode, commandCode)
    }

    override fun compareTo(other: Command): Int = commandCode.compareTo(other.commandCode)
}
