/*
 * Orders strings by the names catalogCountryName gives them in the locale of strings, which is
 * read on each comparison.
 */
package com.belvetec.ang.ui.main

class CountryNameComparator(private val strings: CustomerStrings) : Comparator<String> {
    override fun compare(left: String, right: String): Int {
        val culture = strings.locale
        return compareValues(catalogCountryName(left, culture), catalogCountryName(right, culture))
    }
}
