/*
 * Stores each fixed label of the app-exceptions screens as a single composable lambda that passes
 * a literal string to CustomerText, so callers share one instance.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object ComposableSingletonsCustomerAppRouting {
    internal val appExceptionsTitle: @Composable (() -> Unit) = { CustomerText("Приложения вне VPN") }

    internal val appSearchFieldLabel: @Composable (() -> Unit) = { CustomerText("Найти приложение") }

    /**
     * The RowScope receiver fits Row-scoped slots such as a Button's content; the plain lambdas
     * fit title or label slots.
     */
    internal val cancelButtonContent: @Composable (RowScope.() -> Unit) = { CustomerText("Отмена") }

    internal val saveButtonContent: @Composable (RowScope.() -> Unit) = { CustomerText("Сохранить") }

    /**
     * Same text as appExceptionsTitle but independent; editing one leaves the other unchanged.
     */
    internal val appExceptionsItemHeadline: @Composable (() -> Unit) = { CustomerText("Приложения вне VPN") }

    internal val appExceptionsItemChevron: @Composable (() -> Unit) = { CustomerText("›") }

    internal val clearExceptionsButtonContent: @Composable (RowScope.() -> Unit) = { CustomerText("Убрать все исключения") }
}
