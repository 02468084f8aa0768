package sc.eidolon.nativeapp.ui.auth

/** Human wording for a sign-in error reason. */
fun oauthErrorMessage(reason: String?): String = when (reason) {
    "cancelled" -> "已取消登录。"
    "banned" -> "这位用户已被封禁，无法登录。"
    "too_new" -> "GitHub 账号注册满一年后才能用来登录。"
    "email_unverified" -> "这个 Google 账号的邮箱还没有验证，验证后才能用来登录。"
    "taken" -> "这个身份已经属于另一位用户。"
    "already_linked" -> "你已经绑定了这种登录方式的另一个身份。"
    "provider" -> "暂时无法向登录服务确认你的身份，请稍后再试。"
    "state" -> "登录请求已失效，请重新登录。"
    else -> "登录失败，请重新登录。"
}

/** Provider-specific login button label. */
fun oauthProviderLabel(provider: String): String = when (provider) {
    "github" -> "GitHub"
    "google" -> "Google"
    else -> provider
}
