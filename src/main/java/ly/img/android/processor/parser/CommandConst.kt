/*
 * Command whose equality and hash depend only on its parser, so every instance built from the same
 * parser counts as a duplicate.
 */
package ly.img.android.processor.parser

class CommandConst(parser: AbstractParser, commandCode: String) :
    Command(parser, commandCode) {


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as CommandConst

        if (parser != other.parser) return false

        return true
    }

    override fun hashCode(): Int {
        return parser.hashCode()
    }

}
