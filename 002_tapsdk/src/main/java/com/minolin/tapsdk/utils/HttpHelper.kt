/*
 * Sends HTTP requests to the one URL fixed at construction and returns the response body as text,
 * sometimes with its status code. Each public call opens a new connection. It applies the shared
 * settings (no caching, timeouts, caller headers), sends the request and reads the body, unpacking
 * it with GZIP when the response headers mention gzip. GETs go through get() or getString(), which
 * read raw bytes, while POST, PUT and DELETE go through postData, which reads line by line. The
 * URL, timeout and extra headers do not change after construction.
 */
package com.minolin.tapsdk.utils

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.zip.GZIPInputStream

internal class HttpHelper {

    companion object {
        private const val TAG = "HttpHelper"

        private const val POST = "POST"
        private const val DELETE = "DELETE"
        private const val PUT = "PUT"
        private const val GET = "GET"
        private const val UTF8 = "UTF-8"
        private const val BUFFERED_READER_SIZE = 8 * 1024
    }

    /**
     * Plain holder filled by get() and postData with the decoded body and the status code.
     */
    class HttpResponse {
        var response: String? = null
        var httpResponseCode = 0
        override fun toString(): String {
            return "httpResponseCode: $httpResponseCode  response: $response"
        }
    }

    private val url: URL
    /**
     * In seconds. Zero, the value left by constructors that don't take it, or any negative value
     * means 30 seconds in assignCommonAttributes.
     */
    private var timeout = 0
    private var extraHeaders: Map<String, String>? = null

    /**
     * URL(url) throws MalformedURLException for an unparsable string, so a bad address fails here
     * and not at request time.
     */
    constructor(url: String) {
        this.url = URL(url)
    }

    constructor(url: String, extraHeaders: Map<String, String>?) {
        this.url = URL(url)
        this.extraHeaders = extraHeaders
    }

    constructor(url: String, timeout: Int) {
        this.url = URL(url)
        this.timeout = timeout
    }

    private fun openConnection(): URLConnection {
        return url.openConnection()
    }

    private fun assignCommonAttributes(
        urlConnection: URLConnection?,
        doInput: Boolean,
        doOutput: Boolean
    ) {
        if (urlConnection != null) {
            with(urlConnection) {
                useCaches = false
                this.doInput = doInput
                this.doOutput = doOutput
                useCaches = false
                // Seconds become milliseconds for both connect and read, so a timeout of 5 gives
                // 5000 ms.
                if (timeout > 0) {
                    connectTimeout = timeout * 1000
                    readTimeout = timeout * 1000
                } else {
                    connectTimeout = 30 * 1000
                    readTimeout = 30 * 1000
                }
            }
        }
    }

    /**
     * Writes data as the request body unless the method is DELETE, then reads the response as
     * UTF-8 text and returns it with the status code. On any Throwable it closes whatever reader
     * or output stream is still held and rethrows the same exception.
     */
    private fun postData(data: ByteArray, httpMethod: String, contentType: String = "application/json"): HttpResponse {
        var reader: BufferedReader? = null
        var output: OutputStream? = null
        try {
            val connection = openConnection()
            // doOutput must be true before outputStream is requested, and DELETE sends no body, so
            // it stays false.
            assignCommonAttributes(connection, true, httpMethod != DELETE)

            (connection as HttpURLConnection).requestMethod = httpMethod

            setExtraHeaders(connection)
            // These are set after setExtraHeaders, so they replace any extra header with the same
            // name.
            with(connection) {
                setRequestProperty("Content-Type", contentType)
                setRequestProperty("Accept", "application/json")
            }

            connection.setRequestMethod(httpMethod)
            if (httpMethod != DELETE) {
                // Getting outputStream connects, so the method and every request property must
                // already be set.
                val bufferedOutput = BufferedOutputStream(connection.outputStream)
                output = bufferedOutput
                bufferedOutput.write(data)
                bufferedOutput.flush()
                bufferedOutput.close()
            }

            // isResponseGzip reads the headers, which completes the request. For a status of 400
            // or above, HttpURLConnection.inputStream throws, so such responses end in the catch
            // block rather than in an HttpResponse.
            reader =
                if (isResponseGzip(connection)) {
                    BufferedReader(
                        InputStreamReader(
                            GZIPInputStream(connection.inputStream),
                            StandardCharsets.UTF_8
                        ),
                        BUFFERED_READER_SIZE
                    )
                } else {
                    BufferedReader(
                        InputStreamReader(
                            connection.inputStream,
                            UTF8
                        ), BUFFERED_READER_SIZE
                    )
                }

            val responseStringBuilder = StringBuilder()
            var responseLine: String?
            while (reader.readLine().also { responseLine = it } != null) {
                responseStringBuilder.append(responseLine)
            }

            reader.close()
            // Cleared so the catch block won't close it again if reading responseCode throws.
            reader = null

            val response = HttpResponse()
            response.response = responseStringBuilder.toString()
            response.httpResponseCode = connection.responseCode
            return response
        } catch (e: Throwable) {
            try {
                reader?.close()
            } catch (ignored: IOException) {
            }
            try {
                output?.close()
            } catch (ignored: IOException) {
            }
            throw e
        }
    }

    /**
     * Reads to end of stream in 8 KB chunks and decodes the whole body once, so a character split
     * between chunks stays whole. Then closes the stream and ignores any error from close.
     */
    private fun getString(inputStream: InputStream): String {
        val bytes = ByteArrayOutputStream(BUFFERED_READER_SIZE)
        val buffer = ByteArray(BUFFERED_READER_SIZE)
        while (true) {
            val bytesRead = inputStream.read(buffer)
            if (bytesRead == -1) {
                break
            }
            bytes.write(buffer, 0, bytesRead)
        }
        try {
            inputStream.close()
        } catch (e: Throwable) {
            // ignore
        }
        return String(bytes.toByteArray(), StandardCharsets.UTF_8)
    }

    /**
     * Returns true as soon as any value of any response header contains the substring gzip,
     * whatever the header's name. Reading headerFields makes the connection send the request and
     * wait for the response headers.
     */
    private fun isResponseGzip(urlConnection: URLConnection): Boolean {
        val headerFields = urlConnection.headerFields as Map<String, List<String>>
        for (key: String in headerFields.keys) {
            val valuesList: List<String> = headerFields[key]!!

            for (value: String in valuesList) {
                LogUtils.internal(TAG, "response header: $key / $value")
                if (value.contains("gzip")) {
                    LogUtils.internal(TAG, "Response contains gzip: ${value}")
                    return true
                }
            }
        }

        return false
    }

    /**
     * Copies each entry of extraHeaders onto the connection, replacing a value already set under
     * that name. It does nothing when the map or the connection is null, and it must run before
     * the connection connects.
     */
    private fun setExtraHeaders(connection: URLConnection?) {
        extraHeaders?.keys?.forEach { key ->
            val value = extraHeaders?.get(key)
            connection?.let {
                connection.setRequestProperty(key, value)
                LogUtils.internal(TAG, "set header: $key / $value")
            }
        }
    }

    /**
     * GET that returns only the body, sent with Accept-Encoding gzip. On IOException the
     * connection is disconnected before the rethrow. The raw stream is closed in finally either
     * way.
     */
    fun getString(): String {
        var httpConnection: HttpURLConnection? = null
        var stream: InputStream? = null
        var string = ""
        try {
            val connection = openConnection()
            httpConnection = connection as HttpURLConnection
            assignCommonAttributes(httpConnection, true, false)

            httpConnection.requestMethod = GET

            setExtraHeaders(httpConnection)

            connection.setRequestProperty("Accept-Encoding", "gzip")
            stream = connection.inputStream

            val responseInputStream: InputStream =
                if (isResponseGzip(connection)) {
                    GZIPInputStream(stream)
                } else {
                    stream
                }

            string = getString(responseInputStream)
        } catch (e: IOException) {
            // disconnect if Exception occurs
            httpConnection?.disconnect()
            throw e
        } finally {
            if (stream != null) {
                try {
                    stream.close()
                } catch (e: Exception) {
                    LogUtils.internal(TAG, "getString exception: $e")
                }
            }
        }
        return string
    }

    /**
     * Same request as getString(), but it also returns the status code, which is read after the
     * body has been received.
     */
    fun get(): HttpResponse {
        var httpConnection: HttpURLConnection? = null
        var stream: InputStream? = null
        try {
            val connection = openConnection()
            httpConnection = connection as HttpURLConnection
            assignCommonAttributes(httpConnection, true, false)

            httpConnection.requestMethod = GET

            setExtraHeaders(httpConnection)

            connection.setRequestProperty("Accept-Encoding", "gzip")
            stream = connection.inputStream

            val responseInputStream: InputStream =
                if (isResponseGzip(connection)) {
                    GZIPInputStream(stream)
                } else {
                    stream
                }

            val string = getString(responseInputStream)

            val response = HttpResponse()
            response.response = string
            response.httpResponseCode = httpConnection.responseCode
            return response
        } catch (e: IOException) {
            httpConnection?.disconnect()
            throw e
        } finally {
            if (stream != null) {
                try {
                    stream.close()
                } catch (e: Exception) {
                    LogUtils.internal(TAG, "getString() $e")
                }
            }
        }
    }

    /**
     * toByteArray() encodes as UTF-8, and the body goes out as application/json.
     */
    fun post(payload: String): HttpResponse {
        return postData(payload.toByteArray(), POST)
    }

    fun put(payload: String): HttpResponse {
        return postData(payload.toByteArray(), PUT)
    }

    /**
     * Builds a form body in the map's key order, with each key and value URL-encoded as UTF-8. For
     * {a="x y", b="1"} the loop yields a=x+y&b=1&, and dropping the trailing & gives a=x+y&b=1. A
     * null or empty map sends an empty body.
     */
    fun post(formParams: Map<String, String>?): HttpResponse {
        val strBuilder = StringBuilder()

        formParams?.keys?.forEach { key ->
            strBuilder.append(URLEncoder.encode(key, UTF8))
                .append('=')
                .append(URLEncoder.encode(formParams[key], UTF8))
                .append('&')
        }

        if (strBuilder.isNotEmpty()) {
            strBuilder.deleteCharAt(strBuilder.length - 1)
        }

        return postData(strBuilder.toString().toByteArray(StandardCharsets.UTF_8), POST, "application/x-www-form-urlencoded")
    }

    fun delete(data: ByteArray): HttpResponse {
        return postData(data, DELETE)
    }
}
