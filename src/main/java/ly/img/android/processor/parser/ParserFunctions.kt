package ly.img.android.processor.parser

open class ParserFunctions : AbstractParser() {
    /**
     * True when '(', ')', '{' and '}' all occur; a missing one yields -1, below index.
     */
    override fun match(code: String): Boolean {
        var index = 0
        var isClear = true
        for (c in CHAR_MATCH_ORDER) {
            if (index > code.indexOf(c, index)) {
                isClear = false
                break
            }
        }

        return isClear
    }

    fun getReturnType(command: String) = command.split(WHITE_SPACE_REGEX.toRegex(), limit = 2)[0]

    /**
     * Second token, e.g. "main()" from "void main() {"; fewer tokens rethrow with the command.
     */
    override fun getIdentifier(command: String) = try {
        command.split(WHITE_SPACE_REGEX.toRegex(), limit = 3)[1]
    } catch (ignored: Exception) {
        throw RuntimeException("Error while parsing function name: " + command)
    }

    override fun getCommand(command: String): Command = CommandParam(this, getRawCommandStr(command))
    override fun concatCommand(oldCommand: String, newCommand: String): String {
        // The old function keeps its header and body without its last '}', and the new body
        // follows from after its first '{' through its last '}', so one function holds both.
        val oldBody = oldCommand.substring(
            0,
            oldCommand.lastIndexOf('}', ignoreCase = false)
        )
        val newBody = newCommand.substring(
            newCommand.indexOf('{', ignoreCase = false) + 1,
            newCommand.lastIndexOf('}', ignoreCase = false) + 1
        )
        return """
            $oldBody
            $newBody
            """.trimIndent()
    }

    /**
     * For "void f(){a{b}c}" index goes 12, then 14; the result 15 is the length.
     */
    override fun getAboveIndex(code: String): Int {
        var index = 0
        var nextOperation = code.indexOf("{")
        var loopCheck = 1000
        // Each '}' is paired with the next '{' after the previous one; the body ends at the first
        // '}' that comes before the next '{'.
        while (index < code.length) {
            nextOperation = code.indexOf("{", nextOperation + 1)
            index = Math.max(code.indexOf("}", index + 1), index)
            if (nextOperation == -1 || nextOperation > index) break
            if (loopCheck-- <= 0) throw RuntimeException("GL-Function is not closed: $code")
        }
        return index + 1
    }

    companion object {
        private val CHAR_MATCH_ORDER = charArrayOf('(', ')', '{', '}')
    }
}
