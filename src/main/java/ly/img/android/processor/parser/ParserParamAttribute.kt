/*
 * Parameter parser for declarations whose text begins with "attribute".
 */
package ly.img.android.processor.parser

class ParserParamAttribute : GenericParamParser(LINE_START) {
    companion object {
        private const val LINE_START = "attribute"
    }
}
