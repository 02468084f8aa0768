package sc.eidolon.nativeapp.ui.chat

/** 聊天屏所处的阶段：加载中、出错或正常聊天。 */
internal enum class ChatPhase { Loading, Error, Chat }
