package cn.jalnevan.passport.io

import androidx.fragment.app.Fragment
import app.page.detail.PageContent
import app.page.detail.PageMarker
import cn.jalnevan.passport.ui.activities.PassportActivity

class Commander<T, V>(val ctx: PassportActivity<T, V>) where T : Fragment, T : PageContent, V : Fragment, V : PageContent, V : PageMarker {

    @Target(AnnotationTarget.FUNCTION)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class Command

    enum class ResultState {
        OK, Error
    }

    data class Result(val response: ResultState, val message: String?)

    // Runs the @Command method named by the first argument, passing all arguments to it
    fun process(vararg args: String): Result {
        return try {
            // Looks up a method declared on this class that takes a single String array, so each
            // command method must take Array<String>. Empty args makes args[0] throw, which is
            // caught below.
            val method = this::class.java.getDeclaredMethod(args[0], arrayOf<String>().javaClass)
            if (!method.isAnnotationPresent(Command::class.java))
                throw IllegalArgumentException()
            // The whole array, including the command name at index 0, is passed as that one
            // parameter.
            method(this, args) as Result
        } catch (e: Exception) {
            // Any failure becomes an Error result: no such method, no @Command, a throwing
            // command, or a non-Result return.
            Result(ResultState.Error, "未知命令:$e")
        }
    }

    companion object {

        // Splits a "/command arg ..." line into its words, or null if it is no command
        fun parse(input: String): Array<String>? {
            return if (input.startsWith("/")) {
                // Splits on single spaces, so "/a  b" yields an empty word and "/" yields [""].
                input.substring(1).split(" ").toTypedArray()
            } else {
                null
            }
        }
    }
}
