/*
 * Sends a JSON string by POST to a fixed events endpoint and returns the response body and status
 * code in an HttpResult. A caller builds one instance with optional extra headers, then calls
 * postPayload. Each call opens its own connection, so instances keep no per-request state. The
 * body is decompressed with GZIP when hasGzipEncoding finds the marker in the response headers.
 * Network and HTTP failures are not caught and reach the caller; only closing the streams is
 * guarded.
 */
package com.minolin.tapsdk.internal.utils

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.nio.charset.StandardCharsets
import java.util.zip.GZIPInputStream

internal class HttpHelper(private val headers: HashMap<String, String>?) {

    companion object {
        /**
         * Scans every value of every response header, not only Content-Encoding, and returns true
         * at the first value containing the substring gzip.
         */
        fun hasGzipEncoding(urlConnection: URLConnection): Boolean {
            val headerFields = urlConnection.headerFields
            for (key in headerFields.keys) {
                val values = headerFields[key]!!
                for (value in values) {
                    if (value.contains("gzip")) {
                        return true
                    }
                }
            }
            return false
        }

    }

    private val url: URL =
        URL("https://api.survey-platform.example/supply_api/v4/events")

    fun postPayload(payload: String): HttpResult {
        var writer: BufferedOutputStream? = null
        var inputStream: BufferedReader? = null
        try {
            val urlParameters: ByteArray = payload.toByteArray(StandardCharsets.UTF_8)
            val method = "POST"
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.useCaches = false
            urlConnection.doInput = true
            urlConnection.doOutput = method != "DELETE"

            urlConnection.useCaches = false

            urlConnection.connectTimeout = 30000
            urlConnection.readTimeout = 30000
            urlConnection.requestMethod = method

            // Caller headers go first. Content-Type and Accept are set afterwards, so they replace
            // any caller entries with the same names.
            headers?.forEach {
                urlConnection.setRequestProperty(it.key, it.value)
            }

            urlConnection.setRequestProperty("Content-Type", "application/json")
            urlConnection.setRequestProperty("Accept", "application/json")
            urlConnection.requestMethod = method

            if (method != "DELETE") {
                writer = BufferedOutputStream(urlConnection.outputStream)
                writer.write(urlParameters)
                writer.flush()
                writer.close()
            }

            // getInputStream throws IOException for error statuses, so a non-2xx reply reaches the
            // caller as an exception rather than as an HttpResult.
            inputStream = if (hasGzipEncoding(urlConnection)) {
                BufferedReader(
                    InputStreamReader(
                        GZIPInputStream(urlConnection.inputStream),
                        StandardCharsets.UTF_8
                    ), 8 * 1024
                )
            } else {
                BufferedReader(InputStreamReader(urlConnection.inputStream, "UTF-8"), 8 * 1024)
            }
            val sb = StringBuilder()
            var line: String? = ""
            // Lines are joined without separators, so a multi-line body comes back as a single
            // line.
            while (inputStream.readLine().also { line = it } != null) {
                sb.append(line)
            }
            inputStream.close()

            return HttpResult().also {
                it.response = sb.toString()
                it.httpResponseCode = urlConnection.responseCode
            }
        } finally {
            try {
                inputStream?.close()
            } catch (ignored: IOException) {
            }
            try {
                writer?.close()
            } catch (ignored: IOException) {
            }
        }
    }
}
