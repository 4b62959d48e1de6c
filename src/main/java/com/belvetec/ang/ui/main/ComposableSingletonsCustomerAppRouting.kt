package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Stateless composables held once, so every recomposition reuses the same instance.
 */
object `ComposableSingletons$CustomerAppRoutingKt` {
    internal val `lambda$-1180817287`: @Composable (() -> Unit) = { CustomerText("Приложения вне VPN") }

    internal val `lambda$-689521463`: @Composable (() -> Unit) = { CustomerText("Найти приложение") }

    internal val `lambda$1962169651`: @Composable (RowScope.() -> Unit) = { CustomerText("Отмена") }

    internal val `lambda$-190937167`: @Composable (RowScope.() -> Unit) = { CustomerText("Сохранить") }

    /**
     * Same text as the value above but independent; editing one leaves the other unchanged.
     */
    internal val `lambda$-1121016968`: @Composable (() -> Unit) = { CustomerText("Приложения вне VPN") }

    internal val `lambda$1585977364`: @Composable (() -> Unit) = { CustomerText("›") }

    internal val `lambda$1659577215`: @Composable (RowScope.() -> Unit) = { CustomerText("Убрать все исключения") }
}
