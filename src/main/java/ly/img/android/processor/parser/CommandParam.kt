/*
 * Command identified by its parser plus the name taken from its text, so declarations of the same
 * name from one parser are duplicates.
 */
package ly.img.android.processor.parser

class CommandParam(parser: AbstractParser, commandCode: String) : Command(parser, commandCode) {
    /**
     * Computed once here; later concat calls change commandCode but not this name.
     */
    protected var identifier = parser.getIdentifier(commandCode)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as CommandParam

        if (parser != other.parser) return false
        if (identifier != other.identifier) return false

        return true
    }

    override fun hashCode(): Int {
        var result = parser.hashCode()
        result = 31 * result + identifier.hashCode()
        return result
    }

}
