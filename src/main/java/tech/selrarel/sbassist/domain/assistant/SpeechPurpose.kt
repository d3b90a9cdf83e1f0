package tech.selrarel.sbassist.domain.assistant

enum class SpeechPurpose {
  ASSISTANT_REPLY,
  TURN_CONFIRMATION,
  CONFIRMATION_RETRY,
  LISTENING_CUE,
  SESSION_END,
}
