/*
 * Parameter parser for text that starts with a given prefix and has ';' before '{'.
 */
package ly.img.android.processor.parser

open class GenericParamParser(private val lineStart: String) : AbstractParamParser() {

    override fun match(code: String): Boolean = code.startsWith(lineStart)
            && code.indexOf(';') < code.indexOf("{")
}
