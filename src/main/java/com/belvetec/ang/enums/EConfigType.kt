/*
 * Server kinds; the config builder accepts only VLESS.
 */
package com.belvetec.ang.enums

enum class EConfigType {
    VLESS,
    CUSTOM
}
