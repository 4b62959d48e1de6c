/*
 * Wraps one shared Gson instance to turn objects into JSON text and read JSON text back into a
 * given class.
 */
package com.belvetec.ang.util

import com.google.gson.Gson

object JsonUtil {
    private val gson = Gson()

    fun toJson(src: Any?): String = gson.toJson(src)

    fun <T> fromJson(src: String, type: Class<T>): T = gson.fromJson(src, type)
}
