/*
 * Lists tool operation kinds, each with a fixed Swedish past-tense label; OTHER carries a generic
 * one.
 */
package tech.selrarel.sbassist.presentation.history

enum class ToolOperationUi(val label: String) {
    READ("Läste data"),
    SEARCH("Sökte"),
    CREATE("Skapade"),
    UPDATE("Uppdaterade"),
    DELETE("Tog bort"),
    COMPLETE("Slutförde"),
    OTHER("Använde verktyget"),
}
