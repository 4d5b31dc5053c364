// Stand-in for mobile-ffmpeg, which no registry serves: runs Debian's ffmpeg with the same arguments.
package com.arthenica.mobileffmpeg

object FFmpeg {
    @JvmStatic
    fun execute(arguments: Array<String>): Int = ProcessBuilder(listOf("ffmpeg") + arguments).inheritIO().start().waitFor()
}
