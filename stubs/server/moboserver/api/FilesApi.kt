package moboserver.api

import moboserver.Area
import moboserver.core.Catalogue
import moboserver.core.Png
import moboserver.core.Reply
import moboserver.core.Router
import moboserver.core.notFound
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The files the API's answers point at, open like a CDN: episode media, subtitles, pictures and
 * pages. URLs for them: media/{episId}.mp4 (.m3u8), subtitle/{episId}.srt, img/{name}.png (a catalogue
 * image, or cover-{seriesId}), page/{name}.html.
 */
object FilesApi : Area {
    /** The episode's length, for the video-player stand-in (the body is only a placeholder). */
    const val DURATION_HEADER = "X-Media-Duration-Ms"

    override fun register(router: Router) {
        router.file("media/{episId}.mp4") { call ->
            val episode = call.params["episId"]?.toLongOrNull()?.let { call.catalogue.episode(it) }
                ?: return@file notFound("episode ${call.params["episId"]}")
            val body = "placeholder media: ${episode.series.name}, episode ${episode.num}\n".toByteArray()
            Reply.Bytes(200, "video/mp4", body, mapOf(DURATION_HEADER to episode.durationMs.toString()))
        }
        // The master playlist of the resolutions (portrait 9:16); with ?resolution= that variant's
        // playlist, one segment: the MP4 at that resolution.
        router.file("media/{episId}.m3u8") { call ->
            val episode = call.params["episId"]?.toLongOrNull()?.let { call.catalogue.episode(it) }
                ?: return@file notFound("episode ${call.params["episId"]}")
            val resolution = call.query["resolution"]
            val playlist = if (resolution == null) {
                VideoApi.RESOLUTIONS.joinToString("") { "#EXT-X-STREAM-INF:BANDWIDTH=${it * 2000},RESOLUTION=${it}x${it * 16 / 9}\n${episode.episId}.m3u8?resolution=$it\n" }
            } else {
                "#EXT-X-TARGETDURATION:${(episode.durationMs + 999) / 1000}\n#EXTINF:${episode.durationMs / 1000.0},\n${episode.episId}.mp4?resolution=$resolution\n#EXT-X-ENDLIST\n"
            }
            Reply.Bytes(200, "application/vnd.apple.mpegurl", "#EXTM3U\n$playlist".toByteArray(), mapOf(DURATION_HEADER to episode.durationMs.toString()))
        }
        router.file("subtitle/{episId}.srt") { call ->
            val episode = call.params["episId"]?.toLongOrNull()?.let { call.catalogue.episode(it) }
                ?: return@file notFound("episode ${call.params["episId"]}")
            Reply.Bytes(200, "text/plain; charset=utf-8", encodeSubtitle(episode.episId, srt(episode)).toByteArray())
        }
        router.file("img/{name}.png") { call ->
            val name = call.params["name"]!!
            val image = call.catalogue.images[name]
                ?: name.removePrefix("cover-").toLongOrNull()?.let { call.catalogue.series(it) }?.let { Catalogue.Image(it.color, 240, 320) }
                ?: return@file notFound("image $name")
            Reply.Bytes(200, "image/png", Png.solid(image.width, image.height, image.color))
        }
        router.file("page/{name}.html") { call ->
            val page = call.catalogue.pages[call.params["name"]] ?: return@file notFound("page ${call.params["name"]}")
            val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${page.title}</title></head>" +
                "<body><h1>${page.title}</h1><p>${page.body}</p>" +
                (if (page.script.isBlank()) "" else "<script>${page.script}</script>") + "</body></html>"
            Reply.Bytes(200, "text/html; charset=utf-8", html.toByteArray())
        }
    }

    /** The series' lines as SRT cues spread over the episode. */
    fun srt(episode: Catalogue.Episode): String {
        val lines = episode.series.lines.ifEmpty { listOf(episode.series.name) }
        val slot = episode.durationMs / lines.size
        return lines.mapIndexed { i, line ->
            "${i + 1}\n${time(i * slot)} --> ${time((i + 1) * slot - 200)}\n$line\n"
        }.joinToString("\n")
    }

    private fun time(ms: Long) = "%02d:%02d:%02d,%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)

    /**
     * As player/subtitle SubtitleView and core/util AESCBCUtils decode it: Base64 of AES/ECB with
     * PKCS#7 padding, the key being the ASCII of "keyseed" and the episode id's last nine digits.
     */
    fun encodeSubtitle(episId: Long, text: String): String {
        val key = "keyseed" + episId.toString().takeLast(9)
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(Charsets.US_ASCII), "AES"))
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray()))
    }
}
