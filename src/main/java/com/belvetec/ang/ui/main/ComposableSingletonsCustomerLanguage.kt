package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.belvetec.ang.R

object `ComposableSingletons$CustomerLanguageKt` {
    internal val `lambda$1874363073`: @Composable (RowScope.() -> Unit) = { CustomerText("Закрыть") }

    internal val `lambda$-99813816`: @Composable (() -> Unit) = { CustomerText("Язык") }

    /**
     * A null content description marks the globe icon as decorative, so accessibility services
     * skip it.
     */
    internal val `lambda$1348847577`: @Composable (() -> Unit) = { Icon(painterResource(R.drawable.vpnbox_globe), null) }
}
