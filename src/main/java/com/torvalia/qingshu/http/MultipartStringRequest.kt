/*
 * Builds a POST request whose body is multipart/form-data. Each entry in params becomes a text
 * part, each existing file becomes a binary part with its bytes copied in, and a closing delimiter
 * ends the body. One random boundary is fixed per instance and shared by getBodyContentType and
 * getBody, so the header and the body agree.
 */
package com.torvalia.qingshu.http

import com.android.volley.Response
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.nio.charset.Charset
import java.util.UUID

class MultipartStringRequest(
    url: String,
    headers: Map<String, String>,
    params: Map<String, String>,
    private val files: List<FileParam>,
    listener: Response.Listener<String>?,
    errorListener: Response.ErrorListener
) :
    StringRequest(Method.POST, url, headers, params, listener, errorListener) {

    /**
     * If the header and the body used different values, the parts could not be split.
     */
    private val boundary: String = UUID.randomUUID().toString()


    override fun getBodyContentType(): String {
        return "multipart/form-data; boundary=$boundary"
    }

    override fun getBody(): ByteArray {
        val boas = ByteArrayOutputStream()
        val writer = StringBuilder()

        // params comes from the parent StringRequest.
        for (entry in params.entries) {
            writer.append(PREFIX).append(boundary).append(LINE_END)
            writer.append("Content-Disposition: form-data; name=\"").append(entry.key).append("\"")
                .append(LINE_END)
            writer.append("Content-Type: text/plain; charset=").append(CHARSET).append(LINE_END)
            writer.append("Content-Transfer-Encoding: 8bit").append(LINE_END)
            writer.append(LINE_END)
            writer.append(entry.value).append(LINE_END)
        }
        // Kotlin's default toByteArray encodes as UTF-8, which matches the charset each part
        // declares.
        boas.write(writer.toString().toByteArray())

        for (file in files) {
            val uploadFile = File(file.path)
            // Paths that are missing or name a directory are skipped silently.
            if (uploadFile.exists() && uploadFile.isFile) {
                val fileSb = (PREFIX + boundary + LINE_END
                        + "Content-Disposition: form-data; name=\"" + file.name
                        + "\"; fileName=\"" + file.path + "\"" + LINE_END
                        + "Content-Type: application/octet-stream; charset=" + CHARSET + LINE_END
                        + LINE_END)
                boas.write(fileSb.toByteArray())
                val fis = FileInputStream(uploadFile)
                val buffer = ByteArray(8196)
                var len = 0
                while ((fis.read(buffer).also { len = it }) != -1) {
                    boas.write(buffer, 0, len)
                }
                fis.close()
                // A CRLF closes the part's data before the next delimiter.
                boas.write(LINE_END.toByteArray())
            }
        }
        // For boundary b this writes --b-- and a CRLF.
        val endData = PREFIX + boundary + PREFIX + LINE_END
        boas.write(endData.toByteArray())
        boas.flush()

        // The entire body, including every file, is held in memory.
        val result = boas.toByteArray()
        boas.close()
        return result
    }

    /**
     * name is the form field name; path is both the file that is read and the fileName value that
     * is sent.
     */
    data class FileParam(val name: String, val path: String)

    companion object {
        private const val LINE_END = "\r\n"
        private const val PREFIX = "--"
        private val CHARSET: String = Charset.forName("UTF-8").displayName()
    }

}
