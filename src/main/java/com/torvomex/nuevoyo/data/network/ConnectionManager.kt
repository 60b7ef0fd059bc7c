/*
 * Sends one HTTP request per call on a new background thread and reports the result through a
 * callback. doNetworkRequest takes the URL and timeout from an OperationData. For GET it turns the
 * parameter Hashtable into a query string, and for POST into a JSON body, using the getJson pair.
 * It reads a 200 body into a string with readInputStream and fills a NetworkResponse that goes to
 * the delegate. Calls share no state except the log tag.
 */
package com.torvomex.nuevoyo.data.network

import android.util.Log
import com.torvomex.nuevoyo.data.DataSourceDelegate
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Date
import java.util.Hashtable

class ConnectionManager {

    private val TAG: String = "NetworkRequest"


    /**
     * Builds key=value pairs joined by '&', URL-encoding each value as UTF-8. A list value is
     * first turned into a JSON array string, and any other value uses toString. For example,
     * {id=5, tags=[1,2]} gives id=5&tags=%5B1%2C2%5D, with pairs in the Hashtable's iteration
     * order. Null or empty input gives an empty string, which the caller treats as having no
     * query.
     */
    private fun getParameterString(parameters: Hashtable<String, out Any?>?): String {
        val parametersRequest = StringBuffer()
        if (parameters != null) {
            if (parameters.isNotEmpty()) {
                for (key in parameters.keys) {
                    parametersRequest.append(key)
                    parametersRequest.append("=")
                    val `object` = parameters[key]
                    if (`object` is List<*>) {
                        try {
                            parametersRequest.append(URLEncoder.encode(getJson(`object`).toString(), "UTF-8"))
                        } catch (e: Exception) {
                            // If encoding fails, the pair stays as 'key=' with no value and the
                            // loop goes on.
                            e.printStackTrace()
                        }

                    } else {
                        parametersRequest.append(URLEncoder.encode(`object`.toString(), "UTF-8"))
                    }
                    parametersRequest.append("&")
                }
                // Drops the trailing '&'. This is reached only after at least one pair was
                // appended, so the length is at least two.
                parametersRequest.delete(parametersRequest.length - 1, parametersRequest.length)
                Log.i(TAG, "parametersRequest keys: ${parameters.keys}")
            }
        }

        return parametersRequest.toString()
    }

    /**
     * Converts a Hashtable to a JSONObject, recursing into nested lists and hashtables so any
     * depth becomes nested JSON. Other values go to put() unchanged. A put() that throws
     * JSONException skips only that key.
     */
    private fun getJson(hashtable: Hashtable<String, *>): JSONObject {
        val jsonObject = JSONObject()
        val keys = hashtable.keys
        for (key in keys) {
            var o: Any? = hashtable[key]
            if (o is List<*>) {
                o = getJson(o)
            } else if (o is Hashtable<*, *>) {
                o = getJson(o as Hashtable<String, Any>)
            }
            try {
                jsonObject.put(key, o)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return jsonObject
    }

    /**
     * List counterpart of getJson, producing a JSONArray in list order. The two overloads call
     * each other for mixed nesting, such as a list of hashtables.
     */
    private fun getJson(list: List<*>): JSONArray {
        val jsonArray = JSONArray()
        for (obj in list) {
            var o: Any? = obj
            if (o is Hashtable<*, *>) {
                o = getJson(o as Hashtable<String, Any>)
            } else if (o is List<*>) {
                o = getJson(o)
            }
            jsonArray.put(o)

        }
        return jsonArray
    }

    /**
     * Returns at once because the request runs on a new thread. processNetworkResponse is
     * therefore called on that thread, never on the caller's. A null networkRequestDelegate means
     * the result is dropped.
     */
    fun doNetworkRequest(operation: OperationData, parameters: Hashtable<String, out Any?>?, method: HttpMethod, networkRequestDelegate: NetworkRequestDelegate?, dataSourceDelegate: DataSourceDelegate?) {
        Thread(Runnable {

            var url: String
            var urlConnection: HttpURLConnection? = null
            var inputStream: InputStream? = null
            var dataPosted: OutputStream
            val response = NetworkResponse()
            var jsonResponse: String? = null

            try {
                url = operation.url
                if (method == HttpMethod.GET) {

                    val parameterString = getParameterString(parameters)

                    if (parameterString.isNotEmpty()) {

                        // Uses '&' when the URL already has a query: 'a.php' becomes 'a.php?k=v',
                        // and 'a.php?x=1' becomes 'a.php?x=1&k=v'.
                        val separator = if (url.indexOf('?') == -1) '?' else '&'
                        url = StringBuffer(url).append(separator).append(parameterString).toString()
                    }

                    Log.i(TAG, "Realizando petición GET: \n${operation.url}")
                }

                // For an unknown operation the URL is the text 'Unknown', so URL() throws here and
                // the catch stores the exception message as errorDescription.
                val urlToRequest = URL(url)
                urlConnection = urlToRequest.openConnection() as HttpURLConnection
                // The timeout is in seconds, so 20 gives a 20000 ms read timeout. Connecting may
                // take up to a fixed 120000 ms.
                urlConnection.readTimeout = operation.timeout * 1000
                urlConnection.connectTimeout = 2 * 60 * 1000
                urlConnection.doInput = true
                urlConnection.setRequestProperty("Accept", "application/json")
                urlConnection.useCaches = false

                // HttpMethod.NONE matches neither branch, so the connection keeps its default GET
                // method.
                if (method == HttpMethod.GET) {
                    urlConnection.requestMethod = "GET"
                    urlConnection.connect()
                } else if (method == HttpMethod.POST) {
                    urlConnection.requestMethod = "POST"
                    // With null parameters, a POST sends no body and no Content-Type. Reading
                    // responseCode below then opens the connection itself.
                    if (parameters != null) {
                        urlConnection.setRequestProperty("Content-Type", "application/json")
                        urlConnection.doOutput = true
                        val jsonParameters = getJson(parameters)
                        Log.i(TAG, "Realizando petición POST: \n${operation.url}\nCon los parámetros: ${parameters.keys}")
                        // doOutput and the headers must be set before connect(). The body is
                        // written and the stream closed before responseCode is read.
                        urlConnection.connect()
                        dataPosted = BufferedOutputStream(urlConnection.outputStream)
                        val jsonString = jsonParameters.toString()
                        writeOutputStream(dataPosted, jsonString)
                    }
                }

                Log.i(TAG, "Realizando petición POST: \n${operation.url}")
                val responseCode = urlConnection.responseCode
                response.httpStatusCode = responseCode


                // Only 200 counts as success. Any other code, including other 2xx codes, leaves
                // jsonResponse null and sets errorDescription.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    // The whole body is read into a String here, so the delegate gets text and the
                    // stream can be closed afterwards.
                    inputStream = urlConnection.inputStream
                    jsonResponse = readInputStream(inputStream, -1, null)
                    Log.i(TAG, "Respuesta desde el servicio: ${operation.url}: ${jsonResponse.length} caracteres")

                } else {
                    response.errorDescription = urlConnection.responseMessage
                    Log.i(TAG, "Respuesta desde el servicio: ${operation.url} :\n$response responseMessage:" + urlConnection.responseMessage)
                }

            } catch (e: Exception) {
                // If the exception comes while the body is being read, httpStatusCode stays 200
                // but jsonResponse stays null, because it is assigned only after the read
                // completes.
                response.errorDescription = e.message
                Log.i(TAG, "Error al llamar al servicio: " + operation.url + ":\n" + e)

            } finally {

                // Runs after success, after a non-200 code and after any exception, so a set
                // delegate is called once per request. The delegate runs before the stream is
                // closed and the connection is disconnected.
                response.jsonResponse = jsonResponse
                response.date = Date()
                if (networkRequestDelegate != null) {

                    networkRequestDelegate.processNetworkResponse(operation, response, dataSourceDelegate)
                }

                if (inputStream != null) {
                    try {
                        inputStream.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }

                if (urlConnection != null) {
                    try {
                        urlConnection.disconnect()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

            }

        }).start()
    }

    /**
     * Read string.
     *
     * @param stream input stream
     * @param len number of characters to be read
     * @param encoding encoding type
     * @return a data string
     */
    private fun readInputStream(stream: InputStream?, len: Int, encoding: String?): String {
        var data: String
        if (len > -1) {
            val inputStreamReader: InputStreamReader
            if (encoding != null) {
                inputStreamReader = InputStreamReader(stream!!, encoding)
            } else {
                inputStreamReader = InputStreamReader(stream!!)
            }
            val buffer = CharArray(len)
            inputStreamReader.read(buffer)
            return String(buffer)
        } else {
            data = ""
            val buffer = StringBuffer(data)
            val bufferedReader: BufferedReader
            val lineSeparator = System.getProperty("line.separator")
            var line: String?
            if (encoding != null) {
                val inputStreamReader = InputStreamReader(stream!!, encoding)
                bufferedReader = BufferedReader(inputStreamReader)
            } else {
                val inputStreamReader = InputStreamReader(stream!!)
                bufferedReader = BufferedReader(inputStreamReader)
            }

            do {
                line = bufferedReader.readLine()
                if (line != null) {
                    buffer.append(line + lineSeparator)
                }
            } while (line != null)
            data = buffer.toString()
        }
        return data
    }

    /**
     * Write output stream.
     *
     * @param stream output stream
     * @param out data string
     * @throws IOException if an I/O error occurs
     */
    @Throws(IOException::class)
    private fun writeOutputStream(stream: OutputStream, out: String) {

        // Encodes the text as UTF-8. The flush and close push the whole body out before the caller
        // reads the response code.
        val outputWriter: Writer
        outputWriter = BufferedWriter(OutputStreamWriter(stream, "UTF-8"))
        outputWriter.write(out)
        outputWriter.flush()
        outputWriter.close()
        stream.close()
    }

    companion object {

        /**
         * One shared instance. It holds no per-request state, since each request keeps its state
         * in the local variables of its own thread.
         */
        val instance = ConnectionManager()
    }

}
