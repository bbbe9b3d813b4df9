/*
 * Fetches balance data for an account over HTTP and keeps the result in the account's data. The
 * air-time path builds a URL from the account's settings and sends a GET over HTTPS on the io
 * scheduler. It reads the whole body as a string and parses it as XML into an AirTimeSharingData.
 * The points path POSTs the username and password as a form to a URL taken from app settings, and
 * reads the first line of the reply as an integer. That path returns an empty string on any
 * failure. The remaining methods format, store or clear the points value and read the feature
 * flags.
 */
package com.lanvino.common.airtimesharing

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.util.Log

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.Factories
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.http.HttpBasicUtility
import com.lanvino.common.util.http.v2.CpcHttpConnection

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap

import javax.net.ssl.HttpsURLConnection
import javax.xml.parsers.SAXParserFactory

/**
 * context is used for branded string lookup and for settings in the points request. setting
 * supplies the feature flags.
 */
class AccountBalanceModule(val context: Context,  val setting: Settings) {

    private val TAG = "AccountBalanceModule"

    /**
     * Nothing runs until the Single is subscribed. subscribeOn places the request, the body read
     * and both maps on an io thread. A non-200 status closes the connection and makes the Single
     * fail.
     */
    fun getAirTimeSharingObservable(account: Account): Single<AirTimeSharingData?> {
        val singleObservable = Single.fromCallable<InputStream> {
            val httpConnection = triggerRequest(account)
            if (httpConnection.responseCode == HttpURLConnection.HTTP_OK) {
                return@fromCallable httpConnection.inputStream
            } else {
                httpConnection.disconnect()
                throw Exception("Error performing HTTP post request for get account balance data" + httpConnection)
            }
        }.subscribeOn(Schedulers.io())
                .map {  inputStream ->
                    parsedInputStream(inputStream)
                }.map {  xml ->
                    parseResultToAirtimeSharingData(xml)
                }
        return singleObservable
    }

    /**
     * The handler fills data in place while parsing. Any exception, including a parser that
     * rejects the feature flags, gives null instead of data.
     */
    private fun parseResultToAirtimeSharingData(result: String): AirTimeSharingData? {
        return try {
            val data = AirTimeSharingData()
            val factory = SAXParserFactory.newInstance()
            // The response comes from the network; external entities are never resolved
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            val parser = factory.newSAXParser()
            val airTimeSharingDataParser = parser.xmlReader
            val customHandler = AirTimeSharingDataHandler(data)

            airTimeSharingDataParser.contentHandler = customHandler

            // Kotlin's toByteArray encodes as UTF-8, so the parser reads the text back as bytes in
            // that encoding.
            val stream = ByteArrayInputStream(result.toByteArray())
            parser.parse(stream, customHandler)
            data
        } catch (ex: Exception) {
            Log.i(TAG, "Airtimesharing data is null ")
            ex.printStackTrace()
            null
        }
    }

    private fun parsedInputStream(result: InputStream): String {
        // readText consumes the whole body, and use then closes the reader together with the
        // underlying stream.
        return result.bufferedReader().use { it.readText() }
    }

    private fun triggerRequest(account: Account): HttpsURLConnection {
        // The cast means a URL that does not use https throws ClassCastException, which reaches
        // the subscriber as an error.
        val connection = URL(generateUrlForRequest(account)).openConnection() as HttpsURLConnection

        connection.apply {
            allowUserInteraction = false
            instanceFollowRedirects = true
            requestMethod = "GET"
            connect()
        }
        return connection
    }

    private fun generateUrlForRequest(account: Account): String {
        val url: String = account.getStr(EAccountSetting.AccountBalanceUrl)
        val userName: String = account.getStr(EAccountSetting.UserName)
        val modifiedUrl = url.replace("\${username}", userName, false)
        return LocalString.getBrandedString(context, modifiedUrl)
    }

    @SuppressLint("RxSubscribeOnError", "RxLeakedSubscription")
    fun updateAccountPoints(account: Account) {
        getAirTimeSharingObservable(account)
                .observeOn(AndroidSchedulers.mainThread()).subscribe({ _ ->
                    storeAccountPoints(account, "test", "1")
                }, { e ->
                    Log.e(TAG, "Unable to update account points", e)
                })
    }

    /**
     * For example, points "120" with currency "EUR" is stored as "120 EUR".
     */
    fun storeAccountPoints(account: Account, points: String, currency: String) {
        val formattedAmount = "$points $currency"
        account.data.set(EAccountSetting.Points, formattedAmount)
    }

    /**
     * The leading separator is for appending to other text: "5" and "USD" give "  -  5 USD".
     */
    fun getFormattedPoints(amount: String, currency: String): String {
        return "  -  $amount $currency"
    }

    fun clearAccountPoints(account: Account) {
        account.data.set(EAccountSetting.Points, "0")
    }

    /**
     * The app-wide feature flag, the per-account flag and the presentation flag must all be true.
     * Any false or missing flag gives false.
     */
    fun isFullEnabledAirtimesharing(account: Account): Boolean {
        return setting?.getBool(ESetting.FeatureAccountBalance) == true
                && account?.getBool(EAccountSetting.FeatureAccountBalanceAcc) == true
                && setting?.getBool(ESetting.AccountBalancePresentation) == true
    }

    /***Phytter code*/

   /** Getting boolean flags from Settings - if we should show account points*/
    fun isPhytterFeature() : Boolean {
        return setting?.getBool(ESetting.FeatureAccountPoints) == true
    }

    /** The observer pattern to get the points from Phytter server*/
    fun getPhytterObservable(account: Account): Single<String> {
        // The credentials are read when the Single is subscribed, not when it is built.
        val singlePhytterObservable = Single.fromCallable<String> {
            val username = account.getStr(EAccountSetting.UserName)
            val password = account.getStr(EAccountSetting.Password)
            getPhytterPoints(username, password)
        }.subscribeOn(Schedulers.io())
        return singlePhytterObservable
    }

    /** A simple method that performs a POST request to Phytter server to get
    the points, and then parses the output to get the string */
    fun getPhytterPoints(username: String, password: String): String {
        var connection: CpcHttpConnection? = null
        // The URL comes from a fresh Settings lookup, not from the setting field.
        val urlString = Settings.get(context).getStr(ESetting.PhytterBalanceUrl)

        AccountsLog.d(TAG, "getPhytterPoints() called, Phytter server URL = $urlString")
        try {
            val url = URL(urlString)
            var params : String? = null
            // With an empty username, no body is built and the POST is sent without output.
            if (!TextUtils.isEmpty(username)) {
                val values = HashMap<String, String>(2)
                values.put("username", username)
                values.put("password", password)
                params = HttpBasicUtility.getQuery(values)
            }

            connection = Factories.getHttpClientFactory().newHttpConnection(url)
            val httpConnection = connection!!

            httpConnection.requestMethod = "POST"
            // 10 * 1000 ms gives a 10-second limit each for connecting and for reading.
            httpConnection.connectTimeout = 10 * 1000
            httpConnection.readTimeout = 10 * 1000
            httpConnection.doInput = true
            if (params != null) {
                httpConnection.doOutput = true
                httpConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded")
                // Writing the body already opens the connection, so the connect call below changes
                // nothing in that case.
                HttpBasicUtility.writeToOutputStream(httpConnection.outputStream, params)
            }

            httpConnection.connect()

            val statusCode = httpConnection.responseCode
            // A non-200 status gives an empty string. The finally block still disconnects.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                AccountsLog.e(TAG, "getPhytterPoints() - Unable to connect to server, status code = $statusCode")
                return ""
            }

            val inputStream = httpConnection.inputStream
            return readPhytterPoints(inputStream)

        } catch (t: Exception) {
            // Every failure path, including a malformed URL, ends with an empty string, and the
            // finally block disconnects in all cases.
            AccountsLog.e(TAG, "getPhytterPoints() - Error performing HTTP POST request", t)
        } finally {
            connection?.disconnect()
        }

        return ""

    }

    private fun readPhytterPoints(inputStream: InputStream): String {
        var result: String
        try {
            val input = BufferedReader(InputStreamReader(inputStream))
            // Only the first line is read. Parsing and printing it again normalises the value, so
            // "007" becomes "7". Text such as "12.5", or an empty body where readLine gives null,
            // throws NumberFormatException and yields "".
            result = Integer.toString(Integer.parseInt(input.readLine()))
        } catch (e: IOException) {
            AccountsLog.e(TAG, "readPhytterPoints - Error reading phytter points balance form server", e)
            result = ""
        } catch (e: NumberFormatException) {
            AccountsLog.e(TAG, "readPhytterPoints - Error parsing phytter points to integer", e)
            result = ""
        }

        AccountsLog.d(TAG, "readPhytterPoints() result = $result")
        return result
    }



}
