// Runs a script file against the component, as a page would, and prints every event:
//   mvn -B -q test -Dtest=ExampleHost -Dscript=example/jobs.txt
// One command a line: load, unload, prop NAME VALUE, call METHOD ARG…, grant PERMISSION,
// answer allow|deny, await EVENT MS, wait MS, manufacturer NAME, size WIDTH HEIGHT
// (the view's layout, 1080 by 1920 unless set). Lines starting with # are notes.
package example

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: "example/jobs.txt")
        val host = PageHost { println(it) }
        for (line in script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val words = line.split(Regex("\\s+"))
            try {
                when (words[0]) {
                    "load" -> host.load()
                    "unload" -> host.unload()
                    "size" -> host.resize(words[1].toInt(), words[2].toInt())
                    "prop" -> host.prop(words[1], words.getOrElse(2) { "" })
                    "call" -> host.call(words[1], words.drop(2)).takeIf { it != Unit }?.let { println("returned $it") }
                    "grant" -> host.grant(words[1])
                    "answer" -> host.answers.add(words[1] == "allow")
                    "await" -> println(if (host.await(words[1], words[2].toLong()) != null) "got ${words[1]}" else "no ${words[1]} in ${words[2]} ms")
                    "wait" -> host.run(words[1].toLong())
                    "manufacturer" -> ShadowBuild.setManufacturer(words[1])
                    else -> println("cannot read: $line")
                }
            } catch (e: Exception) {
                println("failed: $line: ${(e.cause ?: e)}")
            }
        }
        host.close()
    }
}
