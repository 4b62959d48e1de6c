/*
 * Holds the close button text, language label and globe icon for language selection as shared
 * composable lambdas.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.belvetec.ang.R

object ComposableSingletonsCustomerLanguage {
    internal val closeButtonContent: @Composable (RowScope.() -> Unit) = { CustomerText("Закрыть") }

    internal val languageLabel: @Composable (() -> Unit) = { CustomerText("Язык") }

    /**
     * The null content description marks the globe as decorative, so accessibility services skip
     * it.
     */
    internal val languageIcon: @Composable (() -> Unit) = { Icon(painterResource(R.drawable.vpnbox_globe), null) }
}
