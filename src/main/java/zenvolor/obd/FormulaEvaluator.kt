/*
 * Evaluates a metric formula over up to four response bytes by recursive descent: addition and
 * subtraction bind loosest, then multiplication and division, then unary minus, then parentheses,
 * the variables A to D and decimal literals. Arithmetic is on doubles, so dividing by zero gives
 * infinity or NaN rather than an exception, while text left over after a full expression raises
 * NumberFormatException.
 */
package zenvolor.obd

/** Minimal deterministic metric formula evaluator with A-D variables and arithmetic only. */
object FormulaEvaluator {
    fun evaluate(formula: String, bytes: List<Int>): Double {
        // Bytes missing from the list read as zero. Example: "(A*256+B)/4" with bytes 26 and 248
        // gives (6656+248)/4 = 1726.
        val vars = mapOf('A' to (bytes.getOrElse(0) { 0 }).toDouble(),
            'B' to (bytes.getOrElse(1) { 0 }).toDouble(),
            'C' to (bytes.getOrElse(2) { 0 }).toDouble(),
            'D' to (bytes.getOrElse(3) { 0 }).toDouble())
        return Parser(formula.trim(), vars).parseAll()
    }
    private class Parser(private val input: String, private val vars: Map<Char, Double>) {
        private var pos = 0
        fun parseExpr(): Double = parseAddSub()
        fun parseAll(): Double {
            val v = parseExpr(); ws()
            if (pos < input.length) throw NumberFormatException("Unexpected '${input[pos]}' at position $pos in formula")
            return v
        }
        private fun parseAddSub(): Double {
            var v = parseMulDiv()
            while (pos < input.length) { ws(); val c = input.getOrNull(pos) ?: break; if (c != '+' && c != '-') break; pos++; val r = parseMulDiv(); v = if (c == '+') v + r else v - r }
            return v
        }
        private fun parseMulDiv(): Double {
            var v = parseUnary()
            while (pos < input.length) { ws(); val c = input.getOrNull(pos) ?: break; if (c != '*' && c != '/') break; pos++; val r = parseUnary(); v = if (c == '*') v * r else v / r }
            return v
        }
        private fun parseUnary(): Double { ws(); if (pos < input.length && input[pos] == '-') { pos++; return -parsePrimary() }; return parsePrimary() }
        private fun parsePrimary(): Double {
            // A missing closing parenthesis is tolerated, so "(A+1" evaluates like "A+1".
            ws(); if (pos < input.length && input[pos] == '(') { pos++; val v = parseExpr(); ws(); if (pos < input.length && input[pos] == ')') pos++; return v }
            if (pos < input.length && vars.containsKey(input[pos])) return vars.getValue(input[pos++])
            val s = pos; while (pos < input.length && (input[pos].isDigit() || input[pos] == '.')) pos++
            return input.substring(s, pos).toDouble()
        }
        /**
         * Only the space character is skipped; a tab reaches parsePrimary and fails there.
         */
        private fun ws() { while (pos < input.length && input[pos] == ' ') pos++ }
    }
}
