/*
 * Parameter parser for declarations whose text begins with "uniform".
 */
package ly.img.android.processor.parser

class ParserParamUniform : GenericParamParser(LINE_START) {
    companion object {
        private const val LINE_START = "uniform"
    }
}
