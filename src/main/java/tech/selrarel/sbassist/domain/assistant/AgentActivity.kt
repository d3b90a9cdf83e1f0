/*
 * Holds one validated agent activity, and construction throws IllegalArgumentException unless each
 * optional field fits its kind and range.
 */
package tech.selrarel.sbassist.domain.assistant

const val MAX_AGENT_ACTIVITIES = 512

private const val MAX_TOKEN_COUNT = 1_000_000_000

data class AgentActivity(
    val id: String,
    val sequence: Int,
    val kind: AgentActivityKind,
    val status: AgentActivityStatus? = null,
    val toolFamily: AgentToolFamily? = null,
    val operation: AgentToolOperation? = null,
    val itemCount: Int? = null,
    val completedCount: Int? = null,
    val inputTokens: Int? = null,
    val outputTokens: Int? = null,
    val totalTokens: Int? = null,
) {
    init {
        // Ids run from live_1 to live_999999, and a leading zero, as in live_07, fails.
        require(Regex("^live_[1-9][0-9]{0,5}$").matches(id))
        require(sequence in 1..MAX_AGENT_ACTIVITIES)
        // Tool family and operation are either both set or both absent.
        require((toolFamily == null) == (operation == null))
        require(toolFamily == null || kind == AgentActivityKind.TOOL)
        require(
            status == null ||
                kind == AgentActivityKind.TOOL ||
                kind == AgentActivityKind.SUBAGENT,
        )
        require(itemCount == null || kind == AgentActivityKind.TODO)
        require(completedCount == null || kind == AgentActivityKind.TODO)
        // Item and completed counts come as a pair, just like tool family and operation.
        require((itemCount == null) == (completedCount == null))
        if (itemCount != null) {
            require(itemCount in 0..MAX_AGENT_ACTIVITIES)
            // For example, an itemCount of 3 allows a completedCount of 0 through 3, and 4 fails.
            require(completedCount in 0..itemCount)
        }
        // Each token count may be set only on USAGE entries, from zero up to one billion.
        listOf(inputTokens, outputTokens, totalTokens).forEach { count ->
            require(count == null || kind == AgentActivityKind.USAGE && count in 0..MAX_TOKEN_COUNT)
        }
    }
}
