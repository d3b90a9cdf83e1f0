/*
 * Seven operation kinds: six named verbs plus an OTHER value.
 */
package tech.selrarel.sbassist.domain.history

enum class HistoryToolOperation { READ, SEARCH, CREATE, UPDATE, DELETE, COMPLETE, OTHER }
