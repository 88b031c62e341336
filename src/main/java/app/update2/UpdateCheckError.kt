/*
 * Failures reported by GetUpdateNoticesUseCase; each subtype holds the original exception as a
 * field, not as the Throwable cause.
 */
package app.update2

sealed class UpdateCheckError : Throwable() {
    data class Network(val exception: Throwable) : UpdateCheckError()
    // 現状では以下の例外をParseとして扱う
    // - org.json.JSONException
    // - java.text.ParseException
    data class Parse(val exception: Throwable) : UpdateCheckError()
    data class Unexpected(val exception: Throwable) : UpdateCheckError()
}
