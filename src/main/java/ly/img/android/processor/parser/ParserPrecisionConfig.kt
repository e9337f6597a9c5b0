/*
 * Parses "precision" statements up to the first ';' as constant commands, so one survives per
 * parser and merging rewrites it to highp.
 */
package ly.img.android.processor.parser

class ParserPrecisionConfig : AbstractParamParser() {
    override fun match(code: String): Boolean = code.startsWith(LINE_START)
            && code.indexOf(';') < code.indexOf("{")

    override fun getCommand(command: String): Command = CommandConst(this, getRawCommandStr(command))
    /**
     * Rewrites to highp, so "precision mediump float;" yields "precision highp float;".
     */
    override fun concatCommand(oldCommand: String, newCommand: String): String {
        // Only the old statement's type token is used; the new statement is ignored.
        return "precision highp ${getIdentifier(oldCommand)};"
    }

    companion object {
        private const val LINE_START = "precision"
    }
}
