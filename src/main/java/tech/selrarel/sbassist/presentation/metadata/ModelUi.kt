/*
 * Display value for an AI model that wraps only a label. Instances come from the named constants
 * or from fromValidated, since the constructor is private.
 */
package tech.selrarel.sbassist.presentation.metadata

class ModelUi private constructor(
    val label: String,
) {
    /**
     * Equality uses the label only, so fromValidated("gpt-5") equals GPT_5 and both hash alike.
     */
    override fun equals(other: Any?): Boolean = other is ModelUi && label == other.label

    override fun hashCode(): Int = label.hashCode()

    override fun toString(): String = "ModelUi(label=$label)"

    companion object {
        internal fun fromValidated(id: String): ModelUi = ModelUi(id)

        val PROVIDER_DEFAULT = ModelUi("Standardmodell")
        val GPT_5 = ModelUi("gpt-5")
        val GPT_5_1 = ModelUi("gpt-5.1")
        val GPT_5_5 = ModelUi("gpt-5.5")
        val GPT_5_CODEX = ModelUi("gpt-5-codex")
        val CLAUDE_SONNET_4 = ModelUi("Claude Sonnet 4")
        val CLAUDE_OPUS_4 = ModelUi("Claude Opus 4")
        val CLAUDE_HAIKU_3_5 = ModelUi("Claude Haiku 3.5")
        val UNKNOWN = ModelUi("Okänd modell")
    }
}
