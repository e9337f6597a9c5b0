/*
 * Parameter parser for declarations whose text begins with "varying".
 */
package ly.img.android.processor.parser

class ParserParamVarying : GenericParamParser(LINE_START) {
    companion object {
        private const val LINE_START = "varying"
    }
}
