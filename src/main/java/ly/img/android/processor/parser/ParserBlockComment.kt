package ly.img.android.processor.parser

class ParserBlockComment : AbstractParamParser() {
    override fun match(code: String): Boolean = code.startsWith(LINE_START)
            && code.indexOf(';') < code.indexOf("{")

    /**
     * Wraps the full text rather than the raw prefix; equality ignores that text.
     */
    override fun getCommand(command: String): Command = CommandConst(this, command)
    override fun concatCommand(oldCommand: String, newCommand: String): String {
        return oldCommand
    }

    companion object {
        private const val LINE_START = "/*"
    }
}
