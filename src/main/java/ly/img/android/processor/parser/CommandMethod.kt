/*
 * Command compared only by its parser: any two built from one parser are equal and hash alike,
 * whatever their text.
 */
package ly.img.android.processor.parser

class CommandMethod(parser: AbstractParser, commandCode: String) : Command(parser, commandCode) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as CommandMethod

        if (parser != other.parser) return false

        return true
    }

    override fun hashCode(): Int {
        return parser.hashCode()
    }

}
