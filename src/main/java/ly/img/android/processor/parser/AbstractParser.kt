/*
 * Base for the parsers: getAboveIndex splits source text into the leading command and the code
 * after it, while subclasses decide matching, naming and merging. The shared regex treats ';' like
 * whitespace.
 */
package ly.img.android.processor.parser

abstract class AbstractParser {
    abstract fun getIdentifier(command: String): String
    abstract fun match(code: String): Boolean
    abstract fun getCommand(command: String): Command
    abstract fun concatCommand(oldCommand: String, newCommand: String): String
    abstract fun getAboveIndex(code: String): Int

    fun getAboveCode(code: String) = code.substring(getAboveIndex(code))
    fun getRawCommandStr(code: String) = code.substring(0, getAboveIndex(code))

    companion object {
        const val WHITE_SPACE_REGEX = "[\\s;]+"
    }
}
