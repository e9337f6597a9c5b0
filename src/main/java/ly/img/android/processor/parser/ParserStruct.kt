package ly.img.android.processor.parser

class ParserStruct : AbstractParser() {
    override fun match(code: String): Boolean {
        var match = true
        val lastIndex = 0
        for (matchString in MATCH_ORDER) {
            // lastIndex stays 0, so each keyword is searched from the start of the code; a missing
            // keyword gives -1 and fails the match, but the order of the three is not checked.
            if (lastIndex > code.indexOf(matchString, lastIndex)) {
                match = false
                break
            }
        }
        return match
    }

    /**
     * Splits on whitespace or semicolons into at most three parts; the second part is the struct
     * name, e.g. "struct Light { ... };" gives "Light".
     */
    override fun getIdentifier(command: String) =
            command.split(WHITE_SPACE_REGEX.toRegex(), 3)[1]

    override fun getAboveIndex(code: String) =
            code.indexOf("}") + 1

    override fun getCommand(command: String): Command =
            CommandParam(this, getRawCommandStr(command))

    override fun concatCommand(oldCommand: String, newCommand: String): String {
        // The old struct keeps its header and drops its "}", and the new fields follow with the
        // closing "}", so one struct holds both field lists.
        val oldBody = oldCommand.substring(0, oldCommand.indexOf('}'))
        val newBody = newCommand.substring(newCommand.indexOf('{') + 1, newCommand.indexOf('}') + 1)
        return """
            $oldBody
            $newBody
            """.trimIndent()
    }

    companion object {
        // order of items
        private val MATCH_ORDER = arrayOf("struct", "{", "}")
    }
}
