/*
 * Returns a Boolean, as Any?, that is true only if the FFmpeg decoder class loads, reports itself
 * available and accepts both audio MIME types; the arguments are ignored.
 */
package expo.modules.vlcplayer

class FuncionExoTieneFfmpegAudio : Function1<Array<Any?>, Any?> {
    override fun invoke(args: Array<Any?>): Any? {
        // Checks via reflection whether the FFmpeg decoder is present and supports MP2 and AC-3 audio.
        return try {
            // Loading by name leaves no compile-time reference, so if the class is absent, forName
            // throws and the catch returns false.
            val cls = Class.forName("androidx.media3.decoder.ffmpeg.FfmpegLibrary")
            // Passing null as the receiver calls these as static methods, and any non-Boolean
            // result counts as false.
            val available = cls.getMethod("isAvailable").invoke(null) as? Boolean ?: false
            val supportsMpegL2 = cls.getMethod("supportsFormat", String::class.java).invoke(null, "audio/mpeg-L2") as? Boolean ?: false
            val supportsAc3 = cls.getMethod("supportsFormat", String::class.java).invoke(null, "audio/ac3") as? Boolean ?: false
            available && supportsMpegL2 && supportsAc3
        } catch (e: Throwable) {
            // Catching Throwable also turns missing methods, reflective invocation failures and
            // linkage errors into false.
            false
        }
    }
}
