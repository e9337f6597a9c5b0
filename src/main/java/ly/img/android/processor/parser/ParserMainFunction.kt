package ly.img.android.processor.parser

class ParserMainFunction : ParserFunctions() {

    /**
     * Matches only text starting exactly with "void main()" whose body opens before the first ';'.
     */
    override fun match(code: String): Boolean = code.startsWith(LINE_START)
            && code.indexOf("{") < code.indexOf(';')

    /**
     * Only one main per parser survives in a set, since equality ignores the text.
     */
    override fun getCommand(command: String): Command = CommandConst(this, getRawCommandStr(command))

    companion object {
        private const val LINE_START = "void main()"
    }
}
