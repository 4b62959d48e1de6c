/*
 * Four recovery steps, from doing nothing to switching onward.
 */
package com.belvetec.ang.service

enum class RecoveryAction {
    NONE,
    CHECK_SERVER,
    RELOAD_CURRENT,
    SWITCH_NEXT,
}
