package xyz.brinotro.ouimot.app.settings

/** Helpers for the email sign-in flow. */
object EmailText {
    /** The ASCII digits of the text only, capped at six. */
    fun digits(text: String): String =
        text.filter { it in '0'..'9' }.take(6)

    /** A reported problem, in plainer words when email sign-in is unavailable. */
    fun readable(problem: String?): String? {
        if (problem == null) return null
        // Takes the lowercase reason code inside the full-width brackets. With no match it is
        // null, so the problem is returned unchanged.
        val reason = Regex("^没有成功（([a-z_]+)）。$").find(problem)?.groupValues?.get(1)
        return if (reason in unavailable) "现在还不能用邮箱登录，请过些时候再试。" else problem
    }

    private val unavailable = setOf("not_signed_in", "not_found")
}
