/*
 * Reads declarations that end in ';' by splitting them on whitespace and semicolons. The last
 * token gives the name and the array length, and the token before it gives the type. The second
 * token may carry a relation marker. When a declaration repeats, the first one is kept.
 */
package ly.img.android.processor.parser

abstract class AbstractParamParser : AbstractParser() {
    /**
     * For "uniform float w[4];" the last token "w[4]" loses everything before '[' and both
     * brackets, leaving "4". The leading "0" makes a token without brackets parse as 0.
     */
    fun getArrayLength(command: String) = Integer.parseInt(
        "0".plus(
            command.split(WHITE_SPACE_REGEX.toRegex())
                .dropLastWhile { it.isEmpty() }
                .run { this[this.size - 1] }
                .replaceFirst("[^\\[]*".toRegex(), "")
                .replace("[", "").replace("]", "")
        )
    )

    override fun getIdentifier(command: String):String =
        command.split(WHITE_SPACE_REGEX.toRegex())
            .dropLastWhile { it.isEmpty() }
            .run { this[this.size - 1] }
            .replace("\\[[^]]*]".toRegex(), "")

    fun getRelationType(command: String): RELATION_TYPE {
        val segs = command.split(WHITE_SPACE_REGEX.toRegex()).dropLastWhile { it.isEmpty() }
        // Needs at least two tokens, or segs[1] throws.
        if (segs[1].startsWith("#ABSOLUTE")) return RELATION_TYPE.ABSOLUTE
        if (segs[1].startsWith("#RELATIVE")) return RELATION_TYPE.RELATIVE
        return RELATION_TYPE.NONE
    }

    fun getType(command: String): String = command.split(WHITE_SPACE_REGEX.toRegex())
        .dropLastWhile { it.isEmpty() }
        .run { this[this.size - 2] }

    override fun getCommand(command: String): Command = CommandParam(this, getRawCommandStr(command))
    override fun concatCommand(oldCommand: String, newCommand: String) = oldCommand

    /**
     * With no ';' this returns 0, so the raw command is empty.
     */
    override fun getAboveIndex(code: String): Int = code.indexOf(";", ignoreCase = false) + 1

    enum class RELATION_TYPE {
        NONE,
        ABSOLUTE,
        RELATIVE
    }
}
