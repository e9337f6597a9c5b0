/*
 * Strips comments from shader source, then repeatedly gives the remaining text to the first parser
 * in COMMAND_PARSERS that matches it and cuts the consumed part off. Each parsed command is stored
 * in a sorted set per parser, where commands with an equal key are merged. getCode then writes out
 * the commands grouped by parser in array order, one per line.
 */
package ly.img.android.processor.parser

import java.util.TreeMap

class ShaderParse {
    private val commandsMap: HashMap<AbstractParser, CommandSet> = HashMap()

    fun getCommandSetByParser(parser: AbstractParser): Collection<Command> {
        // A parser that never matched has no set, so an empty collection is returned.
        return commandsMap[parser]?.values ?: HashSet()
    }

    fun addToMap(code: String) {
        // Removes block and line comments before parsing; trim treats every character up to a
        // space as whitespace.
        var codeAbove = code.replace("(/\\*([^*]|(\\*+[^*/]))*\\*+/)|(//.*)".toRegex(), "").trim { it <= ' ' }
        while (codeAbove.isNotEmpty()) {
            // any stops at the first parser that matches, so array order decides priority.
            val isMatch =  COMMAND_PARSERS.any { parser ->
                if (parser.match(codeAbove)) {
                    val command = parser.getCommand(codeAbove)

                    val commandSet = commandsMap[parser] ?: run {
                        commandsMap[parser] = CommandSet()
                        commandsMap[parser]!!
                    }
                    commandSet.add(command)

                    codeAbove = parser.getAboveCode(codeAbove)

                    true
                } else false
            }
            if (isMatch) {
                codeAbove = codeAbove.trim { it <= ' ' }
            } else {
                // Without a match codeAbove would never shrink, so the loop aborts here.
                throw RuntimeException("No parser found for the rest of code '$codeAbove'")
            }

        }
    }

    fun getCode(): String {
        val stringBuilder = StringBuilder()

        COMMAND_PARSERS.forEach { parser ->
            getCommandSetByParser(parser).forEach {
                stringBuilder.append(it.commandCode)
                stringBuilder.append("\n")
            }
        }

        return stringBuilder.toString()
    }

    private class CommandSet : TreeMap<Command, Command>() {
        /**
         * If an equal command is already stored, put returns it, and the newly stored command is
         * concatenated with it.
         */
        fun add(command: Command) = put(command, command)?.let {
            command.concat(it)
        }
    }

    companion object {
        private val PRECISION_CONFIG = ParserPrecisionConfig()
        private val PARAM_ATTRIBUTE = ParserParamAttribute()
        private val PARSER_PARAM_VARYING = ParserParamVarying()
        val PARAM_UNIFORM = ParserParamUniform()
        private val PARAM_CONST = ParserParamConst()
        private val MAIN_FUNCTION = ParserMainFunction()
        private val FUNCTIONS = ParserFunctions()
        /**
         * This order sets both the matching priority and the output order in getCode.
         */
        private val COMMAND_PARSERS = arrayOf<AbstractParser>(
                PRECISION_CONFIG,
                PARAM_ATTRIBUTE,
                PARAM_UNIFORM,
                PARSER_PARAM_VARYING,
                PARAM_CONST,
                MAIN_FUNCTION,
                FUNCTIONS
        )
    }
}
