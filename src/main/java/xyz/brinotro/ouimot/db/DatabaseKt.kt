@file:JvmName("DatabaseKt")

package xyz.brinotro.ouimot.db

/**
 * Split a script into individual statements — a `;` ends a statement unless it is
 * inside a string, a quoted or bracketed identifier, a comment, or a `BEGIN ... END`
 * trigger body (which itself contains many `;`).
 *
 * This is intentionally a small tokenizer and nothing more. Anything that looks like a
 * statement is handed back for the database to compile, so a wrong split shows up as a
 * syntax error.
 */
fun splitStatements(script: String): List<String> {
    val statements = ArrayList<String>()
    val current = StringBuilder()

    // `CASE` inside a trigger body also ends with END, so depth counts both.
    var triggerDepth = 0

    // Runs when a word ends, after its letters are already in current, so the statement's CREATE
    // TRIGGER prefix is visible when BEGIN arrives.
    fun endWord(word: StringBuilder) {
        if (word.isEmpty()) return
        val token = word.toString().uppercase()
        word.clear()
        // Only inside a trigger can BEGIN/END be statement brackets at all.
        val startsTrigger = current
            .trimStart()
            .take(80)
            .toString()
            .uppercase()
            .let { it.startsWith("CREATE") && Regex("^CREATE\\s+(TEMP\\s+|TEMPORARY\\s+)?TRIGGER\\b").containsMatchIn(it) }
        // Outside a trigger, as in BEGIN IMMEDIATE, depth never changes. Only the first 80
        // characters are checked, so the trigger header must start there.
        if (!startsTrigger) return
        if (token == "BEGIN" || token == "CASE") triggerDepth++
        if (token == "END" && triggerDepth > 0) triggerDepth--
    }

    var i = 0
    val word = StringBuilder()
    while (i < script.length) {
        val c = script[i]
        when {
            // String, quoted identifier or bracketed identifier: copy verbatim until
            // the matching unescaped quote so a `;` inside it is not a terminator.
            c == '\'' || c == '"' || c == '`' || c == '[' -> {
                endWord(word)
                // Bracketed identifiers end at the first ], with no doubled-] escape. An
                // unterminated quote copies the rest of the script.
                val quote = if (c == '[') ']' else c
                var j = i + 1
                while (j < script.length) {
                    if (script[j] == quote) {
                        if (quote == ']') break
                        // A doubled quote is an escape, not the end of the literal.
                        if (j + 1 < script.length && script[j + 1] == quote) {
                            j += 2
                            continue
                        }
                        break
                    }
                    j++
                }
                val end = minOf(j + 1, script.length)
                current.append(script, i, end)
                // i lands on the closing quote, or the end, and the i++ below steps past it.
                i = j
            }
            c == '-' && i + 1 < script.length && script[i + 1] == '-' -> {
                endWord(word)
                // The comment text is dropped, and a newline keeps the tokens on either side
                // apart. i stops on the newline, which the i++ below skips.
                while (i < script.length && script[i] != '\n') i++
                current.append('\n')
            }
            c == '/' && i + 1 < script.length && script[i + 1] == '*' -> {
                endWord(word)
                val close = script.indexOf("*/", i + 2)
                i = if (close < 0) script.length else close + 1
                current.append(' ')
            }
            // `;` terminates *only* when we are at depth zero, i.e. not inside a
            // CREATE TRIGGER ... END; otherwise it stays part of the statement.
            c == ';' -> {
                // Must run before the depth check: in "END;" the END lowers depth to 0, so this
                // same ; ends the trigger. "CREATE TRIGGER t AFTER INSERT ON a BEGIN DELETE FROM
                // b; END; SELECT 1" gives two statements.
                endWord(word)
                if (triggerDepth == 0) {
                    // Blank pieces, as from ";;", are dropped.
                    if (current.isNotBlank()) statements.add(current.toString().trim())
                    current.clear()
                } else {
                    current.append(c)
                }
            }
            c.isLetterOrDigit() || c == '_' -> {
                word.append(c)
                current.append(c)
            }
            else -> {
                endWord(word)
                current.append(c)
            }
        }
        i++
    }

    endWord(word)
    // A last statement without a trailing ; is still returned.
    if (current.isNotBlank()) statements.add(current.toString().trim())
    return statements
}
