/*
 * Parameter parser for declarations whose text begins with "const".
 */
package ly.img.android.processor.parser

class ParserParamConst : GenericParamParser(LINE_START) {
    companion object {
        private const val LINE_START = "const"
    }
}
